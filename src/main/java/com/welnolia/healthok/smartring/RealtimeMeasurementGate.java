/*
 * Decides whether a frame action may act on the current realtime measurement session. It checks
 * the action kind, requires the same metric name as the session, then applies rules for each
 * session phase. RealtimeMeasurementTransition consults it before changing any state.
 */
package com.welnolia.healthok.smartring;

final class RealtimeMeasurementGate {
    private RealtimeMeasurementGate() {
    }

    static boolean accepts(RealtimeMeasurementSession session, RealtimeFrameAction action) {
        if (session == null || action == null) return false;
        if (action.kind != RealtimeFrameAction.Kind.METRIC && action.kind != RealtimeFrameAction.Kind.MEASUREMENT) return false;
        if (!session.metricName.equals(action.metricName)) return false;
        if (session.phase == RealtimeMeasurementSession.Phase.WAITING_START) {
            return ("skin_temperature".equals(session.metricName) && action.isDirectTemperatureResult()) ||
                    action.isRequestAck() || action.isWearStatus();
        }
        if (session.phase == RealtimeMeasurementSession.Phase.STARTED) {
            return !action.isRequestAck() && !action.isCompletion();
        }
        if (session.phase == RealtimeMeasurementSession.Phase.WEAR_REJECTION_PENDING) {
            return !action.isRequestAck();
        }
        if (session.phase == RealtimeMeasurementSession.Phase.PROGRESSING) {
            return !action.isRequestAck();
        }
        // Once a result has arrived, only the completion frame is accepted, so a second reading
        // for the same session is ignored.
        if (session.phase == RealtimeMeasurementSession.Phase.RESULT_RECEIVED) {
            return action.isCompletion();
        }
        return false;
    }
}
