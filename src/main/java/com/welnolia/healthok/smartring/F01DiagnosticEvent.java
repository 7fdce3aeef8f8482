/*
 * Renders diagnostic fields as one space-separated key=value line in a fixed order. Negative
 * numbers are clamped to 0, and any text that is not 1 to 64 letters, digits or underscores
 * becomes REDACTED. The longer overload adds attemptId, channel and a masked payload placeholder
 * that shows only the payload length.
 */
package com.welnolia.healthok.smartring;

/** Canonical, tokenized diagnostic encoding. */
final class F01DiagnosticEvent {
    private F01DiagnosticEvent() {}

    static String format(long generation, String stage, String command, int payloadLength,
            String error, String result) {
        return "generation=" + Math.max(0L, generation)
            + " stage=" + token(stage)
            + " command=" + optionalToken(command)
            + " payloadLength=" + Math.max(0, payloadLength)
            + " error=" + optionalToken(error)
            + " result=" + token(result);
    }

    static String format(long generation, long attemptId, String stage, String channel,
            String command, int payloadLength, String error, String result) {
        return "generation=" + Math.max(0L, generation)
            + " attemptId=" + Math.max(0L, attemptId)
            + " stage=" + token(stage)
            + " channel=" + optionalToken(channel)
            + " command=" + optionalToken(command)
            + " payloadLength=" + Math.max(0, payloadLength)
            + " maskedHex=" + maskedHex(payloadLength)
            + " error=" + optionalToken(error)
            + " result=" + token(result);
    }

    /**
     * Writes one "XX" per byte, joined by underscores and capped at 64 bytes. Length 3 gives
     * "XX_XX_XX", and 0 or a negative length gives "NONE". The bytes*3-1 capacity is exactly the
     * output size.
     */
    private static String maskedHex(int length) {
        int bytes = Math.max(0, Math.min(length, 64));
        if (bytes == 0) return "NONE";
        StringBuilder output = new StringBuilder(bytes * 3 - 1);
        for (int index = 0; index < bytes; index++) {
            if (index > 0) output.append('_');
            output.append("XX");
        }
        return output.toString();
    }

    /**
     * A null or empty optional field prints NONE, while a missing required field prints REDACTED
     * through token.
     */
    private static String optionalToken(String value) {
        return value == null || value.isEmpty() ? "NONE" : token(value);
    }

    private static String token(String value) {
        if (value == null || value.length() > 64 || !value.matches("[A-Za-z0-9_]+")) {
            return "REDACTED";
        }
        return value;
    }
}
