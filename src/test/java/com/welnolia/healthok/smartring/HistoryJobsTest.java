/*
 * Drives the real module through a Phone whose ring sends text frames, and checks the events the
 * module reports. These cover history records by type, empty and completed stores, sleep recovery,
 * current steps, battery and data warnings, as well as the frames the module writes back. Answers
 * to write calls arrive only after the main looper runs, so tests let it run before reading them
 * or the ring's received frames. Refusals come back as answers with a code, and confirming history
 * moves the session from HISTORY_SYNC to READY.
 */
package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welnolia.healthok.example.UniAppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** History, sleep recovery, current steps, READY and battery, from frames the ring sends. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * A sleep record under command 1400 with four stage groups; several tests send it as a
     * known-good record.
     */
    private static final String SLEEP =
            "DC44021400001202612152300A030B120C010E015:202612160300LT";

    private final Phone phone = new Phone();

    @Test
    public void recordFramesBecomeHistoryRecords() {
        phone.historySync();
        phone.send(SLEEP,
                "DC1402110500112160830072LT",
                "DC1402120500112160830098LT",
                "DC1702130000120261216081500LT",
                "DC250216050012026121608000072080120LT",
                "DC160218000011216030009472LT",
                "DC1402190500112160830035LT");
        // One record comes out per frame, in the order the frames were sent.
        List<Map<String, Object>> records = phone.events("historyRecord");
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> record : records) {
            types.add(record.get("recordType"));
        }
        assertEquals(Arrays.asList("sleep", "heart_rate", "blood_oxygen", "steps",
                "blood_pressure", "temperature", "stress"), types);

        Map<String, Object> sleep = records.get(0);
        assertEquals("2026-12-15T23:00:00+08:00", sleep.get("measuredAt"));
        assertEquals("2026-12-16T03:00:00+08:00", sleep.get("sleepEndedAt"));
        // Map.equals compares the values, so the module's value must be a Double such as 165.0,
        // not an Integer.
        assertEquals(metric("sleep_duration_minutes", 165.0), metrics(sleep).get(0));
        // There is one stage for each letter group in SLEEP.
        assertEquals(4, ((List<?>) sleep.get("sleepStages")).size());
        assertEquals(metric("heart_rate", 72.0), metrics(records.get(1)).get(0));
        assertEquals("2026-12-16T08:30:00+08:00", records.get(1).get("measuredAt"));
        // The sixth record is temperature.
        assertEquals(metric("temperature", 37.0), metrics(records.get(5)).get(0));
    }

    @Test
    public void anEmptyStoreAndABadSleepRecordAreReportedWithoutEndingTheSession() {
        phone.historySync();
        // The first frame reports the 1400 store as empty. The second differs from SLEEP only
        // after the colon, and that alone makes the sleep interval invalid.
        phone.send("DC010214000LT",
                "DC44021400001202612152300A030B120C010E015:202612150300LT");
        assertEquals("sleep", phone.last("historyEmpty").get("recordType"));
        Map<String, Object> warning = phone.last("dataWarning");
        assertEquals("INVALID_SLEEP_INTERVAL", warning.get("code"));
        assertEquals("AUXILIARY_DATA", warning.get("scope"));
        // The bad record is only a warning on auxiliary data, so the session stays in
        // HISTORY_SYNC.
        assertEquals("HISTORY_SYNC", phone.state());
    }

    @Test
    public void recordsAreAcknowledgedPerCommand() {
        phone.historySync();
        // host.call returns the callback itself, so the test can see that it is still empty before
        // the looper has run the write.
        UniAppHost.Answer ack = phone.host.call("acknowledgeHistoryRecord", "1400");
        assertNull(ack.value());
        phone.waitMillis(0);
        // The acknowledgement is written as a command 1400 frame with payload 1.
        assertEquals("DC010214001LT", phone.lastFrame());
        assertEquals(true, ack.value().get("ok"));
        // 1401 is refused here, while acknowledgeHistoryCompletion accepts it below.
        assertEquals("HISTORY_FLOW_ACK_NOT_ALLOWED",
                phone.call("acknowledgeHistoryRecord", "1401").get("code"));
    }

    @Test
    public void aCompletionCountsItsRecordsUntilItIsAcknowledged() {
        phone.historySync();
        // Two records, then a 1401 frame with payload 2; observedCount counts the two records.
        phone.send(SLEEP, SLEEP, "DC010214012LT");
        assertEquals(2, phone.last("historyComplete").get("observedCount"));
        assertEquals("sleep", phone.last("historyComplete").get("recordType"));

        UniAppHost.Answer ack = phone.host.call("acknowledgeHistoryCompletion", "1401");
        phone.waitMillis(0);
        assertEquals(true, ack.value().get("ok"));
        // The completion is acknowledged under command 1401 with payload 1.
        assertEquals("DC010214011LT", phone.lastFrame());
        phone.send("DC010214010LT");
        // The acknowledgement resets the count, so a completion with no records in between reports
        // zero.
        assertEquals(0, phone.last("historyComplete").get("observedCount"));

        // Confirming ends HISTORY_SYNC, and completion acknowledgements are refused after that.
        phone.call("confirmHistorySyncComplete");
        assertEquals("HISTORY_SYNC_NOT_ACTIVE",
                phone.call("acknowledgeHistoryCompletion", "1401").get("code"));
    }

    @Test
    public void sleepRecoveryIsRequestedAndAnswered() {
        phone.historySync();
        phone.call("requestSleepRecovery", "0403");
        phone.waitMillis(0);
        // The request goes out as a frame with the requested command and no payload.
        assertEquals("DC00010403LT", phone.lastFrame());
        phone.send("DC44021402001202612152300A030B120C010E015:202612160300LT",
                "DC010214020LT");
        // Records sent in reply carry 1402 as sourceCommand, and a 1402 frame with payload 0
        // reports recovery as empty.
        assertEquals("1402", phone.last("historyRecord").get("sourceCommand"));
        assertEquals("1402", phone.last("sleepRecoveryEmpty").get("sourceCommand"));
        // Requesting 0404 is refused with its own code.
        assertEquals("SLEEP_RECOVERY_COMMAND_NOT_ALLOWED",
                phone.call("requestSleepRecovery", "0404").get("code"));
    }

    @Test
    public void currentStepsAreReported() {
        phone.historySync();
        // A 1303 frame reports the current step count and adds no history record.
        phone.send("DC1702130300120261216094321LT");
        Map<String, Object> steps = phone.last("currentSteps");
        assertEquals(4321, steps.get("steps"));
        assertEquals("2026-12-16T09:00:00+08:00", steps.get("measuredAt"));
        assertTrue(phone.events("historyRecord").isEmpty());
    }

    @Test
    public void confirmingHistoryMakesTheSessionReadyAndReadsTheBattery() {
        phone.identityRead();
        assertEquals("HISTORY_PERSISTENCE_NOT_CONFIRMED",
                phone.call("confirmHistorySyncComplete").get("code"));
        phone.bindAndSync();
        // Counts the frames received so far, so the writes made after confirmation can be cut out
        // of the list.
        int written = phone.ring.received.size();
        // Still queued when the session leaves HISTORY_SYNC: it fails alone, the battery reads go on.
        phone.call("requestSleepRecovery", "0403");

        assertEquals(true, phone.call("confirmHistorySyncComplete").get("ok"));
        assertEquals("HISTORY_SYNC_CONFIRMED", phone.last("state").get("code"));
        assertEquals("READY", phone.state());
        // 100 ms lets the looper run the queued writes. Only the two battery reads appear, so the
        // queued recovery request never reached the ring.
        phone.waitMillis(100);
        assertEquals(Arrays.asList("DC00010501LT", "DC00010506LT"),
                phone.ring.received.subList(written, phone.ring.received.size()));
    }

    @Test
    public void batteryFramesGiveBatteryEventsAndBadOnesAWarning() {
        phone.historySync();
        // One percent frame and two charging frames, then 101 percent, which the decoder rejects.
        phone.send("DC03020501085LT", "DC0202050612LT", "DC0202150226LT", "DC03020501101LT");
        List<Map<String, Object>> battery = phone.events("battery");
        assertEquals(85, battery.get(0).get("batteryPercent"));
        assertEquals("UNKNOWN", battery.get(0).get("chargingState"));
        assertEquals("CHARGING", battery.get(1).get("chargingState"));
        // The charging frame keeps the percent that the first frame set.
        assertEquals(85, battery.get(1).get("batteryPercent"));
        assertEquals("FULL", battery.get(2).get("chargingState"));
        assertEquals(100, battery.get(2).get("batteryPercent"));
        assertEquals("1502", battery.get(2).get("sourceCommand"));
        Map<String, Object> warning = phone.last("dataWarning");
        assertEquals("BATTERY_PERCENT_OUT_OF_RANGE", warning.get("code"));
        // The warning names the command of the frame that failed.
        assertEquals("0501", warning.get("sourceCommand"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> metrics(Map<String, Object> record) {
        return (List<Map<String, Object>>) record.get("metrics");
    }

    private static Map<String, Object> metric(String name, double value) {
        Map<String, Object> metric = new LinkedHashMap<>();
        metric.put("name", name);
        metric.put("value", value);
        return metric;
    }
}
