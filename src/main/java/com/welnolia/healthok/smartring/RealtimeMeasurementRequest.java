/*
 * Maps a realtime metric name to the start command code for the ring, and throws
 * IllegalArgumentException for any name outside the five supported metrics.
 */
package com.welnolia.healthok.smartring;

final class RealtimeMeasurementRequest {
    private RealtimeMeasurementRequest() {
    }

    static String commandFor(String metricName) {
        if ("heart_rate".equals(metricName)) return "0100";
        if ("blood_oxygen".equals(metricName)) return "0200";
        if ("blood_pressure".equals(metricName)) return "0700";
        if ("skin_temperature".equals(metricName)) return "0802";
        if ("stress".equals(metricName)) return "0900";
        throw new IllegalArgumentException("REALTIME_METRIC_NOT_ALLOWED");
    }
}
