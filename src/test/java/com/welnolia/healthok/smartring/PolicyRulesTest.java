/*
 * Exercises static policy and contract helpers with no ring involved: which runtime permissions
 * scan and connect need at each SDK level, when location services block scanning, which request
 * and acknowledgement frames each contract builds and which it refuses, how diagnostics are
 * masked, and how frame failures are scoped. Refusals are checked with HistoryRulesTest.refused,
 * which expects a SecurityException whose message is the code. RingContract.requestFrame is the
 * exception and throws IllegalArgumentException. The last test builds a real SmartRingBleEngine on
 * the Robolectric application to show that its local diagnostic entry points refuse the call.
 */
package com.welnolia.healthok.smartring;

import static com.welnolia.healthok.smartring.HistoryRulesTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnolia.healthok.smartring.F01SemanticFrameFailurePolicy.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Permissions per SDK level, the request contracts, diagnostics masking and failure scopes. */
@RunWith(RobolectricTestRunner.class)
public class PolicyRulesTest {
    @Test
    public void permissionsDependOnTheSdkLevel() {
        // SDK 31 needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while 30 needs only fine location.
        // SDK 22 needs nothing, since Android grants permissions at install time below 23. Connect
        // needs nothing at 30 and only BLUETOOTH_CONNECT at 35.
        assertEquals(Arrays.asList("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT"), PermissionPolicy.scanPermissionsForSdk(31));
        assertEquals(Collections.singletonList("android.permission.ACCESS_FINE_LOCATION"),
                PermissionPolicy.scanPermissionsForSdk(30));
        assertTrue(PermissionPolicy.scanPermissionsForSdk(22).isEmpty());
        assertTrue(PermissionPolicy.permissionsForSdk(PermissionPolicy.Action.CONNECT, 30)
                .isEmpty());
        assertEquals(Collections.singletonList("android.permission.BLUETOOTH_CONNECT"),
                PermissionPolicy.connectPermissionsForSdk(35));
    }

    @Test
    public void onlyApi23To30ScansNeedLocationServices() {
        // Only the 23 to 30 range is gated: at 30 a disabled location service means not ready,
        // while 31 and 22 are ready either way. The one-argument overload reads the Robolectric
        // application's state, which the test expects to count as ready.
        assertFalse(PermissionPolicy.locationServicesReadyForScan(30, false));
        assertTrue(PermissionPolicy.locationServicesReadyForScan(30, true));
        assertTrue(PermissionPolicy.locationServicesReadyForScan(31, false));
        assertTrue(PermissionPolicy.locationServicesReadyForScan(22, false));
        assertTrue(PermissionPolicy.locationServicesReadyForScan(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void requestContractsBuildOnlyWhatTheyAllow() {
        // Each contract turns only its allowed command into an ASCII frame and refuses anything
        // else, null included, with a code naming that contract. The local diagnostic contract
        // accepts 1401 for preserveHistoryCompletion but refuses 1400 there, and it refuses 1401
        // as a history flow ack.
        assertArrayEquals(FrameRulesTest.ascii("DC00010405LT"), SleepRecoveryContract.request("0405"));
        refused("SLEEP_RECOVERY_COMMAND_NOT_ALLOWED", () -> SleepRecoveryContract.request("0404"));
        assertArrayEquals(FrameRulesTest.ascii("DC00010501LT"), F01BatteryCommandContract.request("0501"));
        refused("BATTERY_REQUEST_NOT_ALLOWED", () -> F01BatteryCommandContract.request(null));
        assertArrayEquals(FrameRulesTest.ascii("DC010219001LT"), RealtimeReportAckContract.frame("1900"));
        refused("REALTIME_REPORT_ACK_NOT_ALLOWED", () -> RealtimeReportAckContract.frame("1901"));
        assertArrayEquals(FrameRulesTest.ascii("DC010214010LT"),
                F01LocalDiagnosticReadContract.preserveHistoryCompletion("1401"));
        refused("LOCAL_DIAGNOSTIC_READ_NOT_ALLOWED", () -> F01LocalDiagnosticReadContract.request("0100"));
        refused("LOCAL_HISTORY_FLOW_ACK_NOT_ALLOWED",
                () -> F01LocalDiagnosticReadContract.historyFlowAck("1401"));
        refused("LOCAL_HISTORY_COMPLETION_NOT_ALLOWED",
                () -> F01LocalDiagnosticReadContract.preserveHistoryCompletion("1400"));
        // commandFor maps the metric name stress to the command that requestFrame accepts. A
        // command outside the realtime set fails with an IllegalArgumentException instead of a
        // SecurityException.
        assertArrayEquals(FrameRulesTest.ascii("DC00010900LT"), RingContract.requestFrame(
                RealtimeMeasurementRequest.commandFor("stress")));
        try {
            RingContract.requestFrame("0403");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("REALTIME_COMMAND_NOT_ALLOWED", expected.getMessage());
        }
    }

    @Test
    public void historySettingsAndBlockedCommandsAreNeverWritten() {
        // 0502, 1105, DF02 and 14FF are all reported as forbidden writes, while 0100 stays
        // writable.
        assertTrue(RingContract.isForbiddenWrite("0502"));
        assertTrue(RingContract.isForbiddenWrite("1105"));
        assertTrue(RingContract.isForbiddenWrite("DF02"));
        assertTrue(RingContract.isForbiddenWrite("14FF"));
        assertFalse(RingContract.isForbiddenWrite("0100"));
    }

    @Test
    public void diagnosticsCarryTokensAndLengthsButNeverPayloads() {
        // As expected here, the long format turns generation -1 into 0, replaces the command with
        // REDACTED and reports a null channel and an empty error as NONE. It masks the payload as
        // one XX per counted byte, so length 3 gives XX_XX_XX. The short form redacts a stage
        // containing "=" and turns length -4 into 0.
        assertEquals("generation=0 attemptId=3 stage=DC02_WRITE channel=NONE command=REDACTED"
                        + " payloadLength=3 maskedHex=XX_XX_XX error=NONE result=OK",
                F01DiagnosticEvent.format(-1, 3, "DC02_WRITE", null, "05 01", 3, "", "OK"));
        assertEquals("generation=2 stage=REDACTED command=NONE payloadLength=0 error=E result=OK",
                F01DiagnosticEvent.format(2, "a=b", null, -4, "E", "OK"));
        // create turns attemptId -2 into 0, leaves channel and error out of the map when they are
        // empty or null, and redacts the result "x y". Length 200 is masked as only 64 XX groups
        // joined by underscores, which gives 64*3-1 = 191 characters.
        Map<String, Object> record = F01DiagnosticRecord.create(
                1, -2, "STAGE", "", "0501", 200, null, "x y").toMap();
        assertEquals(0L, record.get("attemptId"));
        assertFalse(record.containsKey("channel"));
        assertFalse(record.containsKey("error"));
        assertEquals("REDACTED", record.get("result"));
        assertEquals(64 * 3 - 1, ((String) record.get("maskedHex")).length());
        // Diagnostics are on only when both flags are true.
        assertFalse(F01DiagnosticGate.enabled(true, false));
        assertTrue(F01DiagnosticGate.enabled(true, true));
    }

    @Test
    public void frameFailuresAreScopedByCommand() {
        // Null and 0C00 fall back to UNKNOWN_DATA, 1105 is scoped as MEASUREMENT, and 1401 and
        // 1506 as AUXILIARY_DATA. A failure on 1102 clears the measurement attempt but keeps the
        // transport, while 1201 and 1303 do not clear the attempt.
        assertEquals(Scope.UNKNOWN_DATA, F01SemanticFrameFailurePolicy.scopeFor(null));
        assertEquals(Scope.MEASUREMENT, F01SemanticFrameFailurePolicy.scopeFor("1105"));
        assertEquals(Scope.AUXILIARY_DATA, F01SemanticFrameFailurePolicy.scopeFor("1401"));
        assertEquals(Scope.AUXILIARY_DATA, F01SemanticFrameFailurePolicy.scopeFor("1506"));
        assertEquals(Scope.UNKNOWN_DATA, F01SemanticFrameFailurePolicy.scopeFor("0C00"));
        assertTrue(F01SemanticFrameFailurePolicy.clearsMeasurementAttempt("1102"));
        assertFalse(F01SemanticFrameFailurePolicy.clearsMeasurementAttempt("1201"));
        assertFalse(F01SemanticFrameFailurePolicy.clearsMeasurementAttempt("1303"));
        assertFalse(F01SemanticFrameFailurePolicy.disconnectsTransport("1102"));
    }

    @Test
    public void theEnginesLocalDiagnosticReadsAreDisabled() {
        // The engine is built directly around a new SmartRingModule. Both callback methods fail
        // the test, so each refusal must be thrown before the engine reports anything through the
        // callback.
        SmartRingBleEngine engine = new SmartRingBleEngine(RuntimeEnvironment.getApplication(),
                new SmartRingModule());
        SmartRingBleEngine.MeasurementWriteCallback callback =
                new SmartRingBleEngine.MeasurementWriteCallback() {
                    @Override
                    public void onStarted() {
                        fail();
                    }

                    @Override
                    public void onFailure(String code) {
                        fail();
                    }
                };
        refused("LOCAL_DIAGNOSTIC_READ_DISABLED",
                () -> engine.requestLocalDiagnosticRead("0501", callback));
        refused("LOCAL_DIAGNOSTIC_READ_DISABLED",
                () -> engine.acknowledgeLocalDiagnosticHistoryRecord("1400", callback));
        refused("LOCAL_DIAGNOSTIC_READ_DISABLED",
                () -> engine.preserveLocalDiagnosticHistoryCompletion("1401", callback));
    }
}
