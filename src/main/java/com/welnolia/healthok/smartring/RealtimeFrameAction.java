/*
 * Classifies one notification frame into an immutable action: a decoded metric, a measurement
 * lifecycle step, or nothing. The metric decoder is consulted first, and only frames it does not
 * decode are matched by command into request acknowledgement, wear status, progress or completion,
 * each with a phase, a number and an optional rejection code. releasesMeasurement marks the phases
 * that end the attempt, and the derived factories rewrite an action as a rejection or a start
 * while keeping its command and metric.
 */
package com.welnolia.healthok.smartring;

import java.util.UUID;

/** Pure realtime frame contract. */
final class RealtimeFrameAction {
    enum Kind { NONE, MEASUREMENT, METRIC }

    final Kind kind;
    final String sourceCommand;
    final String metricName;
    final String phase;
    final int number;
    final String code;
    final RealtimeMetricEvent metric;
    final boolean releasesMeasurement;

    private RealtimeFrameAction(Kind kind, String sourceCommand, String metricName,
            String phase, int number, String code, RealtimeMetricEvent metric,
            boolean releasesMeasurement) {
        this.kind = kind;
        this.sourceCommand = sourceCommand;
        this.metricName = metricName;
        this.phase = phase;
        this.number = number;
        this.code = code;
        this.metric = metric;
        this.releasesMeasurement = releasesMeasurement;
    }

    static RealtimeFrameAction from(RingFrame frame, RealtimeMetricDecoder metricDecoder)
            throws ProtocolException {
        return from(null, frame, metricDecoder);
    }

    static RealtimeFrameAction from(UUID notifyCharacteristic, RingFrame frame,
            RealtimeMetricDecoder metricDecoder)
            throws ProtocolException {
        RealtimeMetricEvent metric = notifyCharacteristic == null
                ? metricDecoder.decode(frame)
                : metricDecoder.decode(notifyCharacteristic, frame);
        // A decoded metric wins over any command match below and never releases the measurement.
        if (metric != null) {
            return new RealtimeFrameAction(Kind.METRIC, metric.sourceCommand,
                    metric.metricName, null, 0, null, metric, false);
        }

        String metricName = metricName(frame.command);
        switch (frame.command) {
            case "0100":
            case "0200":
            case "0700":
            case "0900":
            case "0802": {
                // Request ACKs prove only command acceptance. Even the
                // temperature operating ACK must not create progress/result.
                int status = Integer.parseInt(frame.payload);
                // Status 1 means started and any other value rejects, with 0802 using its own
                // status table; number keeps the raw status.
                return measurement(frame.command, metricName,
                        status == 1 ? "STARTED" : "REJECTED", status,
                        "0802".equals(frame.command)
                                ? temperatureStartRejectionCode(status)
                                : startRejectionCode(status));
            }
            case "1100":
            case "1200":
            case "1600":
            case "1900": {
                int status = Integer.parseInt(frame.payload);
                // For wear status only 2 carries a code, so other values besides 1 reject with a
                // null code.
                return measurement(frame.command, metricName,
                        status == 1 ? "STARTED" : "REJECTED", status,
                        status == 2 ? "RING_NOT_WORN" : null);
            }
            case "1101":
            case "1201":
            case "1601":
            case "1901": {
                int raw = Integer.parseInt(frame.payload);
                // number holds a 0 to 100 percentage derived from the raw counter.
                return measurement(frame.command, metricName, "PROGRESS",
                        progressPercent(frame.command, raw), null);
            }
            case "1103":
            case "1203":
            case "1603":
            case "1903":
                return measurement(frame.command, metricName, "COMPLETED", 100, null);
            default:
                // Unknown commands yield NONE with a null metric name, even when their prefix
                // would map to one.
                return new RealtimeFrameAction(Kind.NONE, frame.command, null,
                        null, 0, null, null, false);
        }
    }

    private static RealtimeFrameAction measurement(String source, String metricName,
            String phase, int number, String code) {
        // Only REJECTED and COMPLETED release the attempt, while STARTED and PROGRESS leave it
        // held.
        return new RealtimeFrameAction(Kind.MEASUREMENT, source, metricName, phase,
                number, code, null,
                "REJECTED".equals(phase) || "COMPLETED".equals(phase));
    }

    private static String metricName(String command) {
        // The prefix checks cover the status, progress and completion commands of each family, so
        // 1601 maps to blood_pressure; 0802 is matched exactly, and 18xx or other 08xx commands
        // give null.
        if (command.startsWith("11") || "0100".equals(command)) return "heart_rate";
        if (command.startsWith("12") || "0200".equals(command)) return "blood_oxygen";
        if (command.startsWith("16") || "0700".equals(command)) return "blood_pressure";
        if ("0802".equals(command)) return "skin_temperature";
        if (command.startsWith("19") || "0900".equals(command)) return "stress";
        return null;
    }

    /**
     * Any status outside 1 to 3, including 0, is treated as busy.
     */
    private static String startRejectionCode(int status) {
        switch (status) {
            case 1: return null;
            case 2: return "MEASUREMENT_START_FAILED";
            case 3: return "RING_NOT_WORN";
            default: return "MEASUREMENT_BUSY";
        }
    }

    /**
     * Here 0 means not worn and 2 means charging, unlike the shared table.
     */
    private static String temperatureStartRejectionCode(int status) {
        switch (status) {
            case 1: return null;
            case 0: return "RING_NOT_WORN";
            case 2: return "RING_CHARGING";
            default: return "MEASUREMENT_BUSY";
        }
    }

    boolean isRequestAck() {
        return kind == Kind.MEASUREMENT && ("0100".equals(sourceCommand)
                || "0200".equals(sourceCommand) || "0700".equals(sourceCommand)
                || "0802".equals(sourceCommand) || "0900".equals(sourceCommand));
    }

    boolean isWearStatus() {
        return kind == Kind.MEASUREMENT && ("1100".equals(sourceCommand)
                || "1200".equals(sourceCommand) || "1600".equals(sourceCommand)
                || "1900".equals(sourceCommand));
    }

    /** True for a completion frame (1103/1203/1603/1903). */
    boolean isCompletion() {
        return kind == Kind.MEASUREMENT && "COMPLETED".equals(phase);
    }

    boolean isProgress() {
        return kind == Kind.MEASUREMENT && "PROGRESS".equals(phase);
    }

    /**
     * Identifies a terminal metric decoded from an 0802 frame, meaning a temperature result
     * delivered directly rather than through a completion frame.
     */
    boolean isDirectTemperatureResult() {
        return kind == Kind.METRIC && metric != null && metric.terminal
                && "0802".equals(sourceCommand) && "skin_temperature".equals(metricName);
    }

    RealtimeFrameAction endedWithoutResult() {
        // Keeps the prior number, so a rejection built from a progress action still carries its
        // last percentage.
        return measurement(sourceCommand, metricName, "REJECTED", number,
                "MEASUREMENT_ENDED_WITHOUT_RESULT");
    }

    RealtimeFrameAction deferredWearVerification() {
        // Phase STARTED with number 1 does not release, so the attempt stays held.
        return measurement(sourceCommand, metricName, "STARTED", 1, null);
    }

    RealtimeFrameAction confirmedNotWorn() {
        // Releases the attempt with the same code that a 1x00 status of 2 produces.
        return measurement(sourceCommand, metricName, "REJECTED", 2, "RING_NOT_WORN");
    }

    private static int progressPercent(String command, int raw) {
        double divisor = 1.0;
        // Examples: 1101 with raw 100 gives floor(26.3) = 26, 1201 with raw 100 gives 25, 1901
        // with raw 1000 gives 20, and 1901 with raw 1 returns 1 directly. Results are clamped to 0
        // to 100.
        if ("1101".equals(command) || "1601".equals(command)) divisor = 3.8;
        else if ("1201".equals(command)) divisor = 3.9;
        else if ("1901".equals(command)) {
            if (raw == 1) return 1;
            divisor = 50.0;
        }
        return Math.max(0, Math.min(100, (int) Math.floor(raw / divisor)));
    }
}
