/*
 * Validates realtime frames from the ring and turns result frames into RealtimeMetricEvent values.
 * The channel-aware decode first requires the notify or write characteristic. It then checks that
 * the frame's type and command belong on that channel. Both public entries share a private decode
 * that switches on the command. Start, wear, progress and stop frames are only checked for shape
 * and yield null; result frames are parsed, range-checked and returned as events. Any malformed or
 * out-of-range payload raises ProtocolException with a code.
 */
package com.welnolia.healthok.smartring;

import java.util.UUID;

public final class RealtimeMetricDecoder {
    public RealtimeMetricEvent decode(UUID characteristic, RingFrame frame) throws ProtocolException {
        boolean notify = RingContract.NOTIFY_DC01.equals(characteristic);
        boolean write = RingContract.WRITE_DC02.equals(characteristic);
        if (!notify && !write) throw error("UNKNOWN_NOTIFICATION_CHARACTERISTIC");
        // Start responses must arrive on the notify characteristic with type 01, and realtime
        // reports on the write characteristic with type 02. Any other combination is reported as
        // COMMAND_ON_WRONG_CHANNEL.
        boolean startResponse = notify && "01".equals(frame.type) &&
                RingContract.DC01_START_RESPONSE_COMMANDS.contains(frame.command);
        boolean realtimeReport = write && "02".equals(frame.type) &&
                RingContract.DC02_REALTIME_REPORT_COMMANDS.contains(frame.command);
        if (!startResponse && !realtimeReport) throw error("COMMAND_ON_WRONG_CHANNEL");
        return decode(frame, write);
    }

    /**
     * Channel-free entry that skips the characteristic and type checks.
     */
    public RealtimeMetricEvent decode(RingFrame frame) throws ProtocolException {
        return decode(frame, false);
    }

    private RealtimeMetricEvent decode(RingFrame frame, boolean write) throws ProtocolException {
        if (frame == null) throw error("REALTIME_FRAME_MISSING");
        switch (frame.command) {
            case "0100":
            case "0200":
            case "0700":
            case "0900":
                // A start response carries a single status digit and produces no event.
                requireDigits(frame.payload, 1, "BAD_START_STATUS_LENGTH");
                return null;
            case "0802":
                // A one-digit payload is a start status; anything longer is the temperature reading itself.
                if (frame.payload != null && frame.payload.length() == 1) {
                    requireDigits(frame.payload, 1, "BAD_START_STATUS_LENGTH");
                    return null;
                }
                return temperature(frame);
            case "1100":
            case "1200":
            case "1600":
            case "1900":
                requireDigits(frame.payload, 1, "BAD_WEAR_STATUS_LENGTH");
                if (!"1".equals(frame.payload) && !"2".equals(frame.payload)) throw error("UNKNOWN_WEAR_STATUS");
                return null;
            case "1101":
            case "1201":
            case "1601":
            case "1901":
                // A progress frame carries one to six digits and produces no event.
                requireDigitsBetween(frame.payload, 1, 6, "BAD_PROGRESS_LENGTH");
                return null;
            case "1102":
                return metric(frame, "heart_rate", 20, 250, "HEART_RATE_OUT_OF_SAFE_RANGE");
            case "1103":
            case "1203":
            case "1603":
            case "1903":
                if (!frame.payload.isEmpty()) throw error("BAD_STOP_PAYLOAD");
                return null;
            case "1202":
                return metric(frame, "blood_oxygen", 50, 100, "BLOOD_OXYGEN_OUT_OF_SAFE_RANGE");
            case "1602":
                return bloodPressure(frame);
            case "1902":
                return stress(frame);
            // Any other command yields null without payload checks. The channel-aware entry only
            // lets start and realtime report commands reach this point.
            default:
                return null;
        }
    }

    // Payload layout: pulse (3 digits), diastolic (3 digits), systolic (3 digits).
    private RealtimeMetricEvent bloodPressure(RingFrame f) throws ProtocolException {
        // Example: payload 072080120 gives pulse 72, diastolic 80 and systolic 120. It passes
        // because systolic is not below diastolic, and the event puts systolic in both value and
        // decimalValue.
        requireDigits(f.payload, 9, "BAD_BLOOD_PRESSURE_LENGTH");
        int pulse = Integer.parseInt(f.payload.substring(0, 3));
        int diastolic = Integer.parseInt(f.payload.substring(3, 6));
        int systolic = Integer.parseInt(f.payload.substring(6, 9));
        if (pulse < 20 || pulse > 250 || diastolic < 20 || diastolic > 200 ||
                systolic < 40 || systolic > 300 || systolic < diastolic) {
            throw error("BLOOD_PRESSURE_OUT_OF_SAFE_RANGE");
        }
        return new RealtimeMetricEvent("blood_pressure", f.command, f.payload, systolic, systolic, systolic, diastolic, pulse, false);
    }

    private RealtimeMetricEvent temperature(RingFrame f) throws ProtocolException {
        requireDigitsBetween(f.payload, 3, 6, "BAD_TEMPERATURE_LENGTH");
        // The raw reading is divided by 256: raw 8960 gives 35.0, so only raw 5120 through 11520
        // falls within 20 to 45.
        int raw = Integer.parseInt(f.payload);
        double temperature = raw / 256.0d;
        if (raw <= 100 || temperature < 20.0d || temperature > 45.0d) {
            throw error("TEMPERATURE_OUT_OF_SAFE_RANGE");
        }
        // Marked terminal, so the transition ends the session on this result without waiting for a
        // completion frame.
        return new RealtimeMetricEvent("skin_temperature", f.command, f.payload, raw, temperature, -1, -1, -1, true);
    }

    private RealtimeMetricEvent stress(RingFrame f) throws ProtocolException {
        // One to three digits are allowed, so values up to 999 parse before the 0 to 100 range
        // check.
        requireDigitsBetween(f.payload, 1, 3, "BAD_STRESS_LENGTH");
        int value = Integer.parseInt(f.payload);
        if (value < 0 || value > 100) throw error("STRESS_OUT_OF_SAFE_RANGE");
        return new RealtimeMetricEvent("stress", f.command, f.payload, value, value, -1, -1, -1, false);
    }

    private RealtimeMetricEvent metric(RingFrame f, String name, int min, int max, String code)
            throws ProtocolException {
        // Two or three digits are required: for heart rate, payload 72 passes, while 15 or 255
        // falls outside 20 to 250 and throws the given code.
        requireDigitsBetween(f.payload, 2, 3, "BAD_METRIC_LENGTH");
        int value = Integer.parseInt(f.payload);
        if (value < min || value > max) throw error(code);
        // The short constructor leaves systolic, diastolic and pulse at -1 and terminal false.
        return new RealtimeMetricEvent(name, f.command, f.payload, value);
    }

    /**
     * A wrong length reports the caller's code; any non-digit character reports
     * NON_NUMERIC_PAYLOAD.
     */
    private void requireDigits(String value, int length, String code) throws ProtocolException {
        if (value == null || value.length() != length) throw error(code);
        for (int i = 0; i < value.length(); i++) {
            if (!isAsciiDigit(value.charAt(i))) throw error("NON_NUMERIC_PAYLOAD");
        }
    }

    private void requireDigitsBetween(String value, int min, int max, String code) throws ProtocolException {
        if (value == null || value.length() < min || value.length() > max) throw error(code);
        for (int i = 0; i < value.length(); i++) {
            if (!isAsciiDigit(value.charAt(i))) throw error("NON_NUMERIC_PAYLOAD");
        }
    }

    private ProtocolException error(String code) {
        return new ProtocolException(code, "Realtime frame rejected: " + code);
    }

    /**
     * Only ASCII 0 to 9 count, unlike Character.isDigit, which also accepts other Unicode digits.
     */
    private boolean isAsciiDigit(char value) {
        return value >= '0' && value <= '9';
    }
}
