package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;

/** Builds the only battery requests that may be sent to the ring. */
public final class F01BatteryCommandContract {
    private F01BatteryCommandContract() {
    }

    /**
     * Only "0501" and "0506" pass; anything else, null included, throws before bytes are built.
     * Example: "0501" gives the 12 ASCII bytes of "DC00010501LT".
     */
    public static byte[] request(String command) {
        if (!"0501".equals(command) && !"0506".equals(command)) {
            throw new SecurityException("BATTERY_REQUEST_NOT_ALLOWED");
        }
        return ("DC0001" + command + "LT").getBytes(StandardCharsets.US_ASCII);
    }
}
