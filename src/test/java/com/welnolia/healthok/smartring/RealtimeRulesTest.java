/*
 * Checks the pure realtime rules without a phone. RealtimeMetricDecoder validates a RingFrame
 * against the channel it came on and against the metric's allowed shape and range.
 * RealtimeFrameAction.from turns the decoded frame into a phase, a code or a number.
 * RealtimeMeasurementTransition.apply feeds that action to a RealtimeMeasurementSession and
 * returns an output and the next session. A null next session means the attempt has ended, and
 * getting the same session object back means the frame changed nothing. Frames are built from
 * type, command and payload strings, and sessions use a fixed attempt number.
 */
package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.welnolia.healthok.smartring.RealtimeMeasurementSession.Phase;
import com.welnolia.healthok.smartring.RealtimeMeasurementTransition.Output;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Realtime decoding, frame actions and the attempt's phase transitions. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeRulesTest {
    private static final UUID DC01 = RingContract.NOTIFY_DC01;
    private static final UUID DC02 = RingContract.WRITE_DC02;
    private final RealtimeMetricDecoder decoder = new RealtimeMetricDecoder();

    @Test
    public void framesMustComeOnTheirChannel() throws ProtocolException {
        // The service UUID is not a notification characteristic, and 1102 on DC01 or 0100 on DC02
        // is on the wrong channel. 0802 is accepted on DC02, and the range test below also decodes
        // it on DC01.
        decoded("UNKNOWN_NOTIFICATION_CHARACTERISTIC", RingContract.SERVICE_DC00, "02", "1102", "072");
        decoded("COMMAND_ON_WRONG_CHANNEL", DC01, "02", "1102", "072");
        decoded("COMMAND_ON_WRONG_CHANNEL", DC02, "01", "0100", "1");
        assertEquals(36.0, decoder.decode(DC02, frame("02", "0802", "09216")).decimalValue, 0);
    }

    @Test
    public void readingsOutsideTheirSafeRangeOrShapeAreRejected() {
        // Each failure has its own code. The pulse, diastolic, systolic order shown in
        // RealtimeJobsTest means "072120080" gives diastolic 120 above systolic 80, and that frame
        // is rejected.
        decoded("HEART_RATE_OUT_OF_SAFE_RANGE", DC02, "02", "1102", "019");
        decoded("BAD_METRIC_LENGTH", DC02, "02", "1102", "7");
        decoded("BLOOD_OXYGEN_OUT_OF_SAFE_RANGE", DC02, "02", "1202", "101");
        decoded("BLOOD_PRESSURE_OUT_OF_SAFE_RANGE", DC02, "02", "1602", "072120080");
        decoded("TEMPERATURE_OUT_OF_SAFE_RANGE", DC01, "01", "0802", "11776");
        decoded("STRESS_OUT_OF_SAFE_RANGE", DC02, "02", "1902", "101");
        decoded("UNKNOWN_WEAR_STATUS", DC02, "02", "1100", "3");
        decoded("BAD_STOP_PAYLOAD", DC02, "02", "1103", "1");
        decoded("BAD_START_STATUS_LENGTH", DC01, "01", "0100", "11");
        decoded("BAD_PROGRESS_LENGTH", DC02, "02", "1101", "1234567");
        decoded("NON_NUMERIC_PAYLOAD", DC02, "02", "1102", "7x");
    }

    @Test
    public void startStatusesFollowTheirTables() throws ProtocolException {
        // Status meanings depend on the command: 0 means busy for 0900 but not worn for 0802, and
        // 2 means start failed for 0200 but charging for 0802. A not-worn status on 1600 rejects
        // the attempt and releases the measurement slot. 1303 built without a channel yields
        // Kind.NONE.
        assertEquals("STARTED", action(DC01, "01", "0100", "1").phase);
        assertEquals("MEASUREMENT_START_FAILED", action(DC01, "01", "0200", "2").code);
        assertEquals("RING_NOT_WORN", action(DC01, "01", "0700", "3").code);
        assertEquals("MEASUREMENT_BUSY", action(DC01, "01", "0900", "0").code);
        assertEquals("RING_NOT_WORN", action(DC01, "01", "0802", "0").code);
        assertEquals("RING_CHARGING", action(DC01, "01", "0802", "2").code);
        RealtimeFrameAction notWorn = action(DC02, "02", "1600", "2");
        assertEquals("REJECTED", notWorn.phase);
        assertEquals("RING_NOT_WORN", notWorn.code);
        assertEquals(true, notWorn.releasesMeasurement);
        assertEquals(RealtimeFrameAction.Kind.NONE,
                RealtimeFrameAction.from(frame("02", "1303", "1"), decoder).kind);
    }

    @Test
    public void progressIsAPercentOfEachMetricsScale() throws ProtocolException {
        // Each metric has its own scale: 100 gives 26 for 1101, 200 gives 51 for 1201 and 2500
        // gives 50 for 1901. A payload of 1 still reports 1 rather than 0, and an oversized value
        // is capped at 100.
        assertEquals(26, action(DC02, "02", "1101", "100").number);
        assertEquals(51, action(DC02, "02", "1201", "200").number);
        assertEquals(50, action(DC02, "02", "1901", "2500").number);
        assertEquals(1, action(DC02, "02", "1901", "1").number);
        assertEquals(100, action(DC02, "02", "1601", "999999").number);
    }

    @Test
    public void waitingForStartTakesOnlyAcksWearAndDirectTemperature() throws ProtocolException {
        // In WAITING_START, only the DC01 start acknowledgement or a wear status moves the attempt
        // to STARTED; progress and results are ignored. A null session ignores every frame. A
        // direct skin temperature reading yields METRIC and ends the attempt.
        RealtimeMeasurementSession waiting = session("heart_rate", Phase.WAITING_START);
        assertEquals(Phase.STARTED, apply(waiting, DC01, "01", "0100", "1").next.phase);
        assertEquals(Phase.STARTED, apply(waiting, DC02, "02", "1100", "1").next.phase);
        assertEquals(Output.IGNORED, apply(waiting, DC02, "02", "1101", "100").output);
        assertEquals(Output.IGNORED, apply(waiting, DC02, "02", "1202", "098").output);
        assertEquals(Output.IGNORED, apply(null, DC01, "01", "0100", "1").output);
        RealtimeMeasurementTransition temperature = apply(
                session("skin_temperature", Phase.WAITING_START), DC01, "01", "0802", "09216");
        assertEquals(Output.METRIC, temperature.output);
        assertNull(temperature.next);
    }

    @Test
    public void startedAttemptsWaitForProgressOrAResult() throws ProtocolException {
        // Once STARTED, a repeated start acknowledgement and an early stop are ignored. Progress
        // moves the attempt to PROGRESSING and a result to RESULT_RECEIVED.
        RealtimeMeasurementSession started = session("heart_rate", Phase.STARTED);
        assertEquals(Output.IGNORED, apply(started, DC01, "01", "0100", "1").output);
        assertEquals(Output.IGNORED, apply(started, DC02, "02", "1103", "").output);
        assertEquals(Phase.PROGRESSING, apply(started, DC02, "02", "1101", "100").next.phase);
        assertEquals(Phase.RESULT_RECEIVED, apply(started, DC02, "02", "1102", "072").next.phase);
    }

    @Test
    public void aStopWithoutAResultRejectsAndProgressIsNotUndone() throws ProtocolException {
        RealtimeMeasurementSession progressing = session("heart_rate", Phase.PROGRESSING);
        // A stop after progress but before any result ends the attempt as rejected.
        RealtimeMeasurementTransition stop = apply(progressing, DC02, "02", "1103", "");
        assertEquals("REJECTED", stop.action.phase);
        assertEquals("MEASUREMENT_ENDED_WITHOUT_RESULT", stop.action.code);
        assertNull(stop.next);
        // A worn status returns the very same session, so progress is kept. A blood oxygen
        // not-worn status is ignored while progressing, since the deferral below applies only from
        // STARTED.
        assertSame(progressing, apply(progressing, DC02, "02", "1100", "1").next);
        assertEquals(Output.IGNORED, apply(session("blood_oxygen", Phase.PROGRESSING),
                DC02, "02", "1200", "2").output);
    }

    @Test
    public void afterAResultOnlyTheStopFrameCounts() throws ProtocolException {
        // After a result, further progress is ignored and the stop frame completes the attempt.
        RealtimeMeasurementSession result = session("heart_rate", Phase.RESULT_RECEIVED);
        assertEquals(Output.IGNORED, apply(result, DC02, "02", "1101", "100").output);
        RealtimeMeasurementTransition stop = apply(result, DC02, "02", "1103", "");
        assertEquals("COMPLETED", stop.action.phase);
        assertNull(stop.next);
    }

    @Test
    public void aBloodOxygenWearRejectionWaitsForTheStopFrame() throws ProtocolException {
        // From STARTED, a blood oxygen not-worn status keeps the outward phase STARTED but moves
        // to WEAR_REJECTION_PENDING. The stop frame then rejects with RING_NOT_WORN. The same
        // status for heart rate ends the attempt at once.
        RealtimeMeasurementTransition deferred = apply(
                session("blood_oxygen", Phase.STARTED), DC02, "02", "1200", "2");
        assertEquals(Phase.WEAR_REJECTION_PENDING, deferred.next.phase);
        assertEquals("STARTED", deferred.action.phase);
        RealtimeMeasurementTransition stop = apply(deferred.next, DC02, "02", "1203", "");
        assertEquals("REJECTED", stop.action.phase);
        assertEquals("RING_NOT_WORN", stop.action.code);
        assertNull(stop.next);
        assertNull(apply(session("heart_rate", Phase.STARTED), DC02, "02", "1100", "2").next);
    }

    /**
     * Runs decoding, action building and the transition in one step, so every case also passes
     * through the decoder's checks.
     */
    private RealtimeMeasurementTransition apply(RealtimeMeasurementSession session, UUID channel,
            String type, String command, String payload) throws ProtocolException {
        return RealtimeMeasurementTransition.apply(session, action(channel, type, command, payload));
    }

    private RealtimeFrameAction action(UUID channel, String type, String command, String payload)
            throws ProtocolException {
        return RealtimeFrameAction.from(channel, frame(type, command, payload), decoder);
    }

    /**
     * Passes only if decode throws a ProtocolException carrying exactly this code.
     */
    private void decoded(String code, UUID channel, String type, String command, String payload) {
        try {
            decoder.decode(channel, frame(type, command, payload));
            fail(code);
        } catch (ProtocolException expected) {
            assertEquals(code, expected.code);
        }
    }

    private static RealtimeMeasurementSession session(String metric, Phase phase) {
        return new RealtimeMeasurementSession(7, metric, phase);
    }

    private static RingFrame frame(String type, String command, String payload) {
        return new RingFrame(type, command, payload);
    }
}
