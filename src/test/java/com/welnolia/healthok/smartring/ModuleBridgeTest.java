/*
 * Drives the module through Phone, which calls it the way the uni-app runtime does and keeps every
 * event the host receives, then checks the module's direct answers: the capability map, which
 * listener generation can be released, the starting session state, permission reporting and the
 * refused temporary session. Each test gets its own Phone, so events, listeners and granted
 * permissions start empty every time.
 */
package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The module's own answers, as the uni-app runtime calls it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleBridgeTest {
    /**
     * JUnit builds a new test instance per method, so each test has its own activity, host and
     * ring.
     */
    private final Phone phone = new Phone();

    @Test
    public void capabilitiesNameTheProviderWithDiagnosticsOff() {
        Map<String, Object> capabilities = phone.call("capabilities");
        assertEquals("smartring_f01", capabilities.get("provider"));
        assertEquals(false, capabilities.get("diagnosticPage"));
        assertEquals(true, capabilities.get("historySync"));
    }

    @Test
    public void onlyTheNewestListenerCanBeReleased() {
        // Each listen call raises listenerGeneration, from 1 on the first call to 2 on the second.
        phone.call("listen");
        assertEquals("IDLE", phone.last("listener").get("state"));
        assertEquals(1L, phone.last("listener").get("listenerGeneration"));
        phone.call("listen");
        assertEquals(2L, phone.last("listener").get("listenerGeneration"));

        // Releasing the older generation 1 is refused and events keep flowing, which is why
        // cancelScan still produces a SCAN_CANCELLED state event.
        assertEquals(false, phone.call("releaseListener", 1L).get("released"));
        phone.call("cancelScan");
        assertEquals("SCAN_CANCELLED", phone.last("state").get("code"));

        assertEquals(true, phone.call("releaseListener", 2L).get("released"));
        // The event count taken before cancelScan must stay the same afterwards, showing that the
        // released newest listener receives nothing more.
        int seen = phone.host.events.size();
        phone.call("cancelScan");
        assertEquals(seen, phone.host.events.size());
    }

    @Test
    public void sessionStateStartsIdleAndUnconnected() {
        Map<String, Object> state = phone.call("sessionState");
        assertEquals("IDLE", state.get("state"));
        assertEquals(false, state.get("connected"));
    }

    @Test
    public void permissionStatusListsWhatIsMissing() {
        // With nothing granted, the scan check reports PERMISSION_DENIED and lists both Bluetooth
        // permissions in this order.
        Map<String, Object> denied = phone.call("permissionStatus", "scan");
        assertEquals("PERMISSION_DENIED", denied.get("state"));
        assertEquals(Arrays.asList("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT"), denied.get("missing"));

        phone.grant();
        assertEquals("PERMISSION_GRANTED", phone.call("permissionStatus", "connect").get("state"));

        // With mUniSDKInstance cleared, the answer carries a code instead of a state, so state
        // comes back null.
        phone.host.module.mUniSDKInstance = null;
        Map<String, Object> noContext = phone.call("permissionStatus", "scan");
        assertEquals("PLUGIN_CONTEXT_UNAVAILABLE", noContext.get("code"));
        assertNull(noContext.get("state"));
    }

    @Test
    public void temporarySessionsStayDisabled() {
        Map<String, Object> answer = phone.call("confirmTemporarySession");
        assertEquals(false, answer.get("ok"));
        assertEquals("BLE_ONLY_TEMP_SESSION_DISABLED", answer.get("code"));
    }
}
