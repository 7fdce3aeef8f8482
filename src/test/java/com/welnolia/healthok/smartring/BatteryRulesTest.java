/*
 * Tests the battery path in two stages. F01BatteryFrameDecoder turns one RingFrame of type,
 * command and payload into an Observation, or throws a ProtocolException carrying a code.
 * F01BatteryStateModel then applies frames to a snapshot only under the current connection
 * generation, a rising frame sequence and a nonzero observation time. The cases trace which
 * payloads set the percent, the charging state or both, and how connect, disconnect and expire
 * change what the model accepts.
 */
package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnolia.healthok.smartring.F01BatteryFrameDecoder.ChargingState;
import com.welnolia.healthok.smartring.F01BatteryFrameDecoder.Observation;
import com.welnolia.healthok.smartring.F01BatteryStateModel.ApplyResult;
import com.welnolia.healthok.smartring.F01BatteryStateModel.Freshness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battery payloads and the battery snapshot's connection, sequence and expiry rules. */
@RunWith(RobolectricTestRunner.class)
public class BatteryRulesTest {
    /**
     * Both are built per test, so the model starts with no connection.
     */
    private final F01BatteryFrameDecoder decoder = new F01BatteryFrameDecoder();
    private final F01BatteryStateModel model = new F01BatteryStateModel();

    @Test
    public void payloadsGivePercentChargingOrBoth() throws ProtocolException {
        // A 0501 frame carries only the percent: "085" decodes to 85. updatesCharging stays false,
        // so the model keeps its charging state.
        Observation percent = decode("02", "0501", "085");
        assertEquals(Integer.valueOf(85), percent.batteryPercent);
        assertFalse(percent.updatesCharging);
        // Type 01 is accepted for 0506, but for 0501 it is rejected, as the first case of the next
        // test shows.
        Observation charging = decode("01", "0506", "12");
        assertFalse(charging.updatesBattery);
        assertEquals(ChargingState.CHARGING, charging.chargingState);
        assertEquals(ChargingState.FULL, decode("02", "0506", "26").chargingState);
        assertEquals(ChargingState.NOT_CHARGING, decode("02", "0506", "050").chargingState);
        assertEquals(ChargingState.NOT_CHARGING, decode("02", "1500", "0").chargingState);
        assertEquals(Integer.valueOf(40), decode("02", "1505", "040").batteryPercent);
        // 1502 sets the percent too: "26" gives 100 along with a charging state, while "25" is
        // rejected.
        assertEquals(Integer.valueOf(100), decode("02", "1502", "26").batteryPercent);
        assertEquals(ChargingState.UNKNOWN, decode("02", "1506", "7").chargingState);
    }

    @Test
    public void unsupportedPayloadsAreRejected() {
        rejected("BATTERY_FRAME_TYPE_UNSUPPORTED", "01", "0501", "085");
        rejected("BATTERY_0506_PAYLOAD_UNSUPPORTED", "02", "0506", "50");
        rejected("BATTERY_1501_PAYLOAD_UNSUPPORTED", "02", "1501", "16");
        rejected("BATTERY_1500_PAYLOAD_UNSUPPORTED", "02", "1500", "x");
        rejected("BATTERY_1502_PAYLOAD_UNSUPPORTED", "02", "1502", "25");
        // An empty payload fails on length before any number is read. "-1" passes the length check
        // and fails as non-numeric.
        rejected("BAD_BATTERY_PERCENT_LENGTH", "02", "0501", "");
        rejected("NON_NUMERIC_BATTERY_PERCENT", "02", "1506", "-1");
        rejected("BATTERY_PERCENT_OUT_OF_RANGE", "02", "0501", "101");
        // 0500 gets its own not-applicable code rather than an unsupported-payload one.
        rejected("BATTERY_COMMAND_NOT_APPLICABLE", "02", "0500", "1");
    }

    @Test
    public void connectionGenerationsOnlyGoForward() {
        // Before any connect, the model answers with a rejection instead of throwing. connect
        // itself throws IllegalArgumentException with the code as its message.
        assertEquals("BATTERY_CONNECTION_UNAVAILABLE", apply(1, 1).rejectionCode);
        generationRefused("INVALID_CONNECTION_GENERATION", 0);
        model.connect(3);
        // Connecting again with the current generation 3 is refused, so a generation can only
        // grow. The refusal leaves generation 3 in place, and the next two frames rely on that.
        generationRefused("CONNECTION_GENERATION_NOT_MONOTONIC", 3);
        assertEquals("BATTERY_GENERATION_MISMATCH", apply(2, 1).rejectionCode);
        assertTrue(apply(3, 1).accepted);
    }

    @Test
    public void frameSequencesAndTimesMustBeUsable() {
        model.connect(1);
        // A sequence of 0 counts as unavailable, and so does an observation time of 0.
        assertEquals("BATTERY_FRAME_SEQUENCE_UNAVAILABLE", model.apply(
                new RingFrame("02", "0501", "050"), 1, 0, 1000).rejectionCode);
        assertEquals("BATTERY_OBSERVED_AT_UNAVAILABLE", model.apply(
                new RingFrame("02", "0501", "050"), 1, 1, 0).rejectionCode);
        // The decode failure for 101 still records sequence 5. That is why resending 5 below is
        // refused as not monotonic while 6 goes through.
        assertEquals("BATTERY_PERCENT_OUT_OF_RANGE", model.apply(
                new RingFrame("02", "0501", "101"), 1, 5, 1000).rejectionCode);
        assertEquals("BATTERY_FRAME_SEQUENCE_NOT_MONOTONIC", apply(1, 5).rejectionCode);
        assertTrue(apply(1, 6).accepted);
    }

    @Test
    public void aChargingFrameKeepsThePercentAndExpiryClearsBoth() {
        model.connect(1);
        apply(1, 1);
        // A 1501 frame changes only the charging state, so the 50 percent from frame 1 stays and
        // the snapshot takes sequence 2.
        ApplyResult charging = model.apply(new RingFrame("02", "1501", "13"), 1, 2, 2000);
        assertEquals(Integer.valueOf(50), charging.snapshot.batteryPercent);
        assertEquals(ChargingState.CHARGING, charging.snapshot.chargingState);
        assertEquals(Long.valueOf(2), charging.snapshot.frameSequence);

        // expire marks the snapshot EXPIRED and drops the percent. The next accepted frame makes
        // it FRESH again.
        F01BatteryStateModel.Snapshot expired = model.expire();
        assertEquals(Freshness.EXPIRED, expired.freshness);
        assertNull(expired.batteryPercent);
        assertEquals(Freshness.FRESH, apply(1, 3).snapshot.freshness);
    }

    @Test
    public void afterADisconnectOnlyANewerConnectionIsAccepted() {
        model.connect(1);
        apply(1, 9);
        model.disconnect();
        // After disconnect even the old generation 1 is answered as unavailable, not as a
        // mismatch.
        assertEquals("BATTERY_CONNECTION_UNAVAILABLE", apply(1, 10).rejectionCode);
        model.connect(2);
        // Sequence 1 is accepted under generation 2 although 9 was seen before, so the sequence
        // order is kept per connection.
        assertTrue(apply(2, 1).accepted);
    }

    /**
     * Sends a valid 50 percent frame at time 1000; only the generation and the sequence vary.
     */
    private ApplyResult apply(long generation, long sequence) {
        return model.apply(new RingFrame("02", "0501", "050"), generation, sequence, 1000);
    }

    /**
     * fail with the code names the refusal that did not happen when connect unexpectedly succeeds.
     */
    private void generationRefused(String code, long generation) {
        try {
            model.connect(generation);
            fail(code);
        } catch (IllegalArgumentException expected) {
            assertEquals(code, expected.getMessage());
        }
    }

    private Observation decode(String type, String command, String payload)
            throws ProtocolException {
        return decoder.decode(new RingFrame(type, command, payload));
    }

    private void rejected(String code, String type, String command, String payload) {
        try {
            decode(type, command, payload);
            fail(code);
        } catch (ProtocolException expected) {
            assertEquals(code, expected.code);
        }
    }
}
