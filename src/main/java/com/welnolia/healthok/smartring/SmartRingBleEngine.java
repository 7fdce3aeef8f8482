/*
 * Runs a Bluetooth LE session with the ring. Scanning filters advertised names into candidates,
 * and connect opens GATT and moves through CONNECTING, DISCOVERING and SUBSCRIBING, each under a
 * stage timeout. Once both channels are subscribed, confirmBinding starts timed initialization
 * writes. Every command write passes through one serial GATT queue and stays pending until its
 * write callback, a matching protocol reply or a timeout settles it. Notifications are decoded per
 * channel: initialization replies are consumed here and other frames go to the Listener. The
 * object monitor guards shared state, delayed work runs on the main looper, generation counters
 * make stale callbacks do nothing, and every failure ends in failAndClear.
 */
package com.welnolia.healthok.smartring;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class SmartRingBleEngine {
    /**
     * Log tag used by both diagnostic overloads for every Log.d line this engine writes.
     */
    private static final String DIAGNOSTIC_TAG = "SmzySmartRingF01";
    /**
     * Delay after which a pending command write with no callback is treated as started. It applies
     * only when the capability policy allows the missing-callback fallback. Otherwise
     * WRITE_CALLBACK_TIMEOUT_MS applies, and a missing callback fails the whole session.
     */
    private static final long HONOR_WRITE_CALLBACK_GRACE_MS = 750L;
    private static final long WRITE_CALLBACK_TIMEOUT_MS = 5_000L;
    /**
     * Standard Client Characteristic Configuration descriptor. subscribe writes the policy-chosen
     * enable value into it so the ring starts reporting on that characteristic.
     */
    private static final UUID CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Receives state changes, scan candidates, decoded frames and diagnostic records. The default
     * overloads chain downward: the MAC-address form calls the RSSI form, which calls the
     * two-argument form, and the channel-aware onFrame calls the plain one. An implementer only
     * has to supply the abstract methods and can override a richer overload to get the extra
     * fields.
     */
    public interface Listener {
        void onState(ConnectionStateMachine.State state, String code);

        default void onCandidate(String candidateRef, String model, int rawRssi) {
            onCandidate(candidateRef, model);
        }

        default void onCandidate(
                String candidateRef,
                String model,
                int rawRssi,
                String macAddress
        ) {
            onCandidate(candidateRef, model, rawRssi);
        }

        void onCandidate(String candidateRef, String model);

        default void onFrame(UUID sourceChannel, RingFrame frame) {
            onFrame(frame);
        }

        void onFrame(RingFrame frame);

        void onDiagnostic(F01DiagnosticRecord record);
    }

    /**
     * Outcome of a queued write for outside callers. onStarted fires once the write counts as
     * done: right away for write types needing no callback, otherwise after the write callback, a
     * matching protocol reply or the missing-callback fallback. onFailure receives the failure
     * code.
     */
    public interface MeasurementWriteCallback {
        void onStarted();

        void onFailure(String code);
    }

    /**
     * Internal form of the write outcome. Public callbacks are adapted into it by
     * bridgeWriteCallback or an inline wrapper, so attemptCommandWrite deals with a single type.
     */
    private interface CommandWriteCallback {
        void onStarted();

        void onFailure(String code);
    }

    private final Context context;
    private final Listener listener;
    /**
     * transition throws IllegalStateException for moves it rejects, which the private transition
     * helper catches. reset returns the machine to its starting state.
     */
    private final ConnectionStateMachine state = new ConnectionStateMachine();
    /**
     * Serializes GATT operations. This engine calls callbackComplete once a started operation has
     * finished, and calls clear on teardown or retry to drop whatever is still queued.
     */
    private final SerialGattQueue gattQueue = new SerialGattQueue();
    /**
     * Tracks start results and sequence numbers of command writes, so onCharacteristicWrite can
     * tell the callback of the current write from a stale one.
     */
    private final GattWriteCallbackLedger commandWriteCallbackLedger =
            new GattWriteCallbackLedger();
    /**
     * One decoder per notification channel, so bytes from DC01 and DC02 are never fed to the same
     * decoder. Both are reset on retry and teardown.
     */
    private final RingFrameStreamDecoder dc01Decoder =
            new RingFrameStreamDecoder();
    private final RingFrameStreamDecoder dc02Decoder =
            new RingFrameStreamDecoder();
    private final F01VendorDebugNotificationPolicy vendorDebugPolicy =
            new F01VendorDebugNotificationPolicy();
    private final TemporaryUploadQueue temporaryQueue = new TemporaryUploadQueue();
    private final BindCredentialStore bindCredentialStore = new BindCredentialStore();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Candidate refs are random UUID strings, so a ref handed to the listener does not expose the
     * device address as its identifier.
     */
    private final F01ScanCandidateRegistry candidateRegistry =
            new F01ScanCandidateRegistry(() -> UUID.randomUUID().toString());
    /**
     * Holds the ScanResult behind each candidate ref so connect can reach its BluetoothDevice.
     * Always cleared together with the registry.
     */
    private final Map<String, ScanResult> scanResultsByRef = new HashMap<>();

    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * Bumped on every scan start and stop. A ScanCallback from an older session then fails
     * isCurrentScanSession, and its late results are dropped.
     */
    private long scanGeneration;
    private Runnable scanTimeout;
    private BluetoothGatt gatt;
    private BluetoothDevice connectedDevice;
    private String connectedCandidateModel;
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * UUID of the characteristic whose CCCD write is outstanding. onDescriptorWrite ignores
     * callbacks for any other characteristic.
     */
    private UUID pendingSubscriptionChannel;
    private RingInitializationContract.Session initializationSession;
    private Runnable initializationChargingRead;
    private Runnable initializationTimeSync;
    private Runnable initializationSettingsRead;
    private Runnable initializationTimeout;
    /**
     * The pending* fields describe the single command write awaiting completion.
     * attemptCommandWrite sets them together, and whichever completion path wins clears them
     * together. A pendingCommandWriteSequence of 0 means nothing is pending.
     */
    private CommandWriteCallback pendingCommandWriteCallback;
    private String pendingCommand;
    private String pendingCommandFailureCode;
    private long pendingCommandWriteSequence;
    private boolean commandWriteCallbackPending;
    private long commandWriteSequence;
    private Runnable commandWriteCallbackResolution;
    /**
     * Delayed runnable that completes the pending write from a matching protocol reply. It is held
     * so the real write callback or teardown can cancel it.
     */
    private Runnable protocolAckWriteCompletion;
    private Runnable transportStageTimeout;
    private Runnable connectionRetry;
    /**
     * Passed with identityReached to the retry policy, which decides whether a failed connection
     * stage may reconnect. connect and clearSession reset both.
     */
    private int completedInitialConnectionRetries;
    private boolean identityReached;
    /**
     * Volatile because diagnostic reads it without holding the monitor. Incremented on each
     * connect and each retry, so runnables that captured the earlier value see a mismatch and
     * exit.
     */
    private volatile long connectionGeneration;
    /**
     * Attempt id attached to write and notification diagnostics. It is set from the measurement
     * session id, with negatives clamped to 0, and reset to 0 on clear.
     */
    private volatile long activeDiagnosticAttemptId;

    public SmartRingBleEngine(Context context, Listener listener) {
        // Keeps the application context, since the engine can outlive the caller's context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Checks run in order: the feature flag (throws), an existing live session, scan permission,
     * the Bluetooth adapter, then location services. A failed check either emits a code or throws,
     * and a scan starts only when every check passes.
     */
    public synchronized void startScan() {
        ensureEnabled();
        if (hasLiveSession()) {
            // A live session is left untouched. Only a code is emitted, with the state unchanged.
            emit("SESSION_ALREADY_CONNECTED");
            return;
        }
        if (!PermissionPolicy.missing(context, PermissionPolicy.Action.SCAN).isEmpty()) {
            transition(ConnectionStateMachine.State.PERMISSION_DENIED, "SCAN_PERMISSION_REQUIRED");
            return;
        }
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            transition(ConnectionStateMachine.State.BLUETOOTH_OFF, "BLUETOOTH_OFF");
            return;
        }
        // Unlike the other checks, this one clears the scan and resets state, then throws instead
        // of emitting, so the caller must handle LOCATION_SERVICES_OFF.
        if (!PermissionPolicy.locationServicesReadyForScan(context)) {
            stopScanInternal();
            clearScanCandidates();
            state.reset();
            throw new IllegalStateException("LOCATION_SERVICES_OFF");
        }
        stopScanInternal();
        // A restart while already SCANNING steps back to IDLE first, so the transition below
        // starts from IDLE.
        if (state.current() == ConnectionStateMachine.State.SCANNING) {
            state.transition(ConnectionStateMachine.State.IDLE);
        }
        clearScanCandidates();
        connectedCandidateModel = null;
        state.transition(ConnectionStateMachine.State.SCANNING);
        // A null code reports a plain state change.
        emit(null);
        BluetoothLeScanner sessionScanner = adapter.getBluetoothLeScanner();
        if (sessionScanner == null) {
            transition(ConnectionStateMachine.State.PROTOCOL_ERROR, "BLE_SCANNER_UNAVAILABLE");
            return;
        }
        // The callback compares this captured generation, and its own identity, with the engine's
        // current values on every call.
        long generation = ++scanGeneration;
        ScanCallback sessionCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Scan callbacks take the engine monitor, so they never interleave with startScan,
                // connect or teardown.
                synchronized (SmartRingBleEngine.this) {
                    if (!isCurrentScanSession(generation, this)) {
                        return;
                    }
                    // Prefers the name in the advertisement and falls back to the device's cached
                    // name. The value can still be null, and a null name is then checked against
                    // the candidate list like any other.
                    String scannedName = result.getScanRecord() == null
                            ? null
                            : result.getScanRecord().getDeviceName();
                    String displayName = scannedName == null
                            ? result.getDevice().getName()
                            : scannedName;
                    if (!RingContract.CANDIDATE_NAMES.contains(displayName)) {
                        return;
                    }
                    // Results arriving after connect or cancel has changed the state are dropped,
                    // even if the scan session is still current.
                    if (state.current() != ConnectionStateMachine.State.SCANNING
                            && state.current() != ConnectionStateMachine.State.CANDIDATE) {
                        return;
                    }
                    F01ScanCandidateRegistry.Candidate candidate =
                            candidateRegistry.observe(
                                    result.getDevice().getAddress(),
                                    displayName,
                                    result.getRssi()
                            );
                    // The registry may decline an observation. In that case nothing is stored and
                    // nothing is reported.
                    if (candidate == null) {
                        return;
                    }
                    scanResultsByRef.put(candidate.candidateRef, result);
                    // Only the first accepted candidate moves the state to CANDIDATE and emits.
                    // Later candidates only reach onCandidate. The emit comes after onCandidate,
                    // so the listener already holds the candidate when the state change arrives.
                    boolean changeState =
                            state.current() == ConnectionStateMachine.State.SCANNING;
                    if (changeState) {
                        state.transition(ConnectionStateMachine.State.CANDIDATE);
                    }
                    listener.onCandidate(
                            candidate.candidateRef,
                            candidate.model,
                            candidate.rssi,
                            candidate.macAddress
                    );
                    if (changeState) {
                        emit(null);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                synchronized (SmartRingBleEngine.this) {
                    if (!isCurrentScanSession(generation, this)) {
                        return;
                    }
                    // The session is stopped before candidates are cleared, so a result that is
                    // still queued cannot re-add a candidate after the clear.
                    stopScanSession(generation, sessionScanner, this, null);
                    clearScanCandidates();
                    transition(
                            ConnectionStateMachine.State.PROTOCOL_ERROR,
                            "SCAN_FAILED_" + errorCode
                    );
                }
            }
        };
        // Fields are set before starting. Any callback, which waits for this monitor, then finds
        // its own session current.
        scanner = sessionScanner;
        scanCallback = sessionCallback;
        scanTimeout = null;
        try {
            sessionScanner.startScan(sessionCallback);
        } catch (RuntimeException error) {
            stopScanSession(generation, sessionScanner, sessionCallback, null);
            clearScanCandidates();
            transition(ConnectionStateMachine.State.PROTOCOL_ERROR, "SCAN_START_FAILED");
        }
    }

    /**
     * Stops any scan and drops all candidates, so earlier refs can no longer be connected.
     * SCAN_CANCELLED is emitted even when no scan was running.
     */
    public synchronized void cancelScan() {
        stopScanInternal();
        clearScanCandidates();
        if (state.current() == ConnectionStateMachine.State.SCANNING
                || state.current() == ConnectionStateMachine.State.CANDIDATE) {
            state.transition(ConnectionStateMachine.State.IDLE);
        }
        emit("SCAN_CANCELLED");
    }

    /**
     * Connects to a candidate from the current scan. The ref must still be in both the registry
     * and scanResultsByRef; after a cancel or a new scan it is gone, and CANDIDATE_EXPIRED is
     * thrown.
     */
    public synchronized void connect(String candidateRef) {
        ensureEnabled();
        if (!PermissionPolicy.missing(context, PermissionPolicy.Action.CONNECT).isEmpty()) {
            transition(ConnectionStateMachine.State.PERMISSION_DENIED, "CONNECT_PERMISSION_REQUIRED");
            return;
        }
        F01ScanCandidateRegistry.Candidate candidate =
                candidateRegistry.find(candidateRef);
        ScanResult result = scanResultsByRef.get(candidateRef);
        if (candidate == null || result == null) {
            throw new IllegalArgumentException("CANDIDATE_EXPIRED");
        }
        stopScanInternal();
        // The model is kept before candidates are cleared, because the identity capture in
        // onDescriptorWrite needs it after the registry is empty.
        connectedCandidateModel = candidate.model;
        clearScanCandidates();
        state.transition(ConnectionStateMachine.State.CONNECTING);
        // A new generation makes any timeout or retry runnable from a previous connection do
        // nothing.
        connectionGeneration++;
        connectedDevice = result.getDevice();
        // Each connect starts with a fresh retry budget and without identity, so the retry policy
        // treats it as an initial connection.
        completedInitialConnectionRetries = 0;
        identityReached = false;
        emit(null);
        diagnostic("CONNECT", null, 0, null, "STARTED");
        // connectGatt can throw or return null. Both end in failAndClear with no GATT to close.
        try {
            gatt = connectGattCompat(connectedDevice);
        } catch (RuntimeException error) {
            gatt = null;
        }
        if (gatt == null) {
            diagnostic("CONNECT", null, 0, "CONNECT_GATT_START_FAILED", "FAILED");
            failAndClear(
                    null,
                    ConnectionStateMachine.State.PROTOCOL_ERROR,
                    "CONNECT_GATT_START_FAILED"
            );
            return;
        }
        // Guards the wait for onConnectionStateChange. If the callback never comes, the timeout
        // retries or fails with CONNECT_CALLBACK_TIMEOUT.
        scheduleTransportStageTimeout(
                gatt,
                ConnectionStateMachine.State.CONNECTING,
                BleTransportRecoveryPolicy.CONNECT_CALLBACK_TIMEOUT_MS,
                "CONNECT_CALLBACK_TIMEOUT"
        );
    }

    /**
     * The policy picks by SDK level between the older three-argument connectGatt and the form that
     * forces LE transport. Both use autoConnect false and the shared GATT callback.
     */
    @SuppressWarnings("deprecation")
    private BluetoothGatt connectGattCompat(BluetoothDevice device) {
        if (BleTransportRecoveryPolicy.usesLegacyConnectGatt(Build.VERSION.SDK_INT)) {
            return device.connectGatt(context, false, callback);
        }
        return device.connectGatt(
                context,
                false,
                callback,
                BluetoothDevice.TRANSPORT_LE
        );
    }

    /**
     * Keeps at most one stage timeout, because scheduling replaces the previous one. When the
     * runnable runs, it does nothing if the generation moved on, the GATT was replaced, or the
     * state left expectedState, for example once discovery finished and SUBSCRIBING began.
     * Otherwise it tries a retry before failing with the given code.
     */
    private synchronized void scheduleTransportStageTimeout(
            BluetoothGatt timeoutGatt,
            ConnectionStateMachine.State expectedState,
            long timeoutMillis,
            String code
    ) {
        cancelTransportStageTimeout();
        long generation = connectionGeneration;
        transportStageTimeout = () -> {
            synchronized (SmartRingBleEngine.this) {
                if (generation != connectionGeneration
                        || !isCurrentGatt(timeoutGatt)
                        || state.current() != expectedState) {
                    return;
                }
                // The field is cleared first, so a later cancelTransportStageTimeout does not
                // remove a runnable that is already running.
                transportStageTimeout = null;
                // Status 8: the stage callback never arrived, treated as a connection timeout.
                if (retryInitialConnection(timeoutGatt, 8)) {
                    return;
                }
                failAndClear(
                        timeoutGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        code
                );
            }
        };
        mainHandler.postDelayed(transportStageTimeout, timeoutMillis);
    }

    private synchronized void cancelTransportStageTimeout() {
        if (transportStageTimeout != null) {
            mainHandler.removeCallbacks(transportStageTimeout);
            transportStageTimeout = null;
        }
    }

    /**
     * The pending write fails first, so its callback sees the code, or MEASUREMENT_CANCELLED when
     * the code is null, before the GATT closes. The listener then gets the reset state with the
     * code, or CLEARED when it is null.
     */
    public synchronized void disconnectAndClear(String code) {
        failPendingMeasurementWrite(code == null ? "MEASUREMENT_CANCELLED" : code);
        clearSession(gatt);
        state.reset();
        listener.onState(state.current(), code == null ? "CLEARED" : code);
    }

    /**
     * Starts a realtime measurement. Only allowlisted commands are accepted, and only in
     * HISTORY_SYNC or READY. The frame is queued, and the callback reports when the write counts
     * as done. For example, a sessionId of -5 is logged as attempt 0.
     */
    public synchronized void startRealtimeMeasurement(
            String command,
            long sessionId,
            MeasurementWriteCallback callback
    ) {
        ensureEnabled();
        if (!RingContract.REALTIME_START_COMMANDS.contains(command)) {
            throw new SecurityException("REALTIME_COMMAND_NOT_ALLOWED");
        }
        EnumSet<ConnectionStateMachine.State> allowed = EnumSet.of(
                ConnectionStateMachine.State.HISTORY_SYNC,
                ConnectionStateMachine.State.READY
        );
        if (!allowed.contains(state.current())) {
            throw new IllegalStateException("RING_NOT_READY");
        }
        // The frame is built before any state changes, so a failure while building it leaves the
        // diagnostic id and the queue untouched.
        byte[] frameBytes = RingContract.requestFrame(command);
        activeDiagnosticAttemptId = Math.max(0L, sessionId);
        diagnostic(sessionId, "MEASUREMENT_START", "DC02", command, 0, null, "QUEUED");
        enqueueCommandWrite(
                command,
                frameBytes,
                allowed,
                sessionId,
                "MEASUREMENT_WRITE_FAILED",
                new CommandWriteCallback() {
                    @Override
                    public void onStarted() {
                        callback.onStarted();
                    }

                    @Override
                    public void onFailure(String code) {
                        callback.onFailure(code);
                    }
                }
        );
    }

    /**
     * Runs on the main looper after the queue admits the write. It re-validates the GATT, the
     * state and the characteristic captured at enqueue time, because the connection may have been
     * replaced or moved on while the write waited.
     */
    private void attemptCommandWrite(
            BluetoothGatt writeGatt,
            BluetoothGattCharacteristic characteristic,
            String command,
            byte[] frameBytes,
            Set<ConnectionStateMachine.State> allowedStates,
            long sessionId,
            String failureCode,
            CommandWriteCallback callback,
            int attempt
    ) {
        synchronized (SmartRingBleEngine.this) {
            // A write queued for an old connection fails with COMMAND_CONNECTION_LOST. A wrong
            // state on the live connection fails only this write.
            if (!isCurrentGatt(writeGatt)
                    || !allowedStates.contains(state.current())
                    || characteristic != commandCharacteristic) {
                callback.onFailure("COMMAND_CONNECTION_LOST");
                diagnostic(sessionId, "DC02_WRITE", "DC02", command, 0, "COMMAND_CONNECTION_LOST", "FAILED");
                // If the connection this write belonged to is gone, everything still queued behind
                // it is dropped too. On the live connection only this write's slot is released.
                if (isCurrentGatt(writeGatt) && characteristic == commandCharacteristic) {
                    gattQueue.callbackComplete();
                } else {
                    gattQueue.clear();
                }
                return;
            }
            // The write type comes from the characteristic's properties and the manufacturer. A
            // negative value means no usable write type, which fails the whole session.
            int capabilities = characteristic.getProperties();
            int writeType = GattCapabilityPolicy.commandWriteType(
                    capabilities,
                    Build.MANUFACTURER
            );
            boolean honorHuaweiOverride =
                    GattCapabilityPolicy.usesHonorHuaweiNoResponseOverride(
                            capabilities,
                            Build.MANUFACTURER
                    );
            if (writeType < 0) {
                callback.onFailure("DC02_WRITE_UNAVAILABLE");
                diagnostic(sessionId, "DC02_WRITE", "DC02", command, 0, "DC02_WRITE_UNAVAILABLE", "FAILED");
                failAndClear(
                        writeGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "DC02_WRITE_UNAVAILABLE"
                );
                return;
            }
            boolean started = GattCharacteristicWriteCompat.start(
                    writeGatt,
                    characteristic,
                    frameBytes,
                    writeType
            );
            // Every start result is recorded, including failed starts that may be retried below.
            // The ledger's busy-recovery flag feeds shouldRetryCommandWrite.
            commandWriteCallbackLedger.recordStartResult(started);
            if (started) {
                if (honorHuaweiOverride) {
                    diagnostic(
                            sessionId,
                            "DC02_WRITE_MODE",
                            "DC02",
                            command,
                            0,
                            null,
                            "HONOR_HUAWEI_NO_RESPONSE_OVERRIDE"
                    );
                }
                // For write types that produce a callback, the queue slot stays held and the
                // pending* fields are set. Completion then comes from onCharacteristicWrite, a
                // matching protocol reply or the scheduled resolution.
                boolean requiresCallback =
                        GattCapabilityPolicy.writeTypeNeedsCallback(writeType);
                diagnostic(
                        sessionId,
                        "DC02_WRITE",
                        "DC02",
                        command,
                        0,
                        null,
                        requiresCallback ? "CALLBACK_PENDING" : "SUCCEEDED"
                );
                commandWriteCallbackPending = requiresCallback;
                if (requiresCallback) {
                    pendingCommandWriteCallback = callback;
                    pendingCommand = command;
                    pendingCommandFailureCode = failureCode;
                    // Sequences start at 1, so 0 is reserved for "no write pending".
                    // onCharacteristicWrite passes 0 to the ledger when nothing is outstanding.
                    pendingCommandWriteSequence = ++commandWriteSequence;
                    commandWriteCallbackLedger.recordStarted(pendingCommandWriteSequence);
                    scheduleCommandWriteCallbackResolution(
                            writeGatt,
                            capabilities,
                            pendingCommandWriteSequence
                    );
                } else {
                    // No callback will arrive for this write type. It counts as started now, and
                    // the queue slot is released right away.
                    callback.onStarted();
                    gattQueue.callbackComplete();
                }
                return;
            }
            // When the policy allows another try, the write is re-posted after 100 ms with attempt
            // + 1. The queue slot stays held, so later writes cannot overtake it.
            if (GattCapabilityPolicy.shouldRetryCommandWrite(
                    false,
                    attempt,
                    commandWriteCallbackLedger.isBusyRecoveryActive(),
                    Build.MANUFACTURER
            )) {
                mainHandler.postDelayed(() -> attemptCommandWrite(
                        writeGatt,
                        characteristic,
                        command,
                        frameBytes,
                        allowedStates,
                        sessionId,
                        failureCode,
                        callback,
                        attempt + 1
                ), 100L);
                return;
            }
            // onFailure is called here directly. pendingCommandWriteCallback was never set on this
            // path, so failPendingMeasurementWrite inside failAndClear does not call it a second
            // time.
            callback.onFailure(failureCode);
            diagnostic(sessionId, "DC02_WRITE", "DC02", command, 0, failureCode, "FAILED");
            failAndClear(writeGatt, ConnectionStateMachine.State.PROTOCOL_ERROR, failureCode);
        }
    }

    /**
     * Replaces any earlier resolution runnable. With the missing-callback fallback allowed, it
     * runs after HONOR_WRITE_CALLBACK_GRACE_MS (750 ms) and resolves as success; otherwise after
     * WRITE_CALLBACK_TIMEOUT_MS (5000 ms) and resolves as failure.
     */
    private synchronized void scheduleCommandWriteCallbackResolution(
            BluetoothGatt callbackGatt,
            int capabilities,
            long sequence
    ) {
        cancelCommandWriteCallbackResolution();
        boolean honorHuawei =
                GattCapabilityPolicy.allowsMissingCallbackSuccessFallback(
                        capabilities,
                        Build.MANUFACTURER
                );
        commandWriteCallbackResolution = () -> resolveMissingCommandWriteCallback(
                callbackGatt,
                sequence,
                honorHuawei
        );
        mainHandler.postDelayed(
                commandWriteCallbackResolution,
                honorHuawei
                        ? HONOR_WRITE_CALLBACK_GRACE_MS
                        : WRITE_CALLBACK_TIMEOUT_MS
        );
    }

    /**
     * The pending state is read and cleared under the monitor, and the callbacks are invoked after
     * it is released. The sequence guard makes a late run do nothing. For example, if write 3 was
     * already settled by its callback, pendingCommandWriteSequence is 0 and the run for 3 returns.
     */
    private void resolveMissingCommandWriteCallback(
            BluetoothGatt callbackGatt,
            long sequence,
            boolean compatibilityFallback
    ) {
        CommandWriteCallback callback;
        String command;
        synchronized (SmartRingBleEngine.this) {
            if (!isCurrentGatt(callbackGatt)
                    || !commandWriteCallbackPending
                    || pendingCommandWriteSequence != sequence) {
                return;
            }
            commandWriteCallbackResolution = null;
            // A protocol-ack completion that is already scheduled is cancelled, so the same write
            // cannot be settled twice.
            cancelProtocolAckWriteCompletion();
            commandWriteCallbackLedger.settleWithoutCallback(
                    sequence,
                    compatibilityFallback
            );
            commandWriteCallbackPending = false;
            callback = pendingCommandWriteCallback;
            pendingCommandWriteCallback = null;
            command = pendingCommand;
            pendingCommand = null;
            pendingCommandFailureCode = null;
            pendingCommandWriteSequence = 0L;
        }
        // Under the fallback, the missing callback is treated as success: the queue slot is
        // released and onStarted fires.
        if (compatibilityFallback) {
            diagnostic(
                    activeDiagnosticAttemptId,
                    "DC02_WRITE_CALLBACK",
                    "DC02",
                    command,
                    0,
                    "HONOR_HUAWEI_CALLBACK_MISSING",
                    "CONTROLLED_FALLBACK"
            );
            gattQueue.callbackComplete();
            if (callback != null) {
                callback.onStarted();
            }
            return;
        }
        diagnostic(
                activeDiagnosticAttemptId,
                "DC02_WRITE_CALLBACK",
                "DC02",
                command,
                0,
                "DC02_WRITE_CALLBACK_TIMEOUT",
                "FAILED"
        );
        // Without the fallback, the write's owner gets DC02_WRITE_CALLBACK_TIMEOUT and the whole
        // session is torn down.
        if (callback != null) {
            callback.onFailure("DC02_WRITE_CALLBACK_TIMEOUT");
        }
        failAndClear(
                callbackGatt,
                ConnectionStateMachine.State.PROTOCOL_ERROR,
                "DC02_WRITE_CALLBACK_TIMEOUT"
        );
    }

    private synchronized void cancelCommandWriteCallbackResolution() {
        if (commandWriteCallbackResolution != null) {
            mainHandler.removeCallbacks(commandWriteCallbackResolution);
            commandWriteCallbackResolution = null;
        }
    }

    /**
     * Single-state convenience form that wraps the state in an EnumSet.
     */
    private synchronized void enqueueCommandWrite(
            String command,
            byte[] frameBytes,
            ConnectionStateMachine.State requiredState,
            long sessionId,
            String failureCode,
            CommandWriteCallback callback
    ) {
        enqueueCommandWrite(
                command,
                frameBytes,
                EnumSet.of(requiredState),
                sessionId,
                failureCode,
                callback
        );
    }

    /**
     * Captures the GATT and command characteristic at enqueue time and throws if either is
     * missing. The queued operation only posts attemptCommandWrite to the main looper and returns
     * true, so the real write starts later, after the queue admits it.
     */
    private synchronized void enqueueCommandWrite(
            String command,
            byte[] frameBytes,
            Set<ConnectionStateMachine.State> allowedStates,
            long sessionId,
            String failureCode,
            CommandWriteCallback callback
    ) {
        BluetoothGatt writeGatt = gatt;
        BluetoothGattCharacteristic characteristic = commandCharacteristic;
        if (writeGatt == null || characteristic == null) {
            throw new IllegalStateException("DC02_WRITE_UNAVAILABLE");
        }
        gattQueue.enqueue(() -> {
            mainHandler.post(() -> attemptCommandWrite(
                    writeGatt,
                    characteristic,
                    command,
                    frameBytes,
                    allowedStates,
                    sessionId,
                    failureCode,
                    callback,
                    1
            ));
            return true;
        });
    }

    /**
     * Like enqueueCommandWrite, but it is allowed in TIME_SYNC or SETTINGS_SYNC, uses attempt id
     * 0, and takes a no-op callback. Failures still end the session through failAndClear inside
     * attemptCommandWrite.
     */
    private synchronized void enqueueInitializationWrite(
            String command,
            byte[] frameBytes,
            String failureCode
    ) {
        BluetoothGatt writeGatt = gatt;
        BluetoothGattCharacteristic characteristic = commandCharacteristic;
        if (writeGatt == null || characteristic == null) {
            throw new IllegalStateException("DC02_WRITE_UNAVAILABLE");
        }
        Set<ConnectionStateMachine.State> allowedStates = EnumSet.of(
                ConnectionStateMachine.State.TIME_SYNC,
                ConnectionStateMachine.State.SETTINGS_SYNC
        );
        gattQueue.enqueue(() -> {
            mainHandler.post(() -> attemptCommandWrite(
                    writeGatt,
                    characteristic,
                    command,
                    frameBytes,
                    allowedStates,
                    0L,
                    failureCode,
                    initializationWriteCallback(),
                    1
            ));
            return true;
        });
    }

    /**
     * confirmBinding refuses to proceed while a credential is still pending, so this must be
     * called first.
     */
    synchronized BindCredentialStore.Credential consumeBindCredential() {
        return bindCredentialStore.consume();
    }

    /**
     * Requires IDENTITY_READ and a consumed credential. It then moves to API_BIND_CONFIRMED and
     * starts initialization.
     */
    synchronized void confirmBinding() {
        if (state.current() != ConnectionStateMachine.State.IDENTITY_READ
                || bindCredentialStore.hasPending()) {
            throw new IllegalStateException("BIND_CREDENTIAL_NOT_CONSUMED");
        }
        state.transition(ConnectionStateMachine.State.API_BIND_CONFIRMED);
        emit("BIND_CONFIRMED");
        beginInitialization();
    }

    /**
     * Starts initialization. A new session is created and the state moves to TIME_SYNC; four
     * runnables are then posted with the contract's delays: the charging read, the time sync, the
     * settings read and an overall timeout. Each one re-checks isCurrentInitialization, so a
     * retry, teardown or finished initialization turns the rest into no-ops. Earlier runnables are
     * cancelled first, so the steps are never scheduled twice.
     */
    private synchronized void beginInitialization() {
        cancelInitializationSchedule();
        initializationSession = new RingInitializationContract.Session();
        state.transition(ConnectionStateMachine.State.TIME_SYNC);
        emit("TIME_SYNC_STARTED");
        BluetoothGatt expectedGatt = gatt;
        long expectedGeneration = connectionGeneration;
        initializationChargingRead = () -> {
            synchronized (SmartRingBleEngine.this) {
                if (!isCurrentInitialization(expectedGeneration, expectedGatt)) {
                    return;
                }
                enqueueInitializationWrite(
                        "0506",
                        F01BatteryCommandContract.request("0506"),
                        "CHARGING_READ_WRITE_FAILED"
                );
            }
        };
        initializationTimeSync = () -> {
            synchronized (SmartRingBleEngine.this) {
                if (!isCurrentInitialization(expectedGeneration, expectedGatt)) {
                    return;
                }
                // The time sync frame is built when the runnable runs, from a Calendar in a fixed
                // zone rather than the device's default zone.
                enqueueInitializationWrite(
                        "0503",
                        RingInitializationContract.timeSyncFrame(
                                Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
                        ),
                        "TIME_SYNC_WRITE_FAILED"
                );
            }
        };
        initializationSettingsRead = () -> {
            synchronized (SmartRingBleEngine.this) {
                if (!isCurrentInitialization(expectedGeneration, expectedGatt)) {
                    return;
                }
                // The settings read waits for handleInitializationFrame to confirm the time sync.
                // While the state is still TIME_SYNC, it re-posts itself at the poll interval.
                if (state.current() == ConnectionStateMachine.State.TIME_SYNC) {
                    mainHandler.postDelayed(
                            initializationSettingsRead,
                            RingInitializationContract.settingsConfirmationPollMs()
                    );
                    return;
                }
                // Sent through enqueueCommandWrite with SETTINGS_SYNC as the only allowed state.
                // When the write counts as started, automaticHistoryStartCallback moves the
                // session into history sync.
                enqueueCommandWrite(
                        "0502",
                        RingInitializationContract.settingsRequestFrame(),
                        ConnectionStateMachine.State.SETTINGS_SYNC,
                        0L,
                        "SETTINGS_SYNC_WRITE_FAILED",
                        automaticHistoryStartCallback()
                );
            }
        };
        // Fires only while initialization is still in TIME_SYNC or SETTINGS_SYNC. Entering
        // HISTORY_SYNC cancels it through cancelInitializationSchedule.
        initializationTimeout = () -> {
            synchronized (SmartRingBleEngine.this) {
                if (!isCurrentInitialization(expectedGeneration, expectedGatt)) {
                    return;
                }
                failAndClear(
                        expectedGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "INITIALIZATION_TIMEOUT"
                );
            }
        };
        mainHandler.postDelayed(
                initializationChargingRead,
                RingInitializationContract.chargingReadDelayMs()
        );
        mainHandler.postDelayed(
                initializationTimeSync,
                RingInitializationContract.timeSyncDelayMs()
        );
        mainHandler.postDelayed(
                initializationSettingsRead,
                RingInitializationContract.settingsReadDelayMs()
        );
        mainHandler.postDelayed(
                initializationTimeout,
                RingInitializationContract.initializationTimeoutMs()
        );
    }

    /**
     * True only for the generation and GATT the schedule was created for, with a live session and
     * a state of TIME_SYNC or SETTINGS_SYNC.
     */
    private synchronized boolean isCurrentInitialization(long generation, BluetoothGatt expectedGatt) {
        if (generation != connectionGeneration || !isCurrentGatt(expectedGatt) || initializationSession == null) {
            return false;
        }
        ConnectionStateMachine.State current = state.current();
        return current == ConnectionStateMachine.State.TIME_SYNC
                || current == ConnectionStateMachine.State.SETTINGS_SYNC;
    }

    /**
     * Removes all four initialization runnables and clears their fields, so the same runnables are
     * not reposted later.
     */
    private synchronized void cancelInitializationSchedule() {
        if (initializationChargingRead != null) {
            mainHandler.removeCallbacks(initializationChargingRead);
        }
        if (initializationTimeSync != null) {
            mainHandler.removeCallbacks(initializationTimeSync);
        }
        if (initializationSettingsRead != null) {
            mainHandler.removeCallbacks(initializationSettingsRead);
        }
        if (initializationTimeout != null) {
            mainHandler.removeCallbacks(initializationTimeout);
        }
        initializationChargingRead = null;
        initializationTimeSync = null;
        initializationSettingsRead = null;
        initializationTimeout = null;
    }

    /**
     * No-op outcome for internal writes. A write failure still ends the session through
     * failAndClear in the write paths.
     */
    private CommandWriteCallback initializationWriteCallback() {
        return new CommandWriteCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFailure(String code) {
            }
        };
    }

    /**
     * When the 0502 write counts as started, the session must agree to begin automatic history. If
     * it does not, the session fails with HISTORY_SYNC_START_INVALID. If it does, the state moves
     * to HISTORY_SYNC and the remaining initialization runnables, including the timeout, are
     * cancelled.
     */
    private CommandWriteCallback automaticHistoryStartCallback() {
        return new CommandWriteCallback() {
            @Override
            public void onStarted() {
                synchronized (SmartRingBleEngine.this) {
                    if (initializationSession == null
                            || !initializationSession.beginAutomaticHistoryAfter0502()) {
                        failAndClear(
                                gatt,
                                ConnectionStateMachine.State.PROTOCOL_ERROR,
                                "HISTORY_SYNC_START_INVALID"
                        );
                        return;
                    }
                    state.transition(ConnectionStateMachine.State.HISTORY_SYNC);
                    cancelInitializationSchedule();
                    emit("HISTORY_SYNC_STARTED");
                }
            }

            @Override
            public void onFailure(String code) {
            }
        };
    }

    /**
     * Queues a flow ack for a history record. It is allowed in HISTORY_SYNC or READY, and that
     * same set is checked again when the write runs.
     */
    synchronized void acknowledgeHistoryRecord(String command, MeasurementWriteCallback callback) {
        EnumSet<ConnectionStateMachine.State> allowed = EnumSet.of(
                ConnectionStateMachine.State.HISTORY_SYNC,
                ConnectionStateMachine.State.READY
        );
        if (!allowed.contains(state.current())) {
            throw new IllegalStateException("HISTORY_SYNC_NOT_ACTIVE");
        }
        enqueueCommandWrite(
                command,
                HistoryAckContract.flowAck(command),
                allowed,
                0L,
                "HISTORY_FLOW_ACK_WRITE_FAILED",
                bridgeWriteCallback(callback)
        );
    }

    /**
     * The completion ack is accepted only in HISTORY_SYNC, both now and when the queued write
     * runs.
     */
    synchronized void acknowledgeHistoryCompletion(String command, MeasurementWriteCallback callback) {
        if (state.current() != ConnectionStateMachine.State.HISTORY_SYNC) {
            throw new IllegalStateException("HISTORY_SYNC_NOT_ACTIVE");
        }
        enqueueCommandWrite(
                command,
                HistoryAckContract.completionAck(command),
                ConnectionStateMachine.State.HISTORY_SYNC,
                0L,
                "HISTORY_DELETE_ACK_WRITE_FAILED",
                bridgeWriteCallback(callback)
        );
    }

    /**
     * Fire-and-forget ack for a realtime report. It is tagged with the current measurement attempt
     * id, and a failed write still tears the session down.
     */
    synchronized void acknowledgeRealtimeReport(String command) {
        EnumSet<ConnectionStateMachine.State> allowed = EnumSet.of(
                ConnectionStateMachine.State.HISTORY_SYNC,
                ConnectionStateMachine.State.READY
        );
        if (!allowed.contains(state.current())) {
            throw new IllegalStateException("REALTIME_REPORT_ACK_NOT_READY");
        }
        enqueueCommandWrite(
                command,
                RealtimeReportAckContract.frame(command),
                allowed,
                activeDiagnosticAttemptId,
                "REALTIME_REPORT_ACK_WRITE_FAILED",
                new CommandWriteCallback() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onFailure(String code) {
                    }
                }
        );
    }

    /**
     * Each local-diagnostic entry point calls requireLocalDiagnosticReady first. That method
     * throws before anything is queued.
     */
    public synchronized void requestLocalDiagnosticRead(
            String command,
            MeasurementWriteCallback callback
    ) {
        requireLocalDiagnosticReady();
        enqueueCommandWrite(
                command,
                F01LocalDiagnosticReadContract.request(command),
                ConnectionStateMachine.State.READY,
                0L,
                "LOCAL_DIAGNOSTIC_READ_FAILED",
                bridgeWriteCallback(callback)
        );
    }

    public synchronized void acknowledgeLocalDiagnosticHistoryRecord(
            String command,
            MeasurementWriteCallback callback
    ) {
        requireLocalDiagnosticReady();
        enqueueCommandWrite(
                command,
                F01LocalDiagnosticReadContract.historyFlowAck(command),
                ConnectionStateMachine.State.READY,
                0L,
                "LOCAL_HISTORY_FLOW_ACK_FAILED",
                bridgeWriteCallback(callback)
        );
    }

    public synchronized void preserveLocalDiagnosticHistoryCompletion(
            String command,
            MeasurementWriteCallback callback
    ) {
        requireLocalDiagnosticReady();
        enqueueCommandWrite(
                command,
                F01LocalDiagnosticReadContract.preserveHistoryCompletion(command),
                ConnectionStateMachine.State.READY,
                0L,
                "LOCAL_HISTORY_PRESERVE_ACK_FAILED",
                bridgeWriteCallback(callback)
        );
    }

    /**
     * Throws SecurityException on every call, so none of its callers reaches enqueueCommandWrite.
     */
    private void requireLocalDiagnosticReady() {
        throw new SecurityException("LOCAL_DIAGNOSTIC_READ_DISABLED");
    }

    /**
     * Queues a sleep recovery request. It is accepted only in HISTORY_SYNC, both now and when the
     * write runs.
     */
    synchronized void requestSleepRecovery(String command, MeasurementWriteCallback callback) {
        if (state.current() != ConnectionStateMachine.State.HISTORY_SYNC) {
            throw new IllegalStateException("HISTORY_SYNC_NOT_ACTIVE");
        }
        enqueueCommandWrite(
                command,
                SleepRecoveryContract.request(command),
                ConnectionStateMachine.State.HISTORY_SYNC,
                0L,
                "SLEEP_RECOVERY_WRITE_FAILED",
                bridgeWriteCallback(callback)
        );
    }

    /**
     * The session must confirm that history was persisted; otherwise this throws and the state
     * stays unchanged. On success the state becomes READY and a battery snapshot is queued.
     */
    synchronized void confirmHistorySyncComplete() {
        RingInitializationContract.Session session = initializationSession;
        if (session == null || !session.finishHistoryAfterPersistence()) {
            throw new IllegalStateException("HISTORY_PERSISTENCE_NOT_CONFIRMED");
        }
        state.transition(ConnectionStateMachine.State.READY);
        emit("HISTORY_SYNC_CONFIRMED");
        requestBatterySnapshot();
    }

    /**
     * Adapts a public callback to the internal interface by forwarding both methods unchanged.
     */
    private CommandWriteCallback bridgeWriteCallback(MeasurementWriteCallback callback) {
        return new CommandWriteCallback() {
            @Override
            public void onStarted() {
                callback.onStarted();
            }

            @Override
            public void onFailure(String code) {
                callback.onFailure(code);
            }
        };
    }

    /**
     * Queues 0501 and then 0506 for READY only. The serial queue sends them in that order, one
     * after the other.
     */
    private synchronized void requestBatterySnapshot() {
        enqueueCommandWrite(
                "0501",
                F01BatteryCommandContract.request("0501"),
                ConnectionStateMachine.State.READY,
                0L,
                "BATTERY_READ_WRITE_FAILED",
                initializationWriteCallback()
        );
        enqueueCommandWrite(
                "0506",
                F01BatteryCommandContract.request("0506"),
                ConnectionStateMachine.State.READY,
                0L,
                "CHARGING_READ_WRITE_FAILED",
                initializationWriteCallback()
        );
    }

    /**
     * Throws SecurityException on every call.
     */
    synchronized void confirmTemporarySession() {
        throw new SecurityException("BLE_ONLY_TEMP_SESSION_DISABLED");
    }

    /**
     * Decodes one notification. An empty or null payload ends the session. Console frames are
     * stripped, the rest is decoded by the channel's own decoder, and each frame is checked as a
     * possible protocol ack, then offered to initialization, then forwarded to the listener.
     */
    private void handleNotification(
            BluetoothGatt notificationGatt,
            BluetoothGattCharacteristic changedCharacteristic,
            byte[] rawValue
    ) {
        if (rawValue == null || rawValue.length == 0) {
            failAndClear(
                    notificationGatt,
                    ConnectionStateMachine.State.PROTOCOL_ERROR,
                    "EMPTY_NOTIFICATION"
            );
            return;
        }
        // Decoding works on a private copy of the bytes.
        byte[] value = Arrays.copyOf(rawValue, rawValue.length);
        UUID channelUuid = changedCharacteristic == null
                ? null
                : changedCharacteristic.getUuid();
        // Any UUID other than DC02, including null, is labelled DC01 in diagnostics. The channel
        // check below still rejects UUIDs that are neither channel.
        String channel = RingContract.WRITE_DC02.equals(channelUuid) ? "DC02" : "DC01";
        diagnostic(
                activeDiagnosticAttemptId,
                channel + "_NOTIFICATION",
                channel,
                null,
                value.length,
                null,
                "RECEIVED"
        );
        byte[] appProtocolValue =
                vendorDebugPolicy.removeConsoleFrames(channelUuid, value);
        // A notification made up only of console output is logged and ignored, without failing the
        // session.
        if (appProtocolValue.length == 0) {
            diagnostic(
                    activeDiagnosticAttemptId,
                    "VENDOR_DEBUG_NOTIFICATION",
                    channel,
                    null,
                    value.length,
                    null,
                    "IGNORED"
            );
            return;
        }
        try {
            if (RingContract.NOTIFY_DC01.equals(channelUuid)
                    || RingContract.WRITE_DC02.equals(channelUuid)) {
                RingFrameStreamDecoder decoder =
                        RingContract.WRITE_DC02.equals(channelUuid)
                                ? dc02Decoder
                                : dc01Decoder;
                // One notification can yield zero, one or several frames, and each is handled in
                // arrival order.
                for (RingFrame frame : decoder.append(appProtocolValue)) {
                    diagnostic(
                            activeDiagnosticAttemptId,
                            "DECODER_FRAME",
                            channel,
                            frame.command,
                            frame.payload == null ? 0 : frame.payload.length(),
                            null,
                            "SUCCEEDED"
                    );
                    // Runs before initialization handling, so a reply to the pending write settles
                    // it even when the initialization session consumes the frame.
                    scheduleProtocolResponseWriteCompletion(frame);
                    if (!handleInitializationFrame(frame)) {
                        listener.onFrame(channelUuid, frame);
                    }
                }
                return;
            }
            // Notifications from any characteristic other than the two subscribed channels end the
            // session.
            failAndClear(
                    notificationGatt,
                    ConnectionStateMachine.State.PROTOCOL_ERROR,
                    "UNKNOWN_NOTIFICATION_CHARACTERISTIC"
            );
        } catch (ProtocolException error) {
            diagnostic(
                    activeDiagnosticAttemptId,
                    "DECODER_REJECTED",
                    channel,
                    null,
                    value.length,
                    error.code,
                    "FAILED"
            );
            // A decoder rejection ends the session with the decoder's own error code.
            failAndClear(
                    notificationGatt,
                    ConnectionStateMachine.State.PROTOCOL_ERROR,
                    error.code
            );
        }
    }

    /**
     * Handles a reply that matches the pending command. It cancels the missing-callback resolution
     * and schedules completion 250 ms later, which gives the real write callback a chance to
     * arrive first; onCharacteristicWrite cancels this runnable. A second matching reply while one
     * completion is scheduled is ignored.
     */
    private synchronized void scheduleProtocolResponseWriteCompletion(RingFrame frame) {
        if (!commandWriteCallbackPending
                || frame == null
                || !GattCapabilityPolicy.isMatchingProtocolAck(
                pendingCommand,
                frame.type,
                frame.command
        )) {
            return;
        }
        long sequence = pendingCommandWriteSequence;
        cancelCommandWriteCallbackResolution();
        if (protocolAckWriteCompletion != null) {
            return;
        }
        String acknowledgedCommand = frame.command;
        protocolAckWriteCompletion = () -> completeWriteFromProtocolResponse(
                sequence,
                acknowledgedCommand
        );
        mainHandler.postDelayed(
                protocolAckWriteCompletion,
                250L
        );
    }

    /**
     * Re-checks under the monitor. For example, if the write callback arrived within the 250 ms
     * window, commandWriteCallbackPending is already false and this returns. Otherwise it settles
     * the write in the ledger, releases the queue slot, and reports the write as started.
     */
    private void completeWriteFromProtocolResponse(long sequence, String command) {
        CommandWriteCallback callback;
        synchronized (SmartRingBleEngine.this) {
            if (!commandWriteCallbackPending
                    || pendingCommandWriteSequence != sequence
                    || pendingCommand == null
                    || !pendingCommand.equals(command)) {
                return;
            }
            protocolAckWriteCompletion = null;
            cancelCommandWriteCallbackResolution();
            commandWriteCallbackLedger.settleWithoutCallback(sequence, false);
            commandWriteCallbackPending = false;
            callback = pendingCommandWriteCallback;
            pendingCommandWriteCallback = null;
            pendingCommand = null;
            pendingCommandFailureCode = null;
            pendingCommandWriteSequence = 0L;
        }
        diagnostic(
                activeDiagnosticAttemptId,
                "DC02_WRITE_PROTOCOL_ACK",
                "DC02",
                command,
                0,
                null,
                "SUCCEEDED"
        );
        gattQueue.callbackComplete();
        if (callback != null) {
            callback.onStarted();
        }
    }

    private synchronized void cancelProtocolAckWriteCompletion() {
        if (protocolAckWriteCompletion != null) {
            mainHandler.removeCallbacks(protocolAckWriteCompletion);
            protocolAckWriteCompletion = null;
        }
    }

    /**
     * Returns true when the frame is consumed here and must not reach the listener. Without a
     * session, or for frames outside initialization, it returns false. Frames the session does not
     * currently expect are swallowed, and frames it rejects end the session.
     */
    private synchronized boolean handleInitializationFrame(RingFrame frame) {
        if (initializationSession == null) {
            return false;
        }
        RingFrame sessionFrame = frame;
        // A 0503 frame of type 01 with payload 1 is rebuilt as type 02, so the session handles
        // this echo as a reply to the time sync.
        if ("01".equals(frame.type)
                && "0503".equals(frame.command)
                && "1".equals(frame.payload)) {
            sessionFrame = new RingFrame("02", frame.command, frame.payload);
            emit("TIME_SYNC_ECHO_ACCEPTED");
        }
        if (!initializationSession.belongsToInitialization(sessionFrame)) {
            return false;
        }
        if (!initializationSession.expects(sessionFrame)) {
            return true;
        }
        if (!initializationSession.accept(sessionFrame)) {
            failAndClear(
                    gatt,
                    ConnectionStateMachine.State.PROTOCOL_ERROR,
                    "INITIALIZATION_RESPONSE_INVALID"
            );
            return true;
        }
        RingInitializationContract.Stage stage = initializationSession.stage();
        // When the session has moved past time sync while the state is still TIME_SYNC, the state
        // steps to SETTINGS_SYNC. A single reply that takes the session straight to HISTORY_SYNC
        // therefore still passes SETTINGS_SYNC, which the check below needs.
        if ((stage == RingInitializationContract.Stage.SETTINGS_SYNC
                || stage == RingInitializationContract.Stage.HISTORY_SYNC)
                && state.current() == ConnectionStateMachine.State.TIME_SYNC) {
            state.transition(ConnectionStateMachine.State.SETTINGS_SYNC);
            emit("TIME_SYNC_CONFIRMED");
        }
        if (stage == RingInitializationContract.Stage.HISTORY_SYNC) {
            if (state.current() != ConnectionStateMachine.State.SETTINGS_SYNC) {
                failAndClear(
                        gatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "INITIALIZATION_STATE_INVALID"
                );
                return true;
            }
            // Entering history sync cancels the remaining initialization runnables. The stored
            // settings reply is then forwarded through the plain onFrame; if it is missing, the
            // session fails.
            state.transition(ConnectionStateMachine.State.HISTORY_SYNC);
            cancelInitializationSchedule();
            emit("HISTORY_SYNC_STARTED");
            RingFrame settingsFrame = initializationSession.settingsFrame();
            if (settingsFrame == null) {
                failAndClear(
                        gatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "SETTINGS_SYNC_RESPONSE_MISSING"
                );
                return true;
            }
            listener.onFrame(settingsFrame);
        }
        return true;
    }

    /**
     * GATT callbacks first drop anything from a GATT that is no longer the engine's current one,
     * such as a handle closed during a retry. They take the monitor only for the parts that touch
     * shared state.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt cbGatt, int status, int newState) {
            if (!isCurrentGatt(cbGatt)) return;
            // Any non-success status, or a disconnect, cancels the stage timeout and may trigger a
            // retry. Otherwise the state becomes DISCONNECTED with a status code; for example,
            // status 133 gives GATT_DISCONNECTED_STATUS_133.
            if (status != BluetoothGatt.GATT_SUCCESS
                    || newState == BluetoothProfile.STATE_DISCONNECTED) {
                cancelTransportStageTimeout();
                if (retryInitialConnection(cbGatt, status)) {
                    return;
                }
                String code = status == BluetoothGatt.GATT_SUCCESS
                        ? "GATT_DISCONNECTED" : "GATT_DISCONNECTED_STATUS_" + status;
                failAndClear(cbGatt, ConnectionStateMachine.State.DISCONNECTED, code);
                return;
            }
            if (newState != BluetoothProfile.STATE_CONNECTED) return;
            synchronized (SmartRingBleEngine.this) {
                // A second CONNECTED report after the state has moved on is logged and ignored.
                if (state.current() != ConnectionStateMachine.State.CONNECTING) {
                    diagnostic("GATT_CONNECTION", null, 0, null, "DUPLICATE_CONNECTED_IGNORED");
                    return;
                }
                cancelTransportStageTimeout();
                diagnostic("GATT_CONNECTION", null, 0, null, "CONNECTED");
                state.transition(ConnectionStateMachine.State.DISCOVERING);
                emit(null);
                // Discovery goes through the queue and holds its slot until onServicesDiscovered
                // calls callbackComplete. It gets its own stage timeout.
                gattQueue.enqueue(() -> {
                    boolean started = cbGatt.discoverServices();
                    diagnostic(
                            "SERVICE_DISCOVERY",
                            null,
                            0,
                            started ? null : "SERVICE_DISCOVERY_START_FAILED",
                            started ? "STARTED" : "FAILED"
                    );
                    if (started) {
                        scheduleTransportStageTimeout(
                                cbGatt,
                                ConnectionStateMachine.State.DISCOVERING,
                                BleTransportRecoveryPolicy.SERVICE_DISCOVERY_TIMEOUT_MS,
                                "SERVICE_DISCOVERY_TIMEOUT"
                        );
                    } else {
                        failAndClear(
                                cbGatt,
                                ConnectionStateMachine.State.PROTOCOL_ERROR,
                                "SERVICE_DISCOVERY_START_FAILED"
                        );
                    }
                    return started;
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt cbGatt, int status) {
            if (!isCurrentGatt(cbGatt)) return;
            // The state check happens under the monitor, and the rest of the handler runs after
            // releasing it. A late discovery result outside DISCOVERING is logged and dropped.
            synchronized (SmartRingBleEngine.this) {
                if (state.current() != ConnectionStateMachine.State.DISCOVERING) {
                    diagnostic(
                            "SERVICE_DISCOVERY",
                            null,
                            0,
                            null,
                            "STALE_CALLBACK_IGNORED"
                    );
                    return;
                }
            }
            cancelTransportStageTimeout();
            // The discovery slot is released before the result is examined, so the subscriptions
            // queued below can run.
            gattQueue.callbackComplete();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (retryInitialConnection(cbGatt, status)) {
                    return;
                }
                failAndClear(
                        cbGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "SERVICE_DISCOVERY_FAILED_STATUS_" + status
                );
                return;
            }
            diagnostic("SERVICE_DISCOVERY", null, 0, null, "SUCCEEDED");
            BluetoothGattService service = cbGatt.getService(RingContract.SERVICE_DC00);
            BluetoothGattCharacteristic notify = service == null
                    ? null
                    : service.getCharacteristic(RingContract.NOTIFY_DC01);
            BluetoothGattCharacteristic write = service == null
                    ? null
                    : service.getCharacteristic(RingContract.WRITE_DC02);
            if (notify == null || write == null) {
                failAndClear(
                        cbGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "DC00_CHARACTERISTICS_MISSING"
                );
                return;
            }
            // DC01 must support reports, and DC02 must support both commands and reports. A
            // mismatch fails with a code that carries both property values in hex.
            if (!GattCapabilityPolicy.supportsReportChannel(notify.getProperties())
                    || !GattCapabilityPolicy.supportsCommandChannel(write.getProperties())
                    || !GattCapabilityPolicy.supportsReportChannel(write.getProperties())) {
                failAndClear(
                        cbGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        gattCapabilityFailure(notify.getProperties(), write.getProperties())
                );
                return;
            }
            synchronized (SmartRingBleEngine.this) {
                state.transition(ConnectionStateMachine.State.SUBSCRIBING);
                // The command characteristic is published here. From this point, writes can be
                // queued against this GATT.
                commandCharacteristic = write;
                emit(null);
            }
            // DC01 is subscribed first. The DC02 operation runs only after DC01's descriptor
            // callback releases the queue slot. Each operation records which channel it waits for
            // before writing the descriptor, and schedules its own subscription timeout.
            gattQueue.enqueue(() -> {
                        synchronized (SmartRingBleEngine.this) {
                            pendingSubscriptionChannel = notify.getUuid();
                        }
                        boolean started = subscribe(cbGatt, notify);
                        diagnostic(
                                "DC01_SUBSCRIBE",
                                null,
                                0,
                                started ? null : "SUBSCRIBE_START_FAILED",
                                started ? "STARTED" : "FAILED"
                        );
                        if (started) {
                            scheduleTransportStageTimeout(
                                    cbGatt,
                                    ConnectionStateMachine.State.SUBSCRIBING,
                                    BleTransportRecoveryPolicy.SUBSCRIPTION_TIMEOUT_MS,
                                    "DC01_SUBSCRIBE_TIMEOUT"
                            );
                        } else {
                            failAndClear(
                                    cbGatt,
                                    ConnectionStateMachine.State.PROTOCOL_ERROR,
                                    "SUBSCRIBE_START_FAILED"
                            );
                        }
                        return started;
                    });
            gattQueue.enqueue(() -> {
                        synchronized (SmartRingBleEngine.this) {
                            pendingSubscriptionChannel = write.getUuid();
                        }
                        boolean started = subscribe(cbGatt, write);
                        diagnostic(
                                "DC02_SUBSCRIBE",
                                null,
                                0,
                                started ? null : "SUBSCRIBE_START_FAILED",
                                started ? "STARTED" : "FAILED"
                        );
                        if (started) {
                            scheduleTransportStageTimeout(
                                    cbGatt,
                                    ConnectionStateMachine.State.SUBSCRIBING,
                                    BleTransportRecoveryPolicy.SUBSCRIPTION_TIMEOUT_MS,
                                    "DC02_SUBSCRIBE_TIMEOUT"
                            );
                        } else {
                            failAndClear(
                                    cbGatt,
                                    ConnectionStateMachine.State.PROTOCOL_ERROR,
                                    "SUBSCRIBE_START_FAILED"
                            );
                        }
                        return started;
                    });
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt cbGatt,
                BluetoothGattDescriptor descriptor,
                int status
        ) {
            // Matches the callback against pendingSubscriptionChannel. Callbacks for any other
            // characteristic are logged and ignored, so a late DC01 callback cannot complete the
            // DC02 stage.
            if (!isCurrentGatt(cbGatt)) return;
            UUID channelUuid = descriptor == null || descriptor.getCharacteristic() == null
                    ? null
                    : descriptor.getCharacteristic().getUuid();
            synchronized (SmartRingBleEngine.this) {
                if (channelUuid == null || !channelUuid.equals(pendingSubscriptionChannel)) {
                    diagnostic("GATT_SUBSCRIBE", null, 0, null, "STALE_DESCRIPTOR_CALLBACK_IGNORED");
                    return;
                }
                pendingSubscriptionChannel = null;
            }
            cancelTransportStageTimeout();
            String subscriptionStage =
                    RingContract.WRITE_DC02.equals(channelUuid)
                            ? "DC02_SUBSCRIBE"
                            : "DC01_SUBSCRIBE";
            // A failed subscription may trigger a retry while still inside the initial connection;
            // otherwise it ends the session.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                diagnostic(subscriptionStage, null, 0, "SUBSCRIBE_FAILED", "FAILED");
                if (retryInitialConnection(cbGatt, status)) {
                    return;
                }
                failAndClear(
                        cbGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "SUBSCRIBE_FAILED_STATUS_" + status
                );
                return;
            }
            if (!RingContract.NOTIFY_DC01.equals(channelUuid)
                    && !RingContract.WRITE_DC02.equals(channelUuid)) {
                failAndClear(
                        cbGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "UNKNOWN_SUBSCRIPTION_CHARACTERISTIC"
                );
                return;
            }
            diagnostic(subscriptionStage, null, 0, null, "SUCCEEDED");
            gattQueue.callbackComplete();
            // After DC01 only the queue slot is released. DC02 finishing means both channels are
            // subscribed, so identity is reached.
            if (RingContract.NOTIFY_DC01.equals(channelUuid)) return;
            synchronized (SmartRingBleEngine.this) {
                identityReached = true;
                state.transition(ConnectionStateMachine.State.IDENTITY_READ);
                emit(null);
                try {
                    // Captures the device address and the model chosen at connect. An
                    // IllegalArgumentException from the store moves the session to
                    // BLOCKED_IDENTITY_UNAVAILABLE, with the exception message as the code.
                    bindCredentialStore.capture(
                            cbGatt.getDevice().getAddress(),
                            connectedCandidateModel
                    );
                    emit("IDENTITY_CREDENTIAL_AVAILABLE");
                } catch (IllegalArgumentException error) {
                    failAndClear(
                            cbGatt,
                            ConnectionStateMachine.State.BLOCKED_IDENTITY_UNAVAILABLE,
                            error.getMessage()
                    );
                }
            }
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt cbGatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            // Only writes to the current command characteristic are considered.
            if (!isCurrentGatt(cbGatt) || characteristic != commandCharacteristic) {
                return;
            }
            CommandWriteCallback callback;
            String command;
            String failureCode;
            synchronized (SmartRingBleEngine.this) {
                // Passes 0 when nothing is pending. The ledger classifies the callback, and
                // anything other than CURRENT is ignored; stale callbacks are logged.
                GattWriteCallbackLedger.Resolution resolution =
                        commandWriteCallbackLedger.acceptCallback(
                                commandWriteCallbackPending
                                        ? pendingCommandWriteSequence
                                        : 0L
                        );
                if (resolution.disposition != GattWriteCallbackLedger.Disposition.CURRENT) {
                    if (resolution.disposition == GattWriteCallbackLedger.Disposition.STALE) {
                        diagnostic(
                                activeDiagnosticAttemptId,
                                "DC02_WRITE_CALLBACK",
                                "DC02",
                                null,
                                0,
                                "LATE_WRITE_CALLBACK_IGNORED",
                                "IGNORED"
                        );
                    }
                    return;
                }
                // Both the timeout resolution and any scheduled protocol-ack completion are
                // cancelled, so only this callback settles the write.
                cancelCommandWriteCallbackResolution();
                cancelProtocolAckWriteCompletion();
                commandWriteCallbackPending = false;
                callback = pendingCommandWriteCallback;
                pendingCommandWriteCallback = null;
                command = pendingCommand;
                pendingCommand = null;
                failureCode = pendingCommandFailureCode;
                pendingCommandFailureCode = null;
                pendingCommandWriteSequence = 0L;
            }
            // A failed write reports the write's own failure code, or COMMAND_WRITE_FAILED when it
            // had none, and then tears the session down.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                String code = failureCode == null ? "COMMAND_WRITE_FAILED" : failureCode;
                diagnostic(
                        activeDiagnosticAttemptId,
                        "DC02_WRITE_CALLBACK",
                        "DC02",
                        command,
                        0,
                        code,
                        "FAILED"
                );
                if (callback != null) {
                    callback.onFailure(code);
                }
                failAndClear(cbGatt, ConnectionStateMachine.State.PROTOCOL_ERROR, code);
                return;
            }
            diagnostic(
                    activeDiagnosticAttemptId,
                    "DC02_WRITE_CALLBACK",
                    "DC02",
                    command,
                    0,
                    null,
                    "SUCCEEDED"
            );
            gattQueue.callbackComplete();
            if (callback != null) {
                callback.onStarted();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt cbGatt, BluetoothGattCharacteristic characteristic) {
            // The gate is asked with false here and true in the byte-array overload, so it can
            // choose per SDK level which of the two overloads decodes notifications.
            if (!CharacteristicCallbackGate.shouldHandle(
                    Build.VERSION.SDK_INT,
                    false
            ) || !isCurrentGatt(cbGatt)) {
                return;
            }
            handleNotification(cbGatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt cbGatt,
                BluetoothGattCharacteristic characteristic,
                byte[] value
        ) {
            if (!CharacteristicCallbackGate.shouldHandle(
                    Build.VERSION.SDK_INT,
                    true
            ) || !isCurrentGatt(cbGatt)) {
                return;
            }
            handleNotification(cbGatt, characteristic, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt cbGatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read on the current connection ends the session. Successful reads are
            // ignored.
            if (isCurrentGatt(cbGatt) && status != BluetoothGatt.GATT_SUCCESS) {
                failAndClear(
                        cbGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "CHARACTERISTIC_READ_FAILED"
                );
            }
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt cbGatt,
                BluetoothGattCharacteristic characteristic,
                byte[] value,
                int status
        ) {
            if (isCurrentGatt(cbGatt) && status != BluetoothGatt.GATT_SUCCESS) {
                failAndClear(
                        cbGatt,
                        ConnectionStateMachine.State.PROTOCOL_ERROR,
                        "CHARACTERISTIC_READ_FAILED"
                );
            }
        }
    };

    /**
     * Enables notifications locally, finds the CCCD, and picks the enable value from the
     * characteristic's properties. Each step returns false when it cannot proceed, including when
     * no value is chosen. True means only that the descriptor write started; its result arrives in
     * onDescriptorWrite.
     */
    @SuppressLint("MissingPermission")
    private boolean subscribe(BluetoothGatt subscribeGatt, BluetoothGattCharacteristic characteristic) {
        if (!subscribeGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null) {
            return false;
        }
        byte[] descriptorValue =
                GattCapabilityPolicy.reportSubscriptionValue(characteristic.getProperties());
        if (descriptorValue == null) {
            return false;
        }
        descriptor.setValue(descriptorValue);
        return subscribeGatt.writeDescriptor(descriptor);
    }

    /**
     * With no active callback, only a leftover timeout is removed. Otherwise the current session
     * is stopped through stopScanSession.
     */
    private void stopScanInternal() {
        long generation = scanGeneration;
        BluetoothLeScanner sessionScanner = scanner;
        ScanCallback sessionCallback = scanCallback;
        Runnable timeout = scanTimeout;
        if (sessionCallback == null) {
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
            scanner = null;
            scanTimeout = null;
            return;
        }
        stopScanSession(
                generation,
                sessionScanner,
                sessionCallback,
                timeout
        );
    }

    /**
     * A callback counts as current only if both the generation and the callback instance match.
     */
    private boolean isCurrentScanSession(long generation, ScanCallback session) {
        return scanGeneration == generation && scanCallback == session;
    }

    /**
     * Does nothing for a session that is no longer current. The generation is bumped before
     * stopScan, so results still in flight for this callback are dropped. A platform exception
     * from stopScan is swallowed, because the session fields are already cleared.
     */
    @SuppressLint("MissingPermission")
    private void stopScanSession(
            long generation,
            BluetoothLeScanner sessionScanner,
            ScanCallback sessionCallback,
            Runnable sessionTimeout
    ) {
        if (!isCurrentScanSession(generation, sessionCallback)) {
            return;
        }
        scanGeneration++;
        scanner = null;
        scanCallback = null;
        scanTimeout = null;
        if (sessionTimeout != null) {
            mainHandler.removeCallbacks(sessionTimeout);
        }
        if (sessionScanner != null) {
            try {
                sessionScanner.stopScan(sessionCallback);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Clears the registry and the ref-to-result map together, so neither can hold a ref the other
     * lacks.
     */
    private void clearScanCandidates() {
        candidateRegistry.clear();
        scanResultsByRef.clear();
    }

    /**
     * Identity comparison. A null handle is never current.
     */
    private synchronized boolean isCurrentGatt(BluetoothGatt callbackGatt) {
        return callbackGatt != null && callbackGatt == gatt;
    }

    /**
     * Retries are allowed only for the current GATT, only when the policy permits them for this
     * status, retry count and identity flag, and only from CONNECTING, DISCOVERING or SUBSCRIBING.
     * A retry closes the handle, bumps the generation, enters RETRY_WAITING and reconnects after
     * the policy delay. For example, a first discovery failure moves the count from 0 to 1.
     */
    private synchronized boolean retryInitialConnection(
            BluetoothGatt callbackGatt,
            int status
    ) {
        if (!isCurrentGatt(callbackGatt)
                || !BleTransportRecoveryPolicy.shouldRetryInitialConnection(
                        status,
                        completedInitialConnectionRetries,
                        identityReached
                )
                || connectedDevice == null) {
            return false;
        }
        ConnectionStateMachine.State recoverableState = state.current();
        if (recoverableState != ConnectionStateMachine.State.CONNECTING
                && recoverableState != ConnectionStateMachine.State.DISCOVERING
                && recoverableState != ConnectionStateMachine.State.SUBSCRIBING) {
            return false;
        }
        completedInitialConnectionRetries++;
        connectionGeneration++;
        long retryGeneration = connectionGeneration;
        BluetoothDevice deviceToRetry = connectedDevice;
        // Only transport state is dropped here. The device, the model and the retry count survive
        // so that the reconnect can use them.
        gattQueue.clear();
        dc01Decoder.reset();
        dc02Decoder.reset();
        vendorDebugPolicy.reset();
        commandCharacteristic = null;
        pendingSubscriptionChannel = null;
        // The field is cleared before close, so callbacks from the closed handle fail
        // isCurrentGatt.
        gatt = null;
        callbackGatt.close();
        state.transition(ConnectionStateMachine.State.RETRY_WAITING);
        diagnostic(
                "GATT_CONNECTION",
                null,
                0,
                "STATUS_" + status,
                "RETRY_WAITING"
        );
        emit("GATT_RETRY_STATUS_" + status);
        connectionRetry = () -> {
            synchronized (SmartRingBleEngine.this) {
                // The reconnect does nothing if another retry, a new connect or a teardown
                // happened during the delay.
                if (retryGeneration != connectionGeneration
                        || connectedDevice != deviceToRetry
                        || gatt != null
                        || state.current() != ConnectionStateMachine.State.RETRY_WAITING) {
                    return;
                }
                connectionRetry = null;
                state.transition(ConnectionStateMachine.State.CONNECTING);
                emit("GATT_RETRY_STARTED");
                diagnostic("CONNECT_RETRY", null, 0, null, "STARTED");
                try {
                    gatt = connectGattCompat(deviceToRetry);
                } catch (RuntimeException error) {
                    gatt = null;
                }
                if (gatt == null) {
                    failAndClear(
                            null,
                            ConnectionStateMachine.State.PROTOCOL_ERROR,
                            "CONNECT_GATT_RETRY_START_FAILED"
                    );
                    return;
                }
                scheduleTransportStageTimeout(
                        gatt,
                        ConnectionStateMachine.State.CONNECTING,
                        BleTransportRecoveryPolicy.CONNECT_CALLBACK_TIMEOUT_MS,
                        "CONNECT_RETRY_CALLBACK_TIMEOUT"
                );
            }
        };
        mainHandler.postDelayed(
                connectionRetry,
                BleTransportRecoveryPolicy.INITIAL_CONNECTION_RETRY_DELAY_MS
        );
        return true;
    }

    @SuppressLint("MissingPermission")
    private synchronized void clearSession(BluetoothGatt activeGatt) {
        stopScanInternal();
        cancelTransportStageTimeout();
        if (connectionRetry != null) {
            mainHandler.removeCallbacks(connectionRetry);
        }
        connectionRetry = null;
        cancelInitializationSchedule();
        gattQueue.clear();
        dc01Decoder.reset();
        dc02Decoder.reset();
        vendorDebugPolicy.reset();
        temporaryQueue.clear();
        bindCredentialStore.clear();
        clearScanCandidates();
        connectedCandidateModel = null;
        connectedDevice = null;
        completedInitialConnectionRetries = 0;
        identityReached = false;
        commandCharacteristic = null;
        pendingSubscriptionChannel = null;
        commandWriteCallbackPending = false;
        commandWriteCallbackLedger.clear();
        cancelCommandWriteCallbackResolution();
        cancelProtocolAckWriteCompletion();
        pendingCommandWriteCallback = null;
        pendingCommand = null;
        pendingCommandFailureCode = null;
        pendingCommandWriteSequence = 0L;
        initializationSession = null;
        activeDiagnosticAttemptId = 0L;
        // The field is nulled before disconnect and close, so callbacks they trigger are treated
        // as stale.
        BluetoothGatt gattToClose = gatt != null ? gatt : activeGatt;
        gatt = null;
        if (gattToClose != null) {
            gattToClose.disconnect();
            gattToClose.close();
        }
    }

    /**
     * Listeners receive failureState with the code. The machine is reset before the transition, so
     * any failure state is reachable, and reset again afterwards, so the next scan or connect
     * starts fresh. For example, after DC01_SUBSCRIBE_TIMEOUT the listener sees PROTOCOL_ERROR,
     * while currentState returns the reset state.
     */
    private synchronized void failAndClear(
            BluetoothGatt failedGatt,
            ConnectionStateMachine.State failureState,
            String code
    ) {
        diagnostic("GATT_FAILURE", null, 0, code, "FAILED");
        failPendingMeasurementWrite(code);
        clearSession(failedGatt);
        state.reset();
        state.transition(failureState);
        emit(code);
        state.reset();
    }

    /**
     * When the machine rejects the move, it is reset instead. The code is emitted with whatever
     * state results.
     */
    private void transition(ConnectionStateMachine.State next, String code) {
        try {
            state.transition(next);
        } catch (IllegalStateException error) {
            state.reset();
        }
        emit(code);
    }

    private void ensureEnabled() {
        // Build-time switch. Public entry points that call this throw SMART_RING_DISABLED when it
        // is off.
        if (!BuildConfig.SMART_RING_ENABLED) {
            throw new IllegalStateException("SMART_RING_DISABLED");
        }
    }

    /**
     * For example, notify properties 16 and write properties 28 give
     * GATT_CAPABILITY_MISMATCH_DC01_0x10_DC02_0x1c.
     */
    private String gattCapabilityFailure(int notifyCapabilities, int writeCapabilities) {
        return "GATT_CAPABILITY_MISMATCH_DC01_0x"
                + Integer.toHexString(notifyCapabilities)
                + "_DC02_0x"
                + Integer.toHexString(writeCapabilities);
    }

    /**
     * Cancels both pending completion runnables and clears the pending write, then calls its
     * onFailure once with the code. The ledger and the queue are left to clearSession.
     */
    private synchronized void failPendingMeasurementWrite(String code) {
        cancelCommandWriteCallbackResolution();
        cancelProtocolAckWriteCompletion();
        CommandWriteCallback callback = pendingCommandWriteCallback;
        pendingCommandWriteCallback = null;
        pendingCommand = null;
        pendingCommandFailureCode = null;
        commandWriteCallbackPending = false;
        pendingCommandWriteSequence = 0L;
        if (callback != null) {
            callback.onFailure(code);
        }
    }

    /**
     * Reports the current state, so callers change the state before emitting.
     */
    private void emit(String code) {
        listener.onState(state.current(), code);
    }

    /**
     * Connection-stage diagnostic. It is only logged, tagged with the connection generation.
     */
    private void diagnostic(
            String stage,
            String channel,
            int byteCount,
            String failureCode,
            String outcome
    ) {
        Log.d(
                DIAGNOSTIC_TAG,
                F01DiagnosticEvent.format(
                        connectionGeneration,
                        stage,
                        channel,
                        byteCount,
                        failureCode,
                        outcome
                )
        );
    }

    /**
     * Command-level diagnostic. It is always logged, and it is also sent to the listener as a
     * record when the diagnostic gate allows.
     */
    private void diagnostic(
            long attemptId,
            String stage,
            String channel,
            String command,
            int byteCount,
            String failureCode,
            String outcome
    ) {
        Log.d(
                DIAGNOSTIC_TAG,
                F01DiagnosticEvent.format(
                        connectionGeneration,
                        attemptId,
                        stage,
                        channel,
                        command,
                        byteCount,
                        failureCode,
                        outcome
                )
        );
        if (F01DiagnosticGate.enabled(false, false)) {
            listener.onDiagnostic(F01DiagnosticRecord.create(
                    connectionGeneration,
                    attemptId,
                    stage,
                    channel,
                    command,
                    byteCount,
                    failureCode,
                    outcome
            ));
        }
    }

    synchronized long currentConnectionGeneration() {
        return connectionGeneration;
    }

    synchronized ConnectionStateMachine.State currentState() {
        return state.current();
    }

    /**
     * True only in API_BIND_CONFIRMED or later states, and only while both the GATT and the
     * command characteristic are set. startScan refuses to scan in that case.
     */
    synchronized boolean hasLiveSession() {
        ConnectionStateMachine.State current = state.current();
        return (current == ConnectionStateMachine.State.API_BIND_CONFIRMED
                || current == ConnectionStateMachine.State.TIME_SYNC
                || current == ConnectionStateMachine.State.SETTINGS_SYNC
                || current == ConnectionStateMachine.State.HISTORY_SYNC
                || current == ConnectionStateMachine.State.READY)
                && gatt != null
                && commandCharacteristic != null;
    }

}
