/*
 * Sorts command codes into failure scopes: measurement prefixes are checked first, then a fixed
 * set of auxiliary codes plus any history record or completion command known to HistorySyncPlan,
 * and everything else, null included, is unknown. The scope decides whether a failed frame clears
 * the current measurement attempt.
 */
package com.welnolia.healthok.smartring;

final class F01SemanticFrameFailurePolicy {

    enum Scope {
        AUXILIARY_DATA,
        MEASUREMENT,
        UNKNOWN_DATA
    }

    private F01SemanticFrameFailurePolicy() {
    }

    static Scope scopeFor(String command) {
        if (command == null) {
            return Scope.UNKNOWN_DATA;
        }
        // Because the prefix test runs first, any history command starting with one of these
        // prefixes is classed as measurement, not auxiliary.
        if (isMeasurementCommand(command)) {
            return Scope.MEASUREMENT;
        }
        if ("1303".equals(command)
                || "1402".equals(command)
                || "0501".equals(command)
                || "0506".equals(command)
                || "1500".equals(command)
                || "1501".equals(command)
                || "1502".equals(command)
                || "1505".equals(command)
                || "1506".equals(command)
                || HistorySyncPlan.forRecordCommand(command) != null
                || HistorySyncPlan.forCompletionCommand(command) != null) {
            return Scope.AUXILIARY_DATA;
        }
        return Scope.UNKNOWN_DATA;
    }

    static boolean disconnectsTransport(String command) {
        return false;
    }

    static boolean clearsMeasurementAttempt(String command) {
        // Progress codes 1101, 1201, 1601 and 1901 are measurement scope but leave the attempt in
        // place; for example "1102" clears it while "1101" does not.
        return scopeFor(command) == Scope.MEASUREMENT && !isProgressCommand(command);
    }

    private static boolean isMeasurementCommand(String command) {
        return command.startsWith("01")
                || command.startsWith("02")
                || command.startsWith("07")
                || command.startsWith("08")
                || command.startsWith("09")
                || command.startsWith("11")
                || command.startsWith("12")
                || command.startsWith("16")
                || command.startsWith("19");
    }

    private static boolean isProgressCommand(String command) {
        return "1101".equals(command)
                || "1201".equals(command)
                || "1601".equals(command)
                || "1901".equals(command);
    }
}
