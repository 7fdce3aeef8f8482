/*
 * Computes the outcome of applying one frame action to a session. The outcome says whether the
 * action is ignored or emitted as a measurement or metric, holds the session before and after, and
 * carries the action, which may be rewritten. A null next session means the measurement was
 * released, by a completion or a terminal metric.
 */
package com.welnolia.healthok.smartring;

final class RealtimeMeasurementTransition {
    enum Output {
        IGNORED,
        MEASUREMENT,
        METRIC
    }

    final Output output;
    final RealtimeMeasurementSession previous;
    final RealtimeMeasurementSession next;
    final RealtimeFrameAction action;

    private RealtimeMeasurementTransition(
            Output output,
            RealtimeMeasurementSession previous,
            RealtimeMeasurementSession next,
            RealtimeFrameAction action
    ) {
        this.output = output;
        this.previous = previous;
        this.next = next;
        this.action = action;
    }

    static RealtimeMeasurementTransition apply(RealtimeMeasurementSession session, RealtimeFrameAction rawAction) {
        // A rejected action leaves the session unchanged and keeps the raw action.
        if (!RealtimeMeasurementGate.accepts(session, rawAction)) {
            return new RealtimeMeasurementTransition(Output.IGNORED, session, session, rawAction);
        }
        RealtimeFrameAction action = rawAction;
        RealtimeMeasurementSession next = session;
        // A blood oxygen wear rejection before progress is not final: the session waits in
        // WEAR_REJECTION_PENDING, and a later completion in that phase becomes confirmedNotWorn
        // and ends the session.
        if ("blood_oxygen".equals(session.metricName) && action.isWearStatus() &&
                "REJECTED".equals(action.phase) && session.phase != RealtimeMeasurementSession.Phase.PROGRESSING) {
            next = session.wearRejectionPending();
            action = action.deferredWearVerification();
        } else if (session.phase == RealtimeMeasurementSession.Phase.WEAR_REJECTION_PENDING &&
                action.isCompletion()) {
            action = action.confirmedNotWorn();
            next = null;
        } else if (session.phase == RealtimeMeasurementSession.Phase.PROGRESSING &&
                "blood_oxygen".equals(session.metricName) && action.isWearStatus() &&
                "REJECTED".equals(action.phase)) {
            // After progress has been reported, a late blood oxygen wear rejection is dropped
            // without changing the session.
            return new RealtimeMeasurementTransition(Output.IGNORED, session, session, action);
        } else if (session.phase == RealtimeMeasurementSession.Phase.PROGRESSING && action.isCompletion()) {
            action = action.endedWithoutResult();
            next = null;
        } else if ((action.isRequestAck() || action.isWearStatus()) && "STARTED".equals(action.phase)) {
            // A start signal arriving during progress leaves the session in PROGRESSING.
            if (session.phase != RealtimeMeasurementSession.Phase.PROGRESSING) {
                next = session.started();
            }
        } else if (action.isProgress()) {
            next = session.progressing();
        } else if (action.kind == RealtimeFrameAction.Kind.METRIC) {
            // A terminal metric, which the decoder sets for skin temperature, releases the session
            // at once. Other metrics move to RESULT_RECEIVED, where the gate accepts only the
            // completion.
            next = action.metric.terminal ? null : session.resultReceived();
        } else if (action.releasesMeasurement) {
            next = null;
        }
        Output output = action.kind == RealtimeFrameAction.Kind.METRIC ? Output.METRIC : Output.MEASUREMENT;
        return new RealtimeMeasurementTransition(output, session, next, action);
    }
}
