/*
 * Guards a single active realtime measurement and stamps each new one with a generation number, so
 * stale callbacks can be told apart. Every method synchronizes on this object.
 */
package com.welnolia.healthok.smartring;

/** Single active measurement session with monotonic generations. */
final class RealtimeMeasurementAttempts {
    private RealtimeMeasurementSession active;
    private long generation;

    synchronized RealtimeMeasurementSession begin(String metricName) {
        // Returns null while another session is active; generations start at 1 and never repeat,
        // since clear does not reset the counter.
        if (active != null) return null;
        active = new RealtimeMeasurementSession(++generation, metricName,
                RealtimeMeasurementSession.Phase.WAITING_START);
        return active;
    }

    synchronized RealtimeMeasurementSession current() {
        return active;
    }

    synchronized boolean isBusy() {
        return active != null;
    }

    synchronized boolean replace(RealtimeMeasurementSession expected,
                                 RealtimeMeasurementSession replacement) {
        // Matches by generation and metric rather than by object identity, so any session object
        // with those values counts as the expected one.
        if (expected == null || active == null
                || active.generation != expected.generation
                || !active.metricName.equals(expected.metricName)) {
            return false;
        }
        active = replacement;
        return true;
    }

    /**
     * Clears and returns the active session only when both its generation and
     * metric match.
     */
    synchronized RealtimeMeasurementSession finish(long expectedGeneration,
                                                   String expectedMetricName) {
        if (active == null || active.generation != expectedGeneration
                || !active.metricName.equals(expectedMetricName)) {
            return null;
        }
        RealtimeMeasurementSession finished = active;
        active = null;
        return finished;
    }

    synchronized void clear() {
        // Drops the session without checking its generation.
        active = null;
    }
}
