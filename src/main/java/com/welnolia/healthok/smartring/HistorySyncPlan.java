/*
 * Fixed table of history record types in the order an automatic sync pulls them, pairing each
 * record request command with the command that completes it. The lookups scan the list in order
 * and return null when no stage matches, and the blocked flags decide whether automatic sync may
 * run at all.
 */
package com.welnolia.healthok.smartring;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pure 0502 store-order contract. The order starts with sleep
 * ({@code 1400} -> {@code 1401}).
 */
public final class HistorySyncPlan {
    /**
     * Immutable once built, and the package-private constructor keeps stage creation inside this
     * package.
     */
    public static final class Stage {
        public final String recordType;
        public final String recordCommand;
        /** Null for current/instantaneous steps (`1303`). */
        public final String completionCommand;
        /** When true for any stage, automatic 0502 sync is not allowed. */
        public final boolean productionBlocked;

        Stage(String recordType,
              String recordCommand,
              String completionCommand,
              boolean productionBlocked) {
            this.recordType = recordType;
            this.recordCommand = recordCommand;
            this.completionCommand = completionCommand;
            this.productionBlocked = productionBlocked;
        }
    }

    /** Record stages in automatic sync order. */
    public static final List<Stage> VENDOR_AUTOMATIC_ORDER =
            Collections.unmodifiableList(Arrays.asList(
                    new Stage("sleep", "1400", "1401", false),
                    new Stage("heart_rate", "1105", "1106", false),
                    new Stage("blood_oxygen", "1205", "1206", false),
                    new Stage("steps", "1300", "1301", false),
                    new Stage("blood_pressure", "1605", "1606", false),
                    new Stage("temperature", "1800", "1801", false),
                    new Stage("stress", "1905", "1906", false),
                    new Stage("current_steps", "1303", null, false)
            ));

    private HistorySyncPlan() {
        // Pure decision holder.
    }

    /** True only when no stage is production-blocked. */
    public static boolean automatic0502Allowed() {
        // With the stages as listed, every flag is false, so this returns true.
        for (Stage stage : VENDOR_AUTOMATIC_ORDER) {
            if (stage.productionBlocked) return false;
        }
        return true;
    }

    public static Stage forRecordCommand(String command) {
        for (Stage stage : VENDOR_AUTOMATIC_ORDER) {
            // Calling equals on the stage value means a null command matches nothing and the
            // method returns null.
            if (stage.recordCommand.equals(command)) return stage;
        }
        return null;
    }

    public static Stage forCompletionCommand(String command) {
        for (Stage stage : VENDOR_AUTOMATIC_ORDER) {
            // The null guard skips current steps, the only stage without a completion command, so
            // no completion command maps to it.
            if (stage.completionCommand != null
                    && stage.completionCommand.equals(command)) {
                return stage;
            }
        }
        return null;
    }
}
