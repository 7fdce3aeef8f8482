/*
 * Builds acknowledgement frames for the three realtime report commands in ALLOWED, and refuses any
 * other command with SecurityException.
 */
package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class RealtimeReportAckContract {
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList("1900", "1902", "1903"));

    private RealtimeReportAckContract() {
    }

    public static boolean requiresAck(String command) {
        return ALLOWED.contains(command);
    }

    public static byte[] frame(String command) {
        if (!requiresAck(command)) throw new SecurityException("REALTIME_REPORT_ACK_NOT_ALLOWED");
        // Example: 1902 gives DC010219021LT in ASCII, that is length 01, type 02 and a one-digit
        // payload of 1.
        return ("DC0102" + command + "1LT").getBytes(StandardCharsets.US_ASCII);
    }
}
