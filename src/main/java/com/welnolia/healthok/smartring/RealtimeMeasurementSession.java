/*
 * Holds an immutable snapshot of one realtime measurement: a generation counter, the metric being
 * measured and its phase. Each phase method returns a new session with the same generation and
 * metric and only the phase changed, so earlier references keep their old phase.
 */
package com.welnolia.healthok.smartring;

final class RealtimeMeasurementSession {
    enum Phase {
        WAITING_START,
        STARTED,
        WEAR_REJECTION_PENDING,
        PROGRESSING,
        RESULT_RECEIVED
    }

    /**
     * Copied unchanged into every session that the phase methods below derive.
     */
    final long generation;
    final String metricName;
    final Phase phase;

    RealtimeMeasurementSession(long generation, String metricName, Phase phase) {
        this.generation = generation;
        this.metricName = metricName;
        this.phase = phase;
    }

    RealtimeMeasurementSession started() {
        return new RealtimeMeasurementSession(generation, metricName, Phase.STARTED);
    }

    RealtimeMeasurementSession progressing() {
        return new RealtimeMeasurementSession(generation, metricName, Phase.PROGRESSING);
    }

    RealtimeMeasurementSession wearRejectionPending() {
        return new RealtimeMeasurementSession(generation, metricName, Phase.WEAR_REJECTION_PENDING);
    }

    RealtimeMeasurementSession resultReceived() {
        return new RealtimeMeasurementSession(generation, metricName, Phase.RESULT_RECEIVED);
    }
}
