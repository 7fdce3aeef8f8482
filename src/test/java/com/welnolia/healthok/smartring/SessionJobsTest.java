package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scan, connect, bind, start-up and disconnect, through the module and the ring stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts from a fresh
     * Phone and ring with no states or events from another test.
     */
    private final Phone phone = new Phone();

    @Test
    public void startScanOffersOnlyF01Rings() {
        phone.call("listen");
        phone.grant();
        // startScan answers ok only after grant(); without it the call ends in PERMISSION_DENIED,
        // as the next test shows.
        assertEquals(true, phone.call("startScan").get("ok"));
        // Both advertisements reach the running scan, but only the F01 one may become a candidate,
        // so exactly one candidate event is expected below.
        phone.ring.advertise("OtherBand", "6C:00:00:00:00:01", -50);
        phone.ring.advertise("F01", Phone.MAC, -60);
        // The ring posts scan results to the main looper instead of calling back at once, so
        // nothing is seen until the looper runs, even with zero delay.
        phone.waitMillis(0);

        List<Map<String, Object>> candidates = phone.events("candidate");
        assertEquals(1, candidates.size());
        Map<String, Object> candidate = candidates.get(0);
        assertNotNull(candidate.get("candidateRef"));
        assertEquals("F01", candidate.get("model"));
        assertEquals(-60, candidate.get("rssi"));
        assertEquals(Phone.MAC, candidate.get("macAddress"));
        // The list holds only the states entered, with no reason suffix, and it has no entry for
        // the filtered device.
        assertEquals(Arrays.asList("SCANNING", "CANDIDATE"), phone.states());
    }

    @Test
    public void startScanWithoutPermissionIsDenied() {
        phone.call("listen");
        // No grant() was made, so the scan is refused before Bluetooth is touched and the state
        // carries the reason.
        phone.call("startScan");
        assertEquals(Arrays.asList("PERMISSION_DENIED/SCAN_PERMISSION_REQUIRED"), phone.states());
    }

    @Test
    public void startScanWithBluetoothOffSaysSo() {
        phone.call("listen");
        phone.grant();
        // Permission is granted first so that the adapter being switched off is the only cause
        // left for the refusal.
        shadowOf(phone.activity.getSystemService(BluetoothManager.class).getAdapter())
                .setEnabled(false);
        phone.call("startScan");
        assertEquals(Arrays.asList("BLUETOOTH_OFF/BLUETOOTH_OFF"), phone.states());
    }

    @Test
    public void cancelScanReturnsToIdle() {
        phone.candidate();
        phone.call("cancelScan");
        // Cancelling from CANDIDATE goes back to IDLE and carries the reason SCAN_CANCELLED.
        assertEquals("IDLE/SCAN_CANCELLED", last(phone.states()));
    }

    @Test
    public void connectSubscribesAndReadsTheIdentity() {
        phone.call("connect", phone.candidate());
        // The chain from connect through discovery, subscription and the identity read finishes
        // within 100 ms of looper time, each step waiting on the posted callback of the one
        // before.
        phone.waitMillis(100);
        assertEquals(Arrays.asList("SCANNING", "CANDIDATE", "CONNECTING", "DISCOVERING",
                "SUBSCRIBING", "IDENTITY_READ", "IDENTITY_READ/IDENTITY_CREDENTIAL_AVAILABLE"),
                phone.states());
    }

    @Test
    public void connectRefusesAnUnknownCandidate() {
        phone.candidate();
        // An unknown candidateRef is answered with an error code, not an exception.
        assertEquals("CANDIDATE_EXPIRED", phone.call("connect", "no-such-ref").get("code"));
    }

    @Test
    public void aTransientLinkFailureBeforeIdentityIsRetriedOnce() {
        phone.call("connect", phone.candidate());
        // Status 133 before the identity is read counts as a transient failure, so the session
        // waits instead of ending. About 800 ms later it reconnects with GATT_RETRY_STARTED and
        // reaches the identity again.
        phone.ring.drop(133);
        phone.waitMillis(0);
        assertEquals("RETRY_WAITING/GATT_RETRY_STATUS_133", last(phone.states()));
        phone.waitMillis(800);
        assertTrue(phone.states().contains("CONNECTING/GATT_RETRY_STARTED"));
        assertEquals("IDENTITY_READ/IDENTITY_CREDENTIAL_AVAILABLE", last(phone.states()));
    }

    @Test
    public void theBindCredentialIsTheMacAndCanBeTakenOnce() {
        phone.identityRead();
        Map<String, Object> credential = phone.call("consumeBindCredential");
        assertEquals("F01", credential.get("model"));
        assertEquals("ble_mac_v1", credential.get("deviceIdentityScheme"));
        // The credential value is the ring's MAC with separators removed and letters in upper
        // case, the same form BindCredentialStore produces.
        assertEquals("A4C138123456", credential.get("deviceIdentityValue"));
        // A second take fails, because the credential can be consumed only once.
        assertEquals("BIND_CREDENTIAL_UNAVAILABLE",
                phone.call("consumeBindCredential").get("code"));
    }

    @Test
    public void confirmBindingSyncsTimeThenReadsSettings() {
        phone.identityRead();
        // Binding cannot be confirmed until the bind credential has been taken.
        assertEquals("BIND_CREDENTIAL_NOT_CONSUMED", phone.call("confirmBinding").get("code"));
        phone.call("consumeBindCredential");
        assertEquals(true, phone.call("confirmBinding").get("ok"));
        assertTrue(phone.states().contains("API_BIND_CONFIRMED/BIND_CONFIRMED"));
        assertEquals("TIME_SYNC/TIME_SYNC_STARTED", last(phone.states()));

        // After 2100 ms the ring has received the frame DC00010506LT first, and then a time-sync
        // frame. The time-sync frame is DC16010503, a 16-digit time payload and LT.
        phone.waitMillis(2100);
        assertEquals("DC00010506LT", phone.ring.received.get(0));
        assertTrue(phone.ring.received.get(1).matches("DC160105032\\d{15}LT"));
        // The ring makes no reply of its own, so the test sends the time confirmation by hand.
        phone.ring.send("DC01", Phone.TIME_SYNC_REPLY);
        phone.waitMillis(1500);
        // The third frame written is the settings request, sent once the time is confirmed.
        assertEquals("DC00010502LT", phone.ring.received.get(2));
        // The ring never sent settings, yet history still starts straight after time confirmation,
        // because the settings request was written.
        assertEquals(Arrays.asList("SETTINGS_SYNC/TIME_SYNC_CONFIRMED",
                "HISTORY_SYNC/HISTORY_SYNC_STARTED"), tail(phone.states(), 2));
        assertEquals(true, phone.call("sessionState").get("connected"));
    }

    @Test
    public void aRingThatNeverConfirmsTheTimeEndsInATimeout() {
        phone.identityRead();
        phone.call("consumeBindCredential");
        phone.call("confirmBinding");
        // The ring never confirms the time, so after 30 s the start-up times out, and the session
        // returns to IDLE.
        phone.waitMillis(30_000);
        assertEquals("PROTOCOL_ERROR/INITIALIZATION_TIMEOUT", last(phone.states()));
        assertEquals("IDLE", phone.state());
    }

    @Test
    public void settingsTheRingSendsAreForwarded() {
        phone.identityRead();
        phone.call("consumeBindCredential");
        phone.call("confirmBinding");
        phone.waitMillis(2100);
        // Settings arrive before the time reply. They are held and reported as RECEIVED once the
        // time is confirmed, and history then starts.
        phone.ring.send("DC02", "DC490205020000000000000000000000000000000000000000000000000LT");
        phone.ring.send("DC01", Phone.TIME_SYNC_REPLY);
        phone.waitMillis(0);
        assertEquals("RECEIVED", phone.last("settingsSync").get("state"));
        assertEquals("HISTORY_SYNC/HISTORY_SYNC_STARTED", last(phone.states()));
    }

    @Test
    public void disconnectAndClearStopsTheEvents() {
        phone.historySync();
        phone.call("disconnectAndClear", "USER");
        assertEquals("IDLE/USER", last(phone.states()));
        int seen = phone.host.events.size();
        // The ring still holds its subscription, so this frame is delivered. After the clear it
        // must produce no host event.
        phone.ring.send("DC02", "DC03020501085LT");
        phone.waitMillis(1000);
        assertEquals(seen, phone.host.events.size());
        assertEquals("IDLE", phone.state());
    }

    @Test
    public void aLostLinkEndsTheSession() {
        phone.historySync();
        // Status 8 after start-up is not retried; the session reports DISCONNECTED, and
        // sessionState then says it is not connected.
        phone.ring.drop(8);
        phone.waitMillis(0);
        assertEquals("DISCONNECTED/GATT_DISCONNECTED_STATUS_8", last(phone.states()));
        assertEquals(false, phone.call("sessionState").get("connected"));
    }

    private static String last(List<String> values) {
        return values.get(values.size() - 1);
    }

    private static List<String> tail(List<String> values, int count) {
        // Returns a view of the last count entries; it throws if the list holds fewer than count.
        return values.subList(values.size() - count, values.size());
    }
}
