/*
 * Holds one decoded realtime reading as an immutable value. Fields that do not apply hold -1, as
 * the four-argument constructor sets for systolic, diastolic and pulse. A true terminal flag marks
 * a reading after which the session ends without a completion frame.
 */
package com.welnolia.healthok.smartring;

public final class RealtimeMetricEvent {
    public final String metricName;
    public final String sourceCommand;
    public final String rawValue;
    public final int value;
    /**
     * Keeps the reading as a double; for skin temperature this is the raw reading divided by 256,
     * while value keeps the raw integer.
     */
    public final double decimalValue;
    public final int systolic;
    public final int diastolic;
    public final int pulse;
    public final boolean terminal;

    RealtimeMetricEvent(String metricName, String sourceCommand, String rawValue, int value) {
        this(metricName, sourceCommand, rawValue, value, value, -1, -1, -1, false);
    }

    RealtimeMetricEvent(
            String metricName,
            String sourceCommand,
            String rawValue,
            int value,
            double decimalValue,
            int systolic,
            int diastolic,
            int pulse,
            boolean terminal
    ) {
        this.metricName = metricName;
        this.sourceCommand = sourceCommand;
        this.rawValue = rawValue;
        this.value = value;
        this.decimalValue = decimalValue;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.terminal = terminal;
    }
}
