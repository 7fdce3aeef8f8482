/*
 * Runs each realtime measurement end to end through Phone. The phone reaches HISTORY_SYNC, the JS
 * call startRealtimeMeasurement writes a request that the ring records, and the ring answers with
 * a start status on DC01 and then further frames on DC02. The test reads the measurement,
 * realtimeMetric and dataWarning events the host collected. The answer to startRealtimeMeasurement
 * is available only after the queued write runs, so start waits zero milliseconds before reading
 * it. Watchdog behaviour is driven by advancing the host clock.
 */
package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welnolia.healthok.example.UniAppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** startRealtimeMeasurement and the frames that carry a measurement. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeJobsTest {
    private final Phone phone = new Phone();

    @Test
    public void heartRateRunsFromStartToCompletion() {
        phone.historySync();
        // The answer stays null until waitMillis(0) lets the write go out; after that the ring has
        // the request frame and the answer holds ok and attemptId 1.
        UniAppHost.Answer started = phone.host.call("startRealtimeMeasurement", "heart_rate");
        assertNull(started.value());
        phone.waitMillis(0);
        assertEquals("DC00010100LT", phone.lastFrame());
        assertEquals(true, started.value().get("ok"));
        assertEquals(1L, started.value().get("attemptId"));

        // The start acknowledgement and the first DC02 frame each emit STARTED, so STARTED appears
        // twice before PROGRESS and COMPLETED. The progress of 26 and the value 72.0 match the
        // decoder results checked in RealtimeRulesTest. The metric keeps the attemptId of the
        // attempt that produced it.
        phone.ring.send("DC01", "DC010101001LT");
        phone.send("DC010211001LT", "DC03021101100LT", "DC03021102072LT", "DC00021103LT");
        assertEquals(Arrays.asList("STARTED", "STARTED", "PROGRESS", "COMPLETED"),
                measurementStates());
        assertEquals(26, phone.events("measurement").get(2).get("progress"));
        assertEquals(100, phone.last("measurement").get("progress"));
        Map<String, Object> metric = phone.last("realtimeMetric");
        assertEquals(72.0, metric.get("value"));
        assertEquals(1L, metric.get("attemptId"));

        // Completion frees the slot, and the next attempt is numbered 2.
        assertEquals(2L, start("heart_rate").get("attemptId"));
    }

    @Test
    public void bloodOxygenHoldsAWearRejectionUntilTheStopFrame() {
        phone.historySync();
        start("blood_oxygen");
        // The blood oxygen wear rejection is held, so only two STARTED events appear until the
        // stop frame turns the attempt into REJECTED with RING_NOT_WORN.
        phone.ring.send("DC01", "DC010102001LT");
        phone.send("DC010212002LT");
        assertEquals(Arrays.asList("STARTED", "STARTED"), measurementStates());
        phone.send("DC00021203LT");
        Map<String, Object> rejected = phone.last("measurement");
        assertEquals("REJECTED", rejected.get("state"));
        assertEquals("RING_NOT_WORN", rejected.get("code"));
    }

    @Test
    public void bloodPressureGivesAllThreeValues() {
        phone.historySync();
        start("blood_pressure");
        phone.ring.send("DC01", "DC010107001LT");
        // One blood pressure result frame yields pulse 72, diastolic 80 and systolic 120 as
        // integers in the metric event.
        phone.send("DC010216001LT", "DC09021602072080120LT");
        Map<String, Object> metric = phone.last("realtimeMetric");
        assertEquals(120, metric.get("systolic"));
        assertEquals(80, metric.get("diastolic"));
        assertEquals(72, metric.get("pulse"));
    }

    @Test
    public void aDirectSkinTemperatureReadingEndsTheAttempt() {
        phone.historySync();
        start("skin_temperature");
        // The skin temperature reading arrives on DC01 and is marked terminal, so the attempt ends
        // without a stop frame and a heart_rate start is accepted at once.
        assertEquals("DC00010802LT", phone.lastFrame());
        phone.ring.send("DC01", "DC0501080209216LT");
        phone.waitMillis(0);
        Map<String, Object> metric = phone.last("realtimeMetric");
        assertEquals(36.0, metric.get("value"));
        assertEquals(true, metric.get("terminal"));
        assertEquals(true, start("heart_rate").get("ok"));
    }

    @Test
    public void stressReportsAreAcknowledgedButProgressIsNot() {
        phone.historySync();
        start("stress");
        // Only frames the module writes after the request are compared. The expectation is three
        // acknowledgements, none of them for the progress frame.
        int written = phone.ring.received.size();
        phone.ring.send("DC01", "DC010109001LT");
        phone.send("DC010219001LT", "DC040219012500LT", "DC03021902045LT",
                "DC00021903LT");
        phone.waitMillis(0);
        assertEquals(Arrays.asList("DC010219001LT", "DC010219021LT", "DC010219031LT"),
                phone.ring.received.subList(written, phone.ring.received.size()));
        assertEquals(45.0, phone.last("realtimeMetric").get("value"));
        assertEquals("COMPLETED", phone.last("measurement").get("state"));
    }

    @Test
    public void startIsRefusedWhenBusyUnknownOrNotReady() {
        // At IDENTITY_READ the ring is not yet bound, so starts are refused with RING_NOT_READY. A
        // second identical call gets the same answer, so the refusal changed nothing. An unknown
        // metric is refused by name.
        phone.identityRead();
        assertEquals("RING_NOT_READY",
                phone.call("startRealtimeMeasurement", "heart_rate").get("code"));
        assertEquals("RING_NOT_READY",
                phone.call("startRealtimeMeasurement", "heart_rate").get("code"));
        assertEquals("REALTIME_METRIC_NOT_ALLOWED",
                phone.call("startRealtimeMeasurement", "glucose").get("code"));

        // After binding and time sync, a second start while heart_rate runs is refused as
        // MEASUREMENT_BUSY.
        phone.bindAndSync();
        start("heart_rate");
        assertEquals("MEASUREMENT_BUSY",
                phone.call("startRealtimeMeasurement", "stress").get("code"));
    }

    @Test
    public void theWatchdogEndsASilentAttemptAndOneMissingItsStopFrame() {
        phone.historySync();
        start("heart_rate");
        // With no frames for 90 seconds, the watchdog ends the attempt as TIMED_OUT.
        phone.waitMillis(90_000);
        Map<String, Object> timedOut = phone.last("measurement");
        assertEquals("TIMED_OUT", timedOut.get("state"));
        assertEquals("MEASUREMENT_TIMEOUT", timedOut.get("code"));

        // This attempt has a result but no stop frame. The watchdog then completes it with
        // STOP_FRAME_TIMEOUT and progress 100 instead of rejecting it.
        start("heart_rate");
        phone.ring.send("DC01", "DC010101001LT");
        phone.send("DC03021101100LT", "DC03021102072LT");
        phone.waitMillis(90_000);
        Map<String, Object> completed = phone.last("measurement");
        assertEquals("COMPLETED", completed.get("state"));
        assertEquals("STOP_FRAME_TIMEOUT", completed.get("code"));
        assertEquals(100, completed.get("progress"));
    }

    @Test
    public void anUnsafeReadingRejectsTheAttemptAndAnotherMetricIsIgnored() {
        phone.historySync();
        start("heart_rate");
        phone.ring.send("DC01", "DC010101001LT");
        // A blood oxygen result during a heart rate attempt is ignored: no state change and no
        // realtimeMetric event.
        phone.send("DC03021101100LT", "DC03021202098LT");
        assertEquals(Arrays.asList("STARTED", "PROGRESS"), measurementStates());
        assertTrue(phone.events("realtimeMetric").isEmpty());

        // An out-of-range heart rate rejects the attempt and raises a MEASUREMENT-scoped
        // dataWarning. The slot is freed, so a new start succeeds.
        phone.send("DC03021102300LT");
        Map<String, Object> rejected = phone.last("measurement");
        assertEquals("REJECTED", rejected.get("state"));
        assertEquals("HEART_RATE_OUT_OF_SAFE_RANGE", rejected.get("code"));
        Map<String, Object> warning = phone.last("dataWarning");
        assertEquals("MEASUREMENT", warning.get("scope"));
        assertEquals(true, start("heart_rate").get("ok"));
    }

    /** Starts a measurement and lets its write go out; returns the module's answer. */
    private Map<String, Object> start(String metric) {
        // The answer is read only after waitMillis(0), because before the write runs it is still
        // null.
        UniAppHost.Answer answer = phone.host.call("startRealtimeMeasurement", metric);
        phone.waitMillis(0);
        return answer.value();
    }

    /**
     * Collects the state of each measurement event in the order the events arrived.
     */
    private List<Object> measurementStates() {
        List<Object> states = new ArrayList<>();
        for (Map<String, Object> event : phone.events("measurement")) {
            states.add(event.get("state"));
        }
        return states;
    }
}
