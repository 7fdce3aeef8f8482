/*
 * Turns one parsed RingFrame into an Observation that tells the caller which of battery percent
 * and charging state the frame sets. Type "02" frames are taken for any known command, and type
 * "01" only with command "0506". The command then selects how the payload is parsed. Every
 * rejection is a ProtocolException whose code names the failed check. Depending on command and
 * payload, an observation sets the percent, the charging state, or both.
 */
package com.welnolia.healthok.smartring;

public final class F01BatteryFrameDecoder {
    public enum ChargingState { UNKNOWN, NOT_CHARGING, CHARGING, FULL }

    /**
     * batteryPercent is null exactly when updatesBattery is false. chargingState is UNKNOWN
     * whenever updatesCharging is false, so a receiver copies only the flagged fields.
     */
    public static final class Observation {
        public final Integer batteryPercent;
        public final boolean updatesBattery;
        public final ChargingState chargingState;
        public final boolean updatesCharging;
        public final String sourceCommand;

        private Observation(
            Integer batteryPercent, boolean updatesBattery, ChargingState chargingState,
            boolean updatesCharging, String sourceCommand
        ) {
            this.batteryPercent = batteryPercent;
            this.updatesBattery = updatesBattery;
            this.chargingState = chargingState;
            this.updatesCharging = updatesCharging;
            this.sourceCommand = sourceCommand;
        }
    }

    public Observation decode(RingFrame frame) throws ProtocolException {
        if (frame == null) throw error("BATTERY_FRAME_MISSING");
        boolean batteryAutoReport = "01".equals(frame.type) && "0506".equals(frame.command);
        if (!"02".equals(frame.type) && !batteryAutoReport) {
            throw error("BATTERY_FRAME_TYPE_UNSUPPORTED");
        }
        switch (frame.command) {
            case "0501":
                return observation(parsePercent(frame.payload), ChargingState.UNKNOWN, false, frame.command);
            // Order matters here. A charging bucket is tested first, then "26" as full at 100%,
            // and only a three-character payload is read as a percent. So "85" is rejected, while
            // "085" gives 85 and NOT_CHARGING.
            case "0506":
                if (isChargingBucket(frame.payload)) {
                    return chargingOnly(ChargingState.CHARGING, frame.command);
                }
                if ("26".equals(frame.payload)) {
                    return observation(100, ChargingState.FULL, true, frame.command);
                }
                if (frame.payload == null || frame.payload.length() != 3) {
                    throw error("BATTERY_0506_PAYLOAD_UNSUPPORTED");
                }
                return observation(parsePercent(frame.payload), ChargingState.NOT_CHARGING, true, frame.command);
            case "1501":
                requireChargingBucket(frame.payload, "BATTERY_1501_PAYLOAD_UNSUPPORTED");
                return chargingOnly(ChargingState.CHARGING, frame.command);
            // Only checks that the payload is 1 to 3 digits; its value is not used.
            case "1500":
                requireNumericStatus(frame.payload, "BATTERY_1500_PAYLOAD_UNSUPPORTED");
                return chargingOnly(ChargingState.NOT_CHARGING, frame.command);
            case "1505":
                return observation(parsePercent(frame.payload), ChargingState.CHARGING, true, frame.command);
            // Only the payload "26" is accepted, and it reports FULL at 100%.
            case "1502":
                if (!"26".equals(frame.payload)) {
                    throw error("BATTERY_1502_PAYLOAD_UNSUPPORTED");
                }
                return observation(100, ChargingState.FULL, true, frame.command);
            // Like 0501, this sets the percent and leaves the charging state as it was.
            case "1506":
                return observation(parsePercent(frame.payload), ChargingState.UNKNOWN, false, frame.command);
            default:
                throw error("BATTERY_COMMAND_NOT_APPLICABLE");
        }
    }

    private Observation observation(
        Integer percent, ChargingState state, boolean updatesCharging, String command
    ) {
        return new Observation(percent, true, state, updatesCharging, command);
    }

    private Observation chargingOnly(ChargingState state, String command) {
        return new Observation(null, false, state, true, command);
    }

    /**
     * Accepts 1 to 3 ASCII digits up to 100: "7" gives 7, "101" fails as out of range, and "-5"
     * fails as non-numeric. Because the digit loop runs first, Integer.parseInt never sees a bad
     * string.
     */
    private int parsePercent(String payload) throws ProtocolException {
        if (payload == null || payload.isEmpty() || payload.length() > 3) {
            throw error("BAD_BATTERY_PERCENT_LENGTH");
        }
        for (int index = 0; index < payload.length(); index++) {
            char value = payload.charAt(index);
            if (value < '0' || value > '9') throw error("NON_NUMERIC_BATTERY_PERCENT");
        }
        int percent = Integer.parseInt(payload);
        if (percent > 100) throw error("BATTERY_PERCENT_OUT_OF_RANGE");
        return percent;
    }

    private void requireChargingBucket(String payload, String code) throws ProtocolException {
        if (!isChargingBucket(payload)) throw error(code);
    }

    /**
     * Matches only the exact two-character strings "11" through "15".
     */
    private boolean isChargingBucket(String payload) {
        if (payload == null || payload.length() != 2) return false;
        return "11".equals(payload) || "12".equals(payload) || "13".equals(payload)
            || "14".equals(payload) || "15".equals(payload);
    }

    private void requireNumericStatus(String payload, String code) throws ProtocolException {
        if (payload == null || payload.isEmpty() || payload.length() > 3) throw error(code);
        for (int index = 0; index < payload.length(); index++) {
            char value = payload.charAt(index);
            if (value < '0' || value > '9') throw error(code);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...).
     */
    private ProtocolException error(String code) {
        return new ProtocolException(code, "F01 battery frame rejected: " + code);
    }
}
