/*
 * Builds ACK frames only after an allowlist check: flow ACKs for 1402 or a record command in the
 * vendor automatic history order, delete ACKs only for a completion command in that order; any
 * other value, null included, raises SecurityException. Each frame is "DC0102", the command, then
 * "1LT", so 1402 gives "DC010214021LT".
 */
package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;

/** Builds vendor history ACK frames only for allowed history commands. */
public final class HistoryAckContract {

    private HistoryAckContract() {
    }

    public static byte[] flowAck(String recordCommand) {
        if (!"1402".equals(recordCommand) && !matches(recordCommand, false)) {
            throw new SecurityException("HISTORY_FLOW_ACK_NOT_ALLOWED");
        }
        return frame(recordCommand);
    }

    public static byte[] completionAck(String completionCommand) {
        if (!matches(completionCommand, true)) {
            throw new SecurityException("HISTORY_DELETE_ACK_NOT_ALLOWED");
        }
        return frame(completionCommand);
    }

    private static boolean matches(String command, boolean completion) {
        for (HistorySyncPlan.Stage stage : HistorySyncPlan.VENDOR_AUTOMATIC_ORDER) {
            // Stages whose command of the requested kind is null are skipped.
            if ((completion ? stage.completionCommand : stage.recordCommand) != null
                    && (completion ? stage.completionCommand : stage.recordCommand).equals(command)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] frame(String command) {
        return ("DC0102" + command + "1LT").getBytes(StandardCharsets.US_ASCII);
    }
}
