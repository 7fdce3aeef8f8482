/*
 * Encodes the fixed set of ASCII frames that local diagnostics may send: plain reads for six
 * commands, and history acknowledgements that end in a flag digit of 1 or 0. Each builder throws
 * SecurityException for a command outside its allowlist instead of building a frame.
 */
package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Builds the only reads and history acknowledgements allowed for local diagnostics. */
public final class F01LocalDiagnosticReadContract {
    private static final Set<String> READ_COMMANDS = Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList("0500", "0501", "0506", "0502", "0403", "0606")
    ));

    private F01LocalDiagnosticReadContract() {
    }

    public static byte[] request(String command) {
        if (!READ_COMMANDS.contains(command)) {
            throw new SecurityException("LOCAL_DIAGNOSTIC_READ_NOT_ALLOWED");
        }
        return ("DC0001" + command + "LT").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Allowed when HistorySyncPlan knows the command as a record command, or when the command is
     * "1402". For example, "1402" gives the ASCII bytes of "DC010214021LT".
     */
    public static byte[] historyFlowAck(String command) {
        if (HistorySyncPlan.forRecordCommand(command) == null && !"1402".equals(command)) {
            throw new SecurityException("LOCAL_HISTORY_FLOW_ACK_NOT_ALLOWED");
        }
        return ("DC0102" + command + "1LT").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Allowed only for commands HistorySyncPlan knows as completion commands. Uses the same prefix
     * as historyFlowAck but ends with flag "0" instead of "1".
     */
    public static byte[] preserveHistoryCompletion(String command) {
        if (HistorySyncPlan.forCompletionCommand(command) == null) {
            throw new SecurityException("LOCAL_HISTORY_COMPLETION_NOT_ALLOWED");
        }
        return ("DC0102" + command + "0LT").getBytes(StandardCharsets.US_ASCII);
    }
}
