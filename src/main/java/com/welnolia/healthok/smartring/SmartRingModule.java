/*
 * Connects a uni-app JavaScript layer to a Bluetooth smart-ring engine, in both directions. Each
 * JS method answers once through its callback with a map carrying an "ok" flag; failures carry a
 * code. Engine callbacks (state changes, scan candidates, inbound frames, diagnostics) become
 * typed event maps. Those events reach only the long-lived callback registered by listen. The
 * engine is created lazily on first need and requires a plugin context. Realtime measurements,
 * history record counts and battery state are shared state. They are updated from JS calls, frame
 * handling and state changes, with synchronized methods serializing listener, measurement and
 * frame work.
 */
package com.welnolia.healthok.smartring;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.welnolia.healthok.smartring.ConnectionStateMachine.State;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implements the engine's listener, so the same instance both drives the engine and receives its
 * callbacks. Frame handling therefore runs on whatever thread the engine calls back on.
 */
public final class SmartRingModule extends UniModule implements SmartRingBleEngine.Listener {
    /**
     * Request code passed with the runtime permission request so that request can be told apart
     * from others.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x0F01;
    /**
     * Volatile because emit reads it without holding the lock, while listen, releaseListener and
     * disconnectAndClear write it.
     */
    private volatile UniJSCallback eventCallback;
    private SmartRingBleEngine engine;
    /**
     * Monotonic counter bumped on every listen call; it is never reset, so each listener gets a
     * distinct number.
     */
    private long listenerGeneration;
    /**
     * Generation of the listener currently held, or 0 once released; releaseListener only clears
     * the callback when the caller presents this exact value.
     */
    private long activeListenerGeneration;
    private MeasurementWatchdog measurementWatchdog;
    /**
     * Incremented once per inbound frame before any dispatch, rejected frames included, and handed
     * to the battery model as the observation's sequence.
     */
    private long inboundFrameSequence;
    private final RealtimeMeasurementAttempts measurementAttempts = new RealtimeMeasurementAttempts();
    private final RealtimeMetricDecoder realtimeMetricDecoder = new RealtimeMetricDecoder();
    private final HistoryRecordParser historyRecordParser = new HistoryRecordParser();
    /**
     * Per record type, the number of history records parsed since that type's completion was last
     * acknowledged. It is read as observedCount on a completion frame and cleared on disconnect.
     */
    private final Map<String, Integer> observedHistoryCounts = new HashMap<>();
    private final F01BatteryStateModel batteryState = new F01BatteryStateModel();

    /**
     * Returns a fixed capability map; the diagnostic flag is the same gate that emitDiagnostic
     * checks before sending diagnostic events.
     */
    @UniJSMethod(uiThread = true)
    public void capabilities(UniJSCallback callback) {
        Map<String, Object> value = new HashMap<>();
        value.put("provider", RingContract.PROVIDER);
        value.put("enabled", true);
        value.put("androidOnly", true);
        value.put("productionBinding", true);
        value.put("historySync", true);
        value.put("historyAck", true);
        value.put("sleepSync", true);
        value.put("ota", false);
        value.put("realtimeMetrics", true);
        value.put("diagnosticPage", F01DiagnosticGate.enabled(false, false));
        callback.invoke(value);
    }

    @UniJSMethod(uiThread = true)
    public synchronized void listen(UniJSCallback callback) {
        // A new listen supersedes the old one. For example, listen gives 1, a second listen gives
        // 2, and releaseListener(1) then reports released false and leaves listener 2 in place.
        activeListenerGeneration = ++listenerGeneration;
        eventCallback = callback;
        Map<String, Object> event = event("listener",
                engine == null ? State.IDLE.name() : engine.currentState().name(), null);
        event.put("connected", engine != null && engine.hasLiveSession());
        event.put("listenerGeneration", activeListenerGeneration);
        // Kept alive so that emit can invoke this same callback repeatedly; the first invocation
        // carries the current state and listener generation.
        callback.invokeAndKeepAlive(event);
    }

    @UniJSMethod(uiThread = true)
    public synchronized void releaseListener(long generation, UniJSCallback callback) {
        // A stale generation still gets an ok response, with released false, so callers can tell
        // the difference without an error.
        boolean released = activeListenerGeneration == generation;
        if (released) {
            eventCallback = null;
            activeListenerGeneration = 0L;
        }
        Map<String, Object> response = ok();
        response.put("released", released);
        callback.invoke(response);
    }

    @UniJSMethod(uiThread = true)
    public void sessionState(UniJSCallback callback) {
        Map<String, Object> response = ok();
        response.put("connected",
                engine != null && engine.hasLiveSession());
        response.put("state", engine == null ? State.IDLE.name() : engine.currentState().name());
        callback.invoke(response);
    }

    @UniJSMethod(uiThread = true)
    public void startScan(UniJSCallback callback) {
        // engine() throws IllegalStateException when there is no plugin context; that and any
        // engine error become a failure whose code is the exception message.
        try {
            engine().startScan();
            callback.invoke(ok());
        } catch (RuntimeException exception) {
            callback.invoke(failure(exception.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void cancelScan(UniJSCallback callback) {
        try {
            engine().cancelScan();
            callback.invoke(ok());
        } catch (RuntimeException exception) {
            callback.invoke(failure(exception.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void permissionStatus(String action, UniJSCallback callback) {
        final PermissionPolicy.Action parsed;
        try {
            // Only "scan" and "connect" are accepted, in any letter case; anything else is
            // answered with UNKNOWN_PERMISSION_ACTION.
            parsed = parseAction(action);
        } catch (IllegalArgumentException exception) {
            callback.invoke(failure(exception.getMessage()));
            return;
        }
        Context context = context();
        if (context == null) {
            callback.invoke(failure("PLUGIN_CONTEXT_UNAVAILABLE"));
            return;
        }
        List<String> missing = PermissionPolicy.missing(context, parsed);
        Map<String, Object> response = ok();
        // Granted only when the policy reports no missing permissions; the missing list is
        // returned either way so JS can show which ones are absent.
        response.put("state", missing.isEmpty()
                ? "PERMISSION_GRANTED"
                : "PERMISSION_DENIED");
        response.put("missing", missing);
        callback.invoke(response);
    }

    @UniJSMethod(uiThread = true)
    public void requestPermissions(String action, UniJSCallback callback) {
        final PermissionPolicy.Action parsed;
        try {
            parsed = parseAction(action);
        } catch (IllegalArgumentException exception) {
            callback.invoke(failure(exception.getMessage()));
            return;
        }
        Context context = context();
        if (context == null) {
            Map<String, Object> response = failure("PERMISSION_REQUEST_UNAVAILABLE");
            response.put("state", "PERMISSION_DENIED");
            callback.invoke(response);
            return;
        }
        List<String> missing = PermissionPolicy.missing(context, parsed);
        // Nothing is requested when every permission is already held.
        if (missing.isEmpty()) {
            Map<String, Object> response = ok();
            response.put("state", "PERMISSION_GRANTED");
            callback.invoke(response);
            return;
        }
        // Runtime permission requests exist only from API 23 and must be made on an Activity.
        // Otherwise the request is reported as unavailable and denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !(context instanceof Activity)) {
            Map<String, Object> response = failure("PERMISSION_REQUEST_UNAVAILABLE");
            response.put("state", "PERMISSION_DENIED");
            callback.invoke(response);
            return;
        }
        ((Activity) context).requestPermissions(
                missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        // Answers right after the system dialog is requested, without waiting for the user's
        // choice; permissionStatus can be called afterwards to read the outcome.
        Map<String, Object> response = ok();
        response.put("state", "PERMISSION_REQUESTED");
        response.put("missing", missing);
        callback.invoke(response);
    }

    @UniJSMethod(uiThread = true)
    public void connect(String candidateRef, UniJSCallback callback) {
        try {
            engine().connect(candidateRef);
            callback.invoke(ok());
        } catch (RuntimeException exception) {
            callback.invoke(failure(exception.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public synchronized void startRealtimeMeasurement(String metric, UniJSCallback callback) {
        try {
            if (measurementAttempts.isBusy()) {
                callback.invoke(failure("MEASUREMENT_BUSY"));
                return;
            }
            final String command;
            try {
                // Unknown or disallowed metric names are rejected before any attempt is begun, so
                // the busy flag is not set.
                command = RealtimeMeasurementRequest.commandFor(metric);
            } catch (IllegalArgumentException exception) {
                callback.invoke(failure("REALTIME_METRIC_NOT_ALLOWED"));
                return;
            }
            RealtimeMeasurementSession pending = measurementAttempts.begin(metric);
            engine().startRealtimeMeasurement(command, pending.generation,
                    new SmartRingBleEngine.MeasurementWriteCallback() {
                @Override
                public void onStarted() {
                    // The watchdog is armed only once the engine confirms the write started; a
                    // failed write never arms a timer.
                    startWatchdog(pending);
                    callback.invoke(measurementStarted(pending));
                }

                @Override
                public void onFailure(String reason) {
                    // Releases the attempt so a later start is not refused as busy.
                    finishMeasurement(pending.generation, pending.metricName);
                    callback.invoke(measurementFailure(reason, pending));
                }
            });
        } catch (RuntimeException exception) {
            // If the engine throws after begin, the attempt left current is finished so the module
            // does not stay busy; with no attempt current a plain failure is returned.
            RealtimeMeasurementSession attempt = measurementAttempts.current();
            if (attempt != null) {
                finishMeasurement(attempt.generation, attempt.metricName);
            }
            callback.invoke(attempt == null
                    ? failure(exception.getMessage())
                    : measurementFailure(exception.getMessage(), attempt));
        }
    }

    /**
     * Called from the engine's write callback, possibly after the attempt has already been
     * finished or replaced. The generation check below keeps a late callback from arming a timer
     * for a dead attempt.
     */
    private synchronized void startWatchdog(RealtimeMeasurementSession capturedAttempt) {
        // Only arm the watchdog if the attempt is still the current one.
        RealtimeMeasurementSession current = measurementAttempts.current();
        if (current == null || current.generation != capturedAttempt.generation) {
            return;
        }
        watchdog().start(() -> {
            // finishMeasurement returns null if a frame or disconnect already ended this attempt,
            // so the timeout then emits nothing.
            RealtimeMeasurementSession attempt = finishMeasurement(
                    capturedAttempt.generation, capturedAttempt.metricName);
            if (attempt == null) {
                return;
            }
            // RESULT_RECEIVED means the result arrived but the closing frame did not. That is
            // reported as COMPLETED at 100 with STOP_FRAME_TIMEOUT, and any other phase as
            // TIMED_OUT at 0 with MEASUREMENT_TIMEOUT.
            boolean completed = attempt.phase
                    == RealtimeMeasurementSession.Phase.RESULT_RECEIVED;
            emitDiagnostic(F01DiagnosticRecord.create(
                    engine().currentConnectionGeneration(), attempt.generation,
                    "MEASUREMENT_TIMEOUT", "WATCHDOG", null, 0,
                    completed ? "STOP_FRAME_TIMEOUT" : "MEASUREMENT_TIMEOUT", "FAILED"));
            emitMeasurementForMetric(attempt.metricName, "WATCHDOG",
                    completed ? "COMPLETED" : "TIMED_OUT",
                    completed ? 100 : 0,
                    completed ? "STOP_FRAME_TIMEOUT" : "MEASUREMENT_TIMEOUT", attempt.generation);
        });
    }

    @UniJSMethod(uiThread = true)
    public void disconnectAndClear(String reason, UniJSCallback callback) {
        // Does not create an engine just to disconnect it.
        if (engine != null) {
            engine.disconnectAndClear(reason);
        }
        clearMeasurementState();
        // Drops the event listener, so no further events reach JS until listen is called again.
        eventCallback = null;
        callback.invoke(ok());
    }

    @UniJSMethod(uiThread = true)
    public void consumeBindCredential(UniJSCallback callback) {
        try {
            BindCredentialStore.Credential credential
                    = engine().consumeBindCredential();
            // A null credential means there is nothing to hand over, reported as
            // BIND_CREDENTIAL_UNAVAILABLE.
            if (credential == null) {
                callback.invoke(failure("BIND_CREDENTIAL_UNAVAILABLE"));
                return;
            }
            Map<String, Object> response = ok();
            response.put("provider", RingContract.PROVIDER);
            response.put("model", credential.model);
            response.put("deviceIdentityScheme", credential.scheme);
            response.put("deviceIdentityValue", credential.value);
            callback.invoke(response);
        } catch (RuntimeException exception) {
            // Any runtime error, including a missing context, is reported with one fixed code
            // rather than the exception message.
            callback.invoke(failure("BIND_CREDENTIAL_BRIDGE_FAILED"));
        }
    }

    @UniJSMethod(uiThread = true)
    public void confirmBinding(UniJSCallback callback) {
        try {
            engine().confirmBinding();
            callback.invoke(ok());
        } catch (RuntimeException exception) {
            callback.invoke(failure(exception.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void acknowledgeHistoryRecord(String sourceCommand, UniJSCallback callback) {
        try {
            // The JS callback is answered only when the engine reports the acknowledgement write
            // as started or failed.
            engine().acknowledgeHistoryRecord(sourceCommand, bridgeCallback(callback));
        } catch (RuntimeException exception) {
            callback.invoke(failure(exception.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void acknowledgeHistoryCompletion(String completionCommand, UniJSCallback callback) {
        try {
            // May be null for a command with no matching stage; the acknowledgement is still sent
            // and the counts are left untouched.
            HistorySyncPlan.Stage stage = HistorySyncPlan
                    .forCompletionCommand(completionCommand);
            engine().acknowledgeHistoryCompletion(completionCommand, new SmartRingBleEngine.MeasurementWriteCallback() {
                @Override
                public void onStarted() {
                    if (stage != null) {
                        // The count for the stage is reset only after the acknowledgement write
                        // starts, so a failed write keeps the observed count for a retry.
                        observedHistoryCounts.remove(stage.recordType);
                    }
                    callback.invoke(ok());
                }

                @Override
                public void onFailure(String reason) {
                    callback.invoke(failure(reason));
                }
            });
        } catch (RuntimeException exception) {
            callback.invoke(failure(exception.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void confirmHistorySyncComplete(UniJSCallback callback) {
        try {
            engine().confirmHistorySyncComplete();
            callback.invoke(ok());
        } catch (RuntimeException exception) {
            callback.invoke(failure(exception.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void requestSleepRecovery(String command, UniJSCallback callback) {
        try {
            engine().requestSleepRecovery(command, bridgeCallback(callback));
        } catch (RuntimeException exception) {
            callback.invoke(failure(exception.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void confirmTemporarySession(UniJSCallback callback) {
        // Always refused; no temporary session is ever opened here.
        callback.invoke(failure("BLE_ONLY_TEMP_SESSION_DISABLED"));
    }

    @Override
    public void onState(State state, String code) {
        if (state == State.CONNECTING) {
            // A repeated CONNECTING for the same connection generation does not reset battery
            // state. For example, snapshot generation 3 and engine generation 4 start a fresh
            // model for 4, and a second CONNECTING at 4 is skipped.
            long generation = engine().currentConnectionGeneration();
            if (generation > batteryState.snapshot().connectionGeneration) {
                batteryState.connect(generation);
            }
        }
        // Each terminal state ends any measurement, forgets history counts and marks the battery
        // model disconnected before the state event goes out.
        if (state == State.DISCONNECTED
                || state == State.PROTOCOL_ERROR
                || state == State.IDLE) {
            clearMeasurementState();
            observedHistoryCounts.clear();
            batteryState.disconnect();
        }
        emit(event("state", state.name(), code));
    }

    @Override
    public void onCandidate(String candidateRef, String model) {
        // Older candidate form without signal strength; it is forwarded unfiltered.
        Map<String, Object> event = event("candidate", "CANDIDATE", null);
        event.put("candidateRef", candidateRef);
        event.put("model", model);
        emit(event);
    }

    @Override
    public void onCandidate(String candidateRef, String model, int rssi) {
        // Drop candidates with an implausible RSSI reading.
        if (rssi < -127 || rssi > 20) {
            return;
        }
        // The bounds are inclusive: -127 and 20 pass, while -128 and 21 are dropped.
        Map<String, Object> event = event("candidate", "CANDIDATE", null);
        event.put("candidateRef", candidateRef);
        event.put("model", model);
        event.put("rssi", rssi);
        emit(event);
    }

    @Override
    public void onCandidate(String candidateRef, String model, int rssi,
                            String macAddress) {
        // The whole address must be six upper-case hex pairs joined by colons. For example,
        // "AA:BB:CC:DD:EE:FF" passes, while lower-case, dash-separated or null values drop the
        // candidate entirely.
        if (rssi < -127 || rssi > 20 || macAddress == null
                || !macAddress.matches("[0-9A-F]{2}(?::[0-9A-F]{2}){5}")) {
            return;
        }
        Map<String, Object> event = event("candidate", "CANDIDATE", null);
        event.put("candidateRef", candidateRef);
        event.put("model", model);
        event.put("rssi", rssi);
        event.put("macAddress", macAddress);
        emit(event);
    }

    @Override
    public synchronized void onFrame(RingFrame frame) {
        onFrame(null, frame);
    }

    @Override
    public synchronized void onFrame(UUID characteristic, RingFrame frame) {
        long frameSequence = ++inboundFrameSequence;
        try {
            if (isBatteryCommand(frame.command)) {
                F01BatteryStateModel.ApplyResult result = batteryState.apply(frame,
                        engine().currentConnectionGeneration(), frameSequence,
                        System.currentTimeMillis());
                // A rejected battery observation is turned into a ProtocolException so it goes
                // through the same warning and diagnostic path as other bad frames.
                if (!result.accepted) {
                    throw new ProtocolException(result.rejectionCode, "Battery observation rejected");
                }
                Map<String, Object> event = event("battery", "RECEIVED", null);
                event.put("batteryPercent", result.snapshot.batteryPercent);
                event.put("chargingState", result.snapshot.chargingState.name());
                event.put("sourceCommand", result.snapshot.sourceCommand);
                event.put("frameSequence", result.snapshot.frameSequence);
                event.put("observedAtEpochMillis", result.snapshot.observedAtEpochMillis);
                emit(event);
                return;
            }
            if ("0502".equals(frame.command)) {
                emit(event("settingsSync", "RECEIVED", null));
                return;
            }
            HistorySyncPlan.Stage record = HistorySyncPlan.forRecordCommand(frame.command);
            // A stage whose record type is current_steps is excluded here and falls through to the
            // later checks uncounted.
            if (record != null && !"current_steps".equals(record.recordType)) {
                // A payload of exactly "0" marks an empty history set for that type: no parsing is
                // done and the count is not touched.
                if ("0".equals(frame.payload)) {
                    Map<String, Object> event = event("historyEmpty", "RECEIVED", null);
                    event.put("recordType", record.recordType);
                    event.put("sourceCommand", frame.command);
                    emit(event);
                    return;
                }
                // The base year comes from the Asia/Shanghai calendar regardless of the device's
                // own time zone.
                int baseYear = Calendar.getInstance(
                        TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.YEAR);
                HistoryRecord parsed = historyRecordParser.parse(
                        frame.command, frame.payload, baseYear);
                // The count is keyed by the parsed record's type. For example, three record frames
                // of one type leave 3 here, reported at completion as observedCount.
                Integer priorCount = observedHistoryCounts.get(parsed.recordType);
                observedHistoryCounts.put(parsed.recordType,
                        priorCount == null ? 1 : priorCount + 1);
                emit(HistoryRecordEvent.from(frame.command, frame.payload, parsed));
                return;
            }
            // Sleep recovery frames are parsed and emitted like history records but are not added
            // to the history counts.
            if ("1402".equals(frame.command)) {
                if ("0".equals(frame.payload)) {
                    Map<String, Object> event = event("sleepRecoveryEmpty", "RECEIVED", null);
                    event.put("sourceCommand", frame.command);
                    emit(event);
                    return;
                }
                int baseYear = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.YEAR);
                emit(HistoryRecordEvent.from(frame.command, frame.payload,
                        historyRecordParser.parse(frame.command, frame.payload, baseYear)));
                return;
            }
            // Reading the count does not reset it; only a started completion acknowledgement or a
            // disconnect does. A type with no records reports 0.
            HistorySyncPlan.Stage completion = HistorySyncPlan.forCompletionCommand(frame.command);
            if (completion != null) {
                Map<String, Object> event = event("historyComplete", "RECEIVED", null);
                event.put("recordType", completion.recordType);
                event.put("sourceCommand", frame.command);
                Integer count = observedHistoryCounts.get(completion.recordType);
                event.put("observedCount", count == null ? 0 : count);
                emit(event);
                return;
            }
            if ("1303".equals(frame.command)) {
                HistoryRecord parsed = historyRecordParser.parse(frame.command, frame.payload,
                        Calendar.getInstance(
                                TimeZone.getTimeZone("Asia/Shanghai"))
                                .get(Calendar.YEAR));
                // The step count is taken from the parsed metrics map and sent as an integer.
                int steps = Integer.parseInt(parsed.metrics.get("steps"));
                // The history event is built only to reuse its measuredAt value; it is not emitted
                // itself.
                Map<String, Object> history = HistoryRecordEvent.from(
                        frame.command, frame.payload, parsed);
                Map<String, Object> current = event("currentSteps", "RECEIVED", null);
                current.put("steps", steps);
                current.put("vendorIndex", parsed.vendorIndex);
                current.put("vendorMeasuredAtRaw", parsed.vendorMeasuredAtRaw);
                current.put("measuredAt", history.get("measuredAt"));
                emit(current);
                return;
            }
            // Anything else is a realtime frame, gated against the active measurement attempt.
            RealtimeFrameAction action = characteristic == null
                    ? RealtimeFrameAction.from(frame, realtimeMetricDecoder)
                    : RealtimeFrameAction.from(characteristic, frame, realtimeMetricDecoder);
            // The transition checks the decoded action against the current attempt. It yields the
            // attempt before the frame, the attempt after it, what to emit, and possibly an
            // adjusted action.
            RealtimeMeasurementTransition transition = RealtimeMeasurementTransition
                    .apply(measurementAttempts.current(), action);
            action = transition.action;
            // 0 stands for "no attempt" in the ignored-frame diagnostic.
            long frameAttemptId = transition.previous == null
                    ? 0L : transition.previous.generation;
            // Ignored frames are neither acknowledged nor allowed to change attempt state.
            if (transition.output == RealtimeMeasurementTransition.Output.IGNORED) {
                emitDiagnostic(F01DiagnosticRecord.create(
                        engine().currentConnectionGeneration(), frameAttemptId,
                        "GATE_IGNORED", "DC01", frame.command,
                        frame.payload == null ? 0 : frame.payload.length(),
                        "STATE_OR_ATTEMPT_MISMATCH", "IGNORED"));
                return;
            }
            // Every output other than IGNORED comes with a previous attempt, whose generation tags
            // everything below.
            long attemptId = transition.previous.generation;
            emitDiagnostic(F01DiagnosticRecord.create(
                    engine().currentConnectionGeneration(), attemptId,
                    "GATE_ACCEPTED", "DC01", frame.command,
                    frame.payload == null ? 0 : frame.payload.length(), null, "ACCEPTED"));
            // The report acknowledgement is written before the attempt state changes and before JS
            // is told.
            if (RealtimeReportAckContract.requiresAck(frame.command)) {
                engine().acknowledgeRealtimeReport(frame.command);
            }
            // A null next attempt ends the measurement and cancels the watchdog; otherwise the
            // attempt advances and the running watchdog stays armed.
            if (transition.next == null) {
                clearMeasurementState();
            } else {
                measurementAttempts.replace(transition.previous, transition.next);
            }
            if (transition.output == RealtimeMeasurementTransition.Output.METRIC) {
                emitDiagnostic(F01DiagnosticRecord.create(
                        engine().currentConnectionGeneration(), attemptId,
                        "PLUGIN_EMIT", "JS", frame.command,
                        frame.payload == null ? 0 : frame.payload.length(), null, "EMITTED"));
                emitMetric(action.metric, attemptId);
            } else if (transition.output == RealtimeMeasurementTransition.Output.MEASUREMENT) {
                // Measurement events keep the action's phase as state, and its number becomes
                // progress or status code as emitMeasurementForMetric decides.
                emitMeasurementForMetric(action.metricName, frame.command, action.phase,
                        action.number, action.code, attemptId);
            }
        } catch (ProtocolException exception) {
            F01SemanticFrameFailurePolicy.Scope failureScope
                    = F01SemanticFrameFailurePolicy.scopeFor(frame.command);
            // Captured before any clearing so its metric and generation can still be reported.
            RealtimeMeasurementSession activeAttempt
                    = measurementAttempts.current();
            // Only commands the policy marks as attempt-clearing end the measurement. They emit
            // REJECTED with status 0 and the exception's code.
            if (F01SemanticFrameFailurePolicy
                    .clearsMeasurementAttempt(frame.command)) {
                clearMeasurementState();
                if (activeAttempt != null) {
                    emitMeasurementForMetric(activeAttempt.metricName, frame.command,
                            "REJECTED", 0, exception.code,
                            activeAttempt.generation);
                }
            }
            emitDiagnostic(F01DiagnosticRecord.create(
                    engine().currentConnectionGeneration(),
                    activeAttempt == null ? 0L : activeAttempt.generation,
                    "SEMANTIC_FRAME_REJECTED",
                    RingContract.WRITE_DC02.equals(characteristic) ? "DC02" : "DC01",
                    frame.command, frame.payload == null ? 0 : frame.payload.length(),
                    exception.code,
                    "IGNORED_" + failureScope.name()));
            // A warning is emitted for every rejected frame, whether or not a measurement was
            // cleared.
            Map<String, Object> warning = event("dataWarning",
                    "IGNORED", exception.code);
            warning.put("sourceCommand", frame.command);
            warning.put("scope", failureScope.name());
            emit(warning);
        }
    }

    /**
     * Seven battery-related commands are routed to the battery model.
     */
    private boolean isBatteryCommand(String command) {
        return "0501".equals(command)
                || "0506".equals(command)
                || "1500".equals(command)
                || "1501".equals(command)
                || "1502".equals(command)
                || "1505".equals(command)
                || "1506".equals(command);
    }

    /**
     * Maps an engine write result onto a one-shot JS response: a started write gives ok and a
     * failed one gives its reason as the code.
     */
    private SmartRingBleEngine.MeasurementWriteCallback bridgeCallback(UniJSCallback callback) {
        return new SmartRingBleEngine.MeasurementWriteCallback() {
            @Override
            public void onStarted() {
                callback.invoke(ok());
            }

            @Override
            public void onFailure(String reason) {
                callback.invoke(failure(reason));
            }
        };
    }

    @Override
    public void onDiagnostic(F01DiagnosticRecord record) {
        emitDiagnostic(record);
    }

    /**
     * When the gate is off, diagnostics from the engine and from this module are dropped without
     * reaching JS.
     */
    private void emitDiagnostic(F01DiagnosticRecord record) {
        if (!F01DiagnosticGate.enabled(false, false)) {
            return;
        }
        emit(record.toMap());
    }

    private void emitMetric(RealtimeMetricEvent metric, long attemptId) {
        Map<String, Object> renderable = event("realtimeMetric", "RECEIVED", null);
        renderable.put("metricName", metric.metricName);
        renderable.put("sourceCommand", metric.sourceCommand);
        renderable.put("rawValue", metric.rawValue);
        // Skin temperature sends the decimal form as value; all other metrics send the plain
        // value.
        renderable.put("value", "skin_temperature".equals(metric.metricName)
                ? metric.decimalValue
                : metric.value);
        // Only blood pressure carries its three component readings.
        if ("blood_pressure".equals(metric.metricName)) {
            renderable.put("systolic", metric.systolic);
            renderable.put("diastolic", metric.diastolic);
            renderable.put("pulse", metric.pulse);
        }
        renderable.put("terminal", metric.terminal);
        renderable.put("attemptId", attemptId);
        emit(renderable);
    }

    private void emitMeasurement(String command, String state, int code, String responseCode,
                                 long attemptId) {
        String metricName = command.startsWith("11") || "0100".equals(command)
                ? "heart_rate" : "blood_oxygen";
        emitMeasurementForMetric(metricName, command, state, code, responseCode, attemptId);
    }

    private void emitMeasurementForMetric(String metricName, String command, String state,
                                          int code, String responseCode, long attemptId) {
        Map<String, Object> value = event("measurement", state, responseCode);
        value.put("metricName", metricName);
        value.put("sourceCommand", command);
        value.put("attemptId", attemptId);
        // The number is read as percent progress for PROGRESS and COMPLETED and as a status code
        // otherwise. For example, the watchdog's COMPLETED 100 becomes progress 100, while
        // TIMED_OUT 0 becomes statusCode 0.
        if ("PROGRESS".equals(state) || "COMPLETED".equals(state)) {
            value.put("progress", code);
        } else {
            value.put("statusCode", code);
        }
        emit(value);
    }

    /**
     * Ends the attempt only if both generation and metric match the current one. The watchdog is
     * cancelled only then, so a stale call cannot cancel a newer attempt's timer.
     */
    private synchronized RealtimeMeasurementSession finishMeasurement(
            long generation, String metricName) {
        RealtimeMeasurementSession session
                = measurementAttempts.finish(generation, metricName);
        if (session != null && measurementWatchdog != null) {
            measurementWatchdog.cancel();
        }
        return session;
    }

    /**
     * Unconditional: cancels any pending timeout and forgets whatever attempt is current.
     */
    private synchronized void clearMeasurementState() {
        if (measurementWatchdog != null) {
            measurementWatchdog.cancel();
        }
        measurementAttempts.clear();
    }

    /**
     * Created once and reused; its handler posts on the main looper, so timeouts run on the UI
     * thread.
     */
    private MeasurementWatchdog watchdog() {
        if (measurementWatchdog != null) {
            return measurementWatchdog;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        measurementWatchdog = new MeasurementWatchdog(
                new MeasurementWatchdog.Scheduler() {
            @Override
            public void postDelayed(Runnable action, long delayMillis) {
                handler.postDelayed(action, delayMillis);
            }

            @Override
            public void removeCallbacks(Runnable action) {
                handler.removeCallbacks(action);
            }
        });
        return measurementWatchdog;
    }

    /**
     * The engine is created on first use with this module as its listener. A missing context
     * throws, with the code as message, which callers' RuntimeException handlers return to JS.
     */
    private SmartRingBleEngine engine() {
        Context context = context();
        if (context == null) {
            throw new IllegalStateException("PLUGIN_CONTEXT_UNAVAILABLE");
        }
        if (engine == null) {
            engine = new SmartRingBleEngine(context, this);
        }
        return engine;
    }

    private Context context() {
        // Null when the module is not attached to an SDK instance.
        return mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
    }

    /**
     * Case-insensitive. For example, "SCAN" maps to SCAN, and any other value throws with the code
     * that callers return as the failure.
     */
    private PermissionPolicy.Action parseAction(String value) {
        if ("scan".equalsIgnoreCase(value)) {
            return PermissionPolicy.Action.SCAN;
        }
        if ("connect".equalsIgnoreCase(value)) {
            return PermissionPolicy.Action.CONNECT;
        }
        throw new IllegalArgumentException("UNKNOWN_PERMISSION_ACTION");
    }

    private void emit(Map<String, Object> event) {
        // Read once into a local so the null check and the call use the same listener even if
        // another thread clears it. With no listener the event is dropped.
        UniJSCallback callback = eventCallback;
        if (callback != null) {
            callback.invokeAndKeepAlive(event);
        }
    }

    private Map<String, Object> event(String type, String state, String code) {
        Map<String, Object> value = new HashMap<>();
        value.put("type", type);
        value.put("state", state);
        // The code key is omitted entirely when null rather than sent as null.
        if (code != null) {
            value.put("code", code);
        }
        return value;
    }

    private Map<String, Object> ok() {
        Map<String, Object> value = new HashMap<>();
        value.put("ok", true);
        return value;
    }

    private Map<String, Object> failure(String code) {
        Map<String, Object> value = new HashMap<>();
        value.put("ok", false);
        // A null code, such as from an exception without a message, becomes SMART_RING_ERROR.
        value.put("code", code == null ? "SMART_RING_ERROR" : code);
        return value;
    }

    private Map<String, Object> measurementStarted(RealtimeMeasurementSession attempt) {
        Map<String, Object> response = ok();
        // Success responses for measurement starts carry the attempt generation so JS can match
        // later measurement events by attemptId.
        response.put("attemptId", attempt.generation);
        return response;
    }

    private Map<String, Object> measurementFailure(
            String code, RealtimeMeasurementSession attempt) {
        // Failure responses for measurements also carry the attempt generation so JS can match
        // them to the attempt.
        Map<String, Object> response = failure(code);
        response.put("attemptId", attempt.generation);
        return response;
    }
}
