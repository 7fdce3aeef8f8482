package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnolia.healthok.smartring.HistoryAckGate.Decision;
import com.welnolia.healthok.smartring.HistoryAckGate.PersistResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** History payload layouts, history events, the sync plan and the history acknowledgements. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {
    private static final String SLEEP = "001202612152300A030B120C010D020E015:202612160300";
    private final HistoryRecordParser parser = new HistoryRecordParser();

    @Test
    public void eachLayoutIsReadIntoItsColumns() throws ProtocolException {
        HistoryRecord heartRate = parser.parse("1105", "00112160830072", 2026);
        assertEquals("heart_rate", heartRate.recordType);
        assertEquals("202612160830", heartRate.vendorMeasuredAtRaw);
        assertEquals("072", heartRate.metrics.get("heart_rate"));

        HistoryRecord steps = parser.parse("1300", "00120261216081500", 2020);
        assertEquals("202612160800", steps.vendorMeasuredAtRaw);
        assertEquals("1500", steps.metrics.get("steps"));

        HistoryRecord pressure = parser.parse("1605", "0012026121608000072080120", 2026);
        assertEquals("072", pressure.metrics.get("pulse"));
        assertEquals("080", pressure.metrics.get("blood_pressure_d"));
        assertEquals("120", pressure.metrics.get("blood_pressure_s"));

        HistoryRecord temperature = parser.parse("1800", "0011216030009472", 2026);
        assertEquals("09472", temperature.metrics.get("temperature_raw_1_over_256_celsius"));
    }

    @Test
    public void sleepCountsDeepLightAndRemAsDuration() throws ProtocolException {
        HistoryRecord sleep = parser.parse("1400", SLEEP, 1999);
        assertEquals("sleep", sleep.recordType);
        assertEquals("202612152300", sleep.vendorMeasuredAtRaw);
        assertEquals("202612160300", sleep.sleepEndedAtRaw);
        assertEquals("165", sleep.metrics.get("sleep_duration_minutes"));
        assertEquals("10", sleep.metrics.get("sleep_awake_minutes"));
        assertEquals("20", sleep.metrics.get("sleep_unworn_minutes"));
        assertEquals(5, sleep.sleepStages.size());
        assertEquals("D", sleep.sleepStages.get(3).code);
    }

    @Test
    public void malformedPayloadsAreRejected() {
        rejected("NO_HISTORY_RECORD", "1105", "0");
        rejected("NON_NUMERIC_HISTORY_PAYLOAD", "1105", "0011216083007x");
        rejected("NOT_A_HISTORY_RECORD", "1206", "00112160830072");
        rejected("BAD_HISTORY_LENGTH", "1105", "0011216083007");
        rejected("BAD_HISTORY_LENGTH", "1300", "0012026121608");
        rejected("BAD_HISTORY_LENGTH", "1300", "00120261216081234567");
        rejected("INVALID_HISTORY_TIME", "1105", "00113160830072");
        rejected("INVALID_HISTORY_TIME", "1105", "00102290830072");
    }

    @Test
    public void aLeapDayIsValidOnlyInALeapYear() throws ProtocolException {
        assertEquals("202802290830",
                parser.parse("1105", "00102290830072", 2028).vendorMeasuredAtRaw);
    }

    @Test
    public void sleepIntervalsAndStagesAreChecked() {
        rejected("INVALID_SLEEP_INTERVAL", "1400",
                "001202612152300A030:202612152300");
        rejected("INVALID_SLEEP_INTERVAL", "1400",
                "001202612152300A030:202612180000");
        rejected("INVALID_SLEEP_STAGE", "1400", "001202612152300F030:202612160300");
        rejected("INVALID_SLEEP_STAGE", "1400", "001202612152300A000:202612160300");
        rejected("INVALID_SLEEP_STAGE", "1400", "001202612152300A030B12:202612160300");
        rejected("INVALID_SLEEP_STAGE", "1400",
                "001202612152300A999B999E999:202612170300");
        rejected("BAD_HISTORY_LENGTH", "1400", "001202612152300A030:2026121:60300");
    }

    @Test
    public void eventsCarryOffsetTimesDegreesAndADigest() throws Exception {
        Map<String, Object> temperature = HistoryRecordEvent.from("1800", "0011216030009472",
                parser.parse("1800", "0011216030009472", 2026));
        assertEquals("2026-12-16T03:00:00+08:00", temperature.get("measuredAt"));
        Map<?, ?> metric = (Map<?, ?>) ((List<?>) temperature.get("metrics")).get(0);
        assertEquals("temperature", metric.get("name"));
        assertEquals(37.0, metric.get("value"));
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("1800\u00000011216030009472".getBytes(StandardCharsets.US_ASCII));
        assertEquals(String.format("%064x", new java.math.BigInteger(1, digest)),
                temperature.get("rawPayloadDigest"));
        assertNull(temperature.get("sleepEndedAt"));
        try {
            HistoryRecordEvent.from("1800", null, parser.parse("1800", "0011216030009472", 2026));
            fail();
        } catch (ProtocolException expected) {
            assertEquals("HISTORY_EVENT_REQUIRED", expected.code);
        }
    }

    @Test
    public void thePlanPairsRecordsWithTheirCompletions() {
        assertEquals("sleep", HistorySyncPlan.VENDOR_AUTOMATIC_ORDER.get(0).recordType);
        assertEquals("1401", HistorySyncPlan.forRecordCommand("1400").completionCommand);
        assertEquals("current_steps", HistorySyncPlan.forRecordCommand("1303").recordType);
        assertNull(HistorySyncPlan.forCompletionCommand(null));
        assertEquals("stress", HistorySyncPlan.forCompletionCommand("1906").recordType);
        assertNull(HistorySyncPlan.forRecordCommand("1401"));
        assertTrue(HistorySyncPlan.automatic0502Allowed());
    }

    @Test
    public void acksAreBuiltOnlyForHistoryCommands() {
        assertArrayEquals(FrameRulesTest.ascii("DC010214021LT"), HistoryAckContract.flowAck("1402"));
        assertArrayEquals(FrameRulesTest.ascii("DC010211061LT"),
                HistoryAckContract.completionAck("1106"));
        refused("HISTORY_FLOW_ACK_NOT_ALLOWED", () -> HistoryAckContract.flowAck("1401"));
        refused("HISTORY_FLOW_ACK_NOT_ALLOWED", () -> HistoryAckContract.flowAck(null));
        refused("HISTORY_DELETE_ACK_NOT_ALLOWED", () -> HistoryAckContract.completionAck("1303"));
    }

    @Test
    public void theAckGateAllowsFlowAcksForPersistedRecords() {
        HistoryAckGate gate = new HistoryAckGate("sleep");
        assertEquals(Decision.FLOW_ACK_ALLOWED, gate.persisted("a", "d1", PersistResult.ACCEPTED));
        assertEquals(Decision.FLOW_ACK_ALLOWED, gate.persisted("a", "d1", PersistResult.DUPLICATE));
        assertEquals(Decision.NO_ACK, gate.persisted("b", "d2", PersistResult.TIMEOUT));
        assertEquals(Decision.IDEMPOTENCY_CONFLICT,
                gate.persisted("a", "other", PersistResult.ACCEPTED));
        assertTrue(gate.isBlocked());
        assertEquals(Decision.NO_ACK, gate.persisted("c", "d3", PersistResult.ACCEPTED));
    }

    @Test
    public void theAckGateAllowsADeleteAckOnlyForTheWholeMatchingBatch() {
        HistoryAckGate gate = new HistoryAckGate("sleep");
        gate.persisted("a", "d1", PersistResult.ACCEPTED);
        assertEquals(Decision.NO_ACK, gate.complete(2, 0, "x", "x"));
        gate.persisted("b", "d2", PersistResult.ACCEPTED);
        assertEquals(Decision.NO_ACK, gate.complete(2, 1, "x", "x"));
        assertEquals(Decision.NO_ACK, gate.complete(2, 0, "x", "y"));
        assertEquals(Decision.DELETE_ACK_ALLOWED, gate.complete(2, 0, "x", "x"));
        assertEquals(Decision.IDEMPOTENCY_CONFLICT, gate.complete(3, 0, "x", "x"));
        assertEquals(Decision.NO_ACK, gate.complete(2, 0, "x", "x"));
    }

    private void rejected(String code, String type, String payload) {
        try {
            parser.parse(type, payload, 2027);
            fail(code + " " + payload);
        } catch (ProtocolException expected) {
            assertEquals(payload, code, expected.code);
        }
    }

    static void refused(String code, Runnable call) {
        try {
            call.run();
            fail(code);
        } catch (SecurityException expected) {
            assertEquals(code, expected.getMessage());
        }
    }
}
