package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnolia.healthok.smartring.ConnectionStateMachine.State;
import com.welnolia.healthok.smartring.GattWriteCallbackLedger.Disposition;
import com.welnolia.healthok.smartring.RingInitializationContract.Session;
import com.welnolia.healthok.smartring.RingInitializationContract.Stage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's state table, start-up replies, transport recovery and GATT write rules. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * The two write property bits, combined below to describe characteristics that support one or
     * both write types.
     */
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    @Test
    public void theStateTableAllowsOnlyListedSteps() {
        ConnectionStateMachine machine = new ConnectionStateMachine();
        // The full start-up path from IDLE to READY; every step here must be accepted, or
        // transition throws and the test fails.
        for (State step : new State[] {State.SCANNING, State.CANDIDATE, State.CONNECTING,
                State.DISCOVERING, State.SUBSCRIBING, State.IDENTITY_READ,
                State.API_BIND_CONFIRMED, State.TIME_SYNC, State.SETTINGS_SYNC,
                State.HISTORY_SYNC, State.READY}) {
            machine.transition(step);
        }
        // READY may not move to DISCONNECTED directly.
        refusedStep(machine, State.DISCONNECTED);
        // reset is the way back to IDLE, because an IDLE to IDLE transition is refused.
        machine.reset();
        assertEquals(State.IDLE, machine.current());
        refusedStep(machine, State.IDLE);
        // PERMISSION_DENIED can be entered from IDLE, and CONNECTING can follow it directly.
        machine.transition(State.PERMISSION_DENIED);
        machine.transition(State.CONNECTING);
        // CONNECTING may not jump to PROTOCOL_ERROR, and the refused step leaves the machine in
        // CONNECTING.
        refusedStep(machine, State.PROTOCOL_ERROR);
        assertEquals(State.CONNECTING, machine.current());
    }

    @Test
    public void theTimePayloadCountsWeekdaysFromMonday() {
        // The payload is yyyyMMddHHmmss followed by a two-digit weekday with Monday as 01. For
        // Sunday 2026-12-20 07:05:09 that gives 20261220070509 plus 07.
        Calendar sunday = new GregorianCalendar(2026, Calendar.DECEMBER, 20, 7, 5, 9);
        assertEquals("2026122007050907", RingInitializationContract.timePayload(sunday));
        Calendar monday = new GregorianCalendar(2026, Calendar.DECEMBER, 21, 23, 0, 0);
        // The Monday at 23:00:00 gives 20261221230000 plus 01, which shows the count starts on
        // Monday.
        assertEquals("2026122123000001", RingInitializationContract.timePayload(monday));
        // The time frame wraps the payload as ASCII between DC16010503 and LT.
        assertEquals("DC160105032026122007050907LT", new String(
                RingInitializationContract.timeSyncFrame(sunday)));
        assertArrayEquals(FrameRulesTest.ascii("DC00010502LT"),
                RingInitializationContract.settingsRequestFrame());
    }

    @Test
    public void startUpTakesOneTimeReplyThenFullSettings() {
        Session session = new Session();
        // History cannot start before the time is confirmed.
        assertFalse(session.beginAutomaticHistoryAfter0502());
        // A 0503 frame tagged 01 is not what the session waits for; the same frame tagged 02
        // confirms the time and moves on to SETTINGS_SYNC.
        assertFalse(session.expects(new RingFrame("01", "0503", "1")));
        assertTrue(session.accept(new RingFrame("02", "0503", "1")));
        assertEquals(Stage.SETTINGS_SYNC, session.stage());
        // A repeated time reply is no longer expected, but it is still counted as start-up
        // traffic.
        assertFalse(session.expects(new RingFrame("02", "0503", "1")));
        assertTrue(session.belongsToInitialization(new RingFrame("02", "0503", "1")));
        // A 49-character settings payload is accepted and moves the session to HISTORY_SYNC.
        assertTrue(session.accept(new RingFrame("02", "0502", settings(49))));
        assertEquals(Stage.HISTORY_SYNC, session.stage());
        // The session becomes ready only once history has been persisted.
        assertTrue(session.finishHistoryAfterPersistence());
        assertTrue(session.isReady());
    }

    @Test
    public void startUpFailsOnShortSettingsOrABadTimeReply() {
        Session early = new Session();
        // Settings that arrive before the time reply are accepted, but the stage stays at
        // TIME_SYNC.
        assertTrue(early.accept(new RingFrame("02", "0502", settings(49))));
        assertEquals(Stage.TIME_SYNC, early.stage());
        // A time reply with payload 0 fails the session; once FAILED, no frame is expected any
        // more.
        assertFalse(early.accept(new RingFrame("02", "0503", "0")));
        assertEquals(Stage.FAILED, early.stage());
        assertFalse(early.expects(new RingFrame("02", "0503", "1")));

        Session shortSettings = new Session();
        shortSettings.accept(new RingFrame("02", "0503", "1"));
        // 48 characters is one short of what is needed, so the settings are refused. History never
        // started, so it cannot be finished either.
        assertFalse(shortSettings.accept(new RingFrame("02", "0502", settings(48))));
        assertFalse(shortSettings.finishHistoryAfterPersistence());
    }

    @Test
    public void historyStartsAfterTheSettingsWriteOnlyOnceTimeIsConfirmed() {
        Session session = new Session();
        session.accept(new RingFrame("02", "0503", "1"));
        // Once the time is confirmed, history may start as soon as the settings request has been
        // written, without waiting for the settings reply.
        assertTrue(session.beginAutomaticHistoryAfter0502());
        assertEquals(Stage.HISTORY_SYNC, session.stage());
        // In HISTORY_SYNC, finishing as a local diagnostic without history is refused.
        assertFalse(session.finishLocalDiagnosticWithoutHistory(true, true));
    }

    @Test
    public void onlyATransientSetupFailureIsRetriedAndOnlyOnce() {
        // Statuses 133 and 19 are retried on the first attempt. A second 133, after one retry, is
        // not retried.
        assertTrue(BleTransportRecoveryPolicy.shouldRetryInitialConnection(133, 0, false));
        assertTrue(BleTransportRecoveryPolicy.shouldRetryInitialConnection(19, 0, false));
        assertFalse(BleTransportRecoveryPolicy.shouldRetryInitialConnection(133, 1, false));
        // Status 8 with the third argument set is not retried, and neither is status 22 on a first
        // attempt.
        assertFalse(BleTransportRecoveryPolicy.shouldRetryInitialConnection(8, 0, true));
        assertFalse(BleTransportRecoveryPolicy.shouldRetryInitialConnection(22, 0, false));
        // The legacy connectGatt call is used up to 22 and not from 23.
        assertTrue(BleTransportRecoveryPolicy.usesLegacyConnectGatt(22));
        assertFalse(BleTransportRecoveryPolicy.usesLegacyConnectGatt(23));
    }

    @Test
    public void writeTypesPreferNoResponseExceptTheHonorHuaweiOverride() {
        // When both write types are offered, the no-response type wins. With only plain write, the
        // default type is used, and a characteristic with no write property gives -1.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                GattCapabilityPolicy.commandWriteType(WRITE | NO_RESPONSE));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                GattCapabilityPolicy.commandWriteType(WRITE, "Samsung"));
        assertEquals(-1, GattCapabilityPolicy.commandWriteType(
                BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        assertTrue(GattCapabilityPolicy.commandWriteNeedsCallback(WRITE));
        // Honor and Huawei get no-response even with plain write only. The maker name is matched
        // after trimming and without regard to case.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                GattCapabilityPolicy.commandWriteType(WRITE, " HONOR "));
        // The override counts only when the characteristic lacks the no-response property; when
        // that property is present, no override is needed.
        assertTrue(GattCapabilityPolicy.usesHonorHuaweiNoResponseOverride(WRITE, "huawei"));
        assertFalse(GattCapabilityPolicy.usesHonorHuaweiNoResponseOverride(
                WRITE | NO_RESPONSE, "huawei"));
        // Honor is given no success fallback when a write callback is missing, and a null maker
        // name is not Honor or Huawei.
        assertFalse(GattCapabilityPolicy.allowsMissingCallbackSuccessFallback(WRITE, "Honor"));
        assertFalse(GattCapabilityPolicy.isHonorHuawei(null));
        // At level 33, writes pass the value in the write call itself, except on Honor.
        assertFalse(GattCharacteristicWriteCompat.usesValueWriteApi(33, "Honor"));
        assertTrue(GattCharacteristicWriteCompat.usesValueWriteApi(33, "Google"));
    }

    @Test
    public void protocolAcksSubscriptionsAndWriteRetriesFollowTheirRules() {
        // An acknowledgement matches only when its tag is 02 and its command equals the expected
        // command. A null expected command never matches.
        assertTrue(GattCapabilityPolicy.isMatchingProtocolAck("0502", "02", "0502"));
        assertFalse(GattCapabilityPolicy.isMatchingProtocolAck("0502", "01", "0502"));
        assertFalse(GattCapabilityPolicy.isMatchingProtocolAck(null, "02", "0502"));
        // Notification is preferred when both notify and indicate are offered, and indication is
        // used when it is the only choice. A characteristic with neither gets null.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                GattCapabilityPolicy.reportSubscriptionValue(
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                | BluetoothGattCharacteristic.PROPERTY_INDICATE));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                GattCapabilityPolicy.reportSubscriptionValue(
                        BluetoothGattCharacteristic.PROPERTY_INDICATE));
        assertNull(GattCapabilityPolicy.reportSubscriptionValue(WRITE));
        // A plain-write failure at count 2 on Honor is retried. Count 3 without the third flag is
        // not retried, and with the first argument true there is no retry even at count 0.
        assertTrue(GattCapabilityPolicy.shouldRetryCommandWrite(false, 2, true, "Honor"));
        assertFalse(GattCapabilityPolicy.shouldRetryCommandWrite(false, 3, false, null));
        assertFalse(GattCapabilityPolicy.shouldRetryCommandWrite(true, 0, false, null));
    }

    @Test
    public void writeCallbacksAreMatchedOldestFirst() {
        GattWriteCallbackLedger ledger = new GattWriteCallbackLedger();
        // A callback for a write never recorded is UNTRACKED.
        assertEquals(Disposition.UNTRACKED, ledger.acceptCallback(1).disposition);
        ledger.recordStarted(1);
        ledger.recordStarted(2);
        // Write 1 is settled without its callback, which starts busy recovery. The next callback
        // is taken as the late one and is STALE, ending the recovery. A second callback for write
        // 2 is then CURRENT.
        assertTrue(ledger.settleWithoutCallback(1, true));
        assertTrue(ledger.isBusyRecoveryActive());
        assertEquals(Disposition.STALE, ledger.acceptCallback(2).disposition);
        assertFalse(ledger.isBusyRecoveryActive());
        assertEquals(Disposition.CURRENT, ledger.acceptCallback(2).disposition);
        ledger.recordStarted(3);
        // Callback 4 arrives while only write 3 is open, so it is STALE rather than current.
        assertEquals(Disposition.STALE, ledger.acceptCallback(4).disposition);
        // Settling a sequence that was never started returns false.
        assertFalse(ledger.settleWithoutCallback(9, false));
        try {
            // Sequence 0 is refused, so sequences must be positive.
            ledger.recordStarted(0);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("WRITE_SEQUENCE_REQUIRED", expected.getMessage());
        }
    }

    @Test
    public void theGattQueueRunsOneOperationAtATime() {
        SerialGattQueue queue = new SerialGattQueue();
        List<String> started = new ArrayList<>();
        // The first operation starts at once. Later ones wait until callbackComplete is called.
        queue.enqueue(() -> started.add("discover"));
        // The operation returns false, meaning it started nothing to wait on, so the queue moves
        // straight on to the next one.
        queue.enqueue(() -> !started.add("refused"));
        queue.enqueue(() -> started.add("subscribe"));
        assertEquals(List.of("discover"), started);
        queue.callbackComplete();
        assertEquals(List.of("discover", "refused", "subscribe"), started);
        // The count still holds subscribe, which is waiting for its callback.
        assertEquals(1, queue.pendingCount());
        queue.enqueue(() -> started.add("write"));
        // clear drops the waiting write and the one in flight, so the next enqueue runs at once.
        queue.clear();
        assertEquals(0, queue.pendingCount());
        queue.enqueue(() -> started.add("after clear"));
        assertEquals("after clear", started.get(started.size() - 1));
    }

    @Test
    public void bindCredentialsAreNormalisedUnicastMacsOfF01Rings() {
        BindCredentialStore store = new BindCredentialStore();
        // Mixed colons and dashes in lower case are accepted and stored as A4C138123456.
        store.capture("a4:c1:38-12:34:56", "F01");
        // These are refused: a first octet with its low bit set (a multicast address), all zeros,
        // all FF, only five octets, and null.
        for (String bad : new String[] {"01:00:00:00:00:01", "00:00:00:00:00:00",
                "FF:FF:FF:FF:FF:FF", "A4:C1:38:12:34", null}) {
            captureRefused(store, bad, "F01", "INVALID_STABLE_DEVICE_IDENTITY");
        }
        // A valid MAC is still refused for any model other than F01.
        captureRefused(store, "A4:C1:38:12:34:57", "F02", "UNSUPPORTED_MODEL");
        BindCredentialStore.Credential credential = store.consume();
        assertEquals("A4C138123456", credential.value);
        assertEquals("ble_mac_v1", credential.scheme);
        // consume hands the credential out once, then returns null.
        assertNull(store.consume());
    }

    @Test
    public void scanCandidatesKeepOneRefPerRing() {
        String[] refs = {"ref-1", "ref-2"};
        int[] next = {0};
        // The supplier hands out ref-1, then ref-2, so the asserted refs show when a new one is
        // drawn.
        F01ScanCandidateRegistry registry = new F01ScanCandidateRegistry(() -> refs[next[0]++]);
        assertEquals("ref-1", registry.observe("a4:c1:38:12:34:56", "F01", -70).candidateRef);
        // The same MAC, spaced and in another case, keeps ref-1, and its RSSI is updated to -40.
        F01ScanCandidateRegistry.Candidate again = registry.observe(" A4:C1:38:12:34:56", "F01", -40);
        assertEquals("ref-1", again.candidateRef);
        assertEquals(-40, registry.find("ref-1").rssi);
        // An F02 ring, a MAC without separators and an RSSI of 21 each give null and are not
        // added, so only one ring stays registered.
        assertNull(registry.observe("A4:C1:38:12:34:57", "F02", -40));
        assertNull(registry.observe("A4C138123457", "F01", -40));
        assertNull(registry.observe("A4:C1:38:12:34:57", "F01", 21));
        assertEquals(1, registry.size());
        registry.clear();
        assertNull(registry.find("ref-1"));
    }

    /**
     * Fails unless capture throws IllegalArgumentException with the given code as its message.
     */
    private static void captureRefused(BindCredentialStore store, String mac, String model,
                                       String code) {
        try {
            store.capture(mac, model);
            fail(mac);
        } catch (IllegalArgumentException expected) {
            assertEquals(code, expected.getMessage());
        }
    }

    /**
     * Fails unless the step throws IllegalStateException and the machine keeps its previous state.
     */
    private static void refusedStep(ConnectionStateMachine machine, State target) {
        State before = machine.current();
        try {
            machine.transition(target);
            fail(before + " -> " + target);
        } catch (IllegalStateException expected) {
            assertEquals(before, machine.current());
        }
    }

    /**
     * A settings payload of the given length made of zeros; 49 is accepted and 48 is refused.
     */
    private static String settings(int length) {
        return "0".repeat(length);
    }
}
