/*
 * Holds the same sanitized fields as F01DiagnosticEvent's long format, but as a typed object that
 * toMap turns into a key-value map. All sanitizing happens once in the constructor, so each field
 * already holds its final value. Unlike the text line, an absent optional field is stored as null
 * here and its key is left out of the map, instead of being written as NONE.
 */
package com.welnolia.healthok.smartring;

import java.util.HashMap;
import java.util.Map;

/** Typed owner for diagnostic fields; payload bytes are only reported as a masked placeholder. */
final class F01DiagnosticRecord {
    final long generation;
    final long attemptId;
    final String stage;
    final String channel;
    final String command;
    final int payloadLength;
    final String maskedHex;
    final String error;
    final String result;

    private F01DiagnosticRecord(long generation, long attemptId, String stage, String channel,
            String command, int payloadLength, String error, String result) {
        // Negative generation and attempt values are clamped to 0, as in the text format.
        this.generation = Math.max(0L, generation);
        this.attemptId = Math.max(0L, attemptId);
        this.stage = token(stage);
        this.channel = optionalToken(channel);
        this.command = optionalToken(command);
        this.payloadLength = Math.max(0, payloadLength);
        // Uses the raw length, but maskedHex clamps it too, so a negative length still gives
        // "NONE".
        this.maskedHex = maskedHex(payloadLength);
        this.error = optionalToken(error);
        this.result = token(result);
    }

    static F01DiagnosticRecord create(long generation, long attemptId, String stage,
            String channel, String command, int payloadLength, String error, String result) {
        return new F01DiagnosticRecord(
            generation,
            attemptId,
            stage,
            channel,
            command,
            payloadLength,
            error,
            result
        );
    }

    /**
     * Builds a new HashMap on each call. The numbers are boxed as Long or Integer, and "type" is
     * always "diagnostic".
     */
    Map<String, Object> toMap() {
        Map<String, Object> value = new HashMap<>();
        value.put("type", "diagnostic");
        value.put("generation", generation);
        value.put("attemptId", attemptId);
        value.put("stage", stage);
        if (channel != null) {
            value.put("channel", channel);
        }
        if (command != null) {
            value.put("command", command);
        }
        value.put("payloadLength", payloadLength);
        value.put("maskedHex", maskedHex);
        if (error != null) {
            value.put("error", error);
        }
        value.put("result", result);
        return value;
    }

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
     * Null or empty becomes null, which toMap treats as absent; any other value goes through
     * token.
     */
    private static String optionalToken(String value) {
        return value == null || value.isEmpty() ? null : token(value);
    }

    /**
     * A 65-character value, or one with a space or hyphen, becomes REDACTED.
     */
    private static String token(String value) {
        if (value == null || value.length() > 64 || !value.matches("[A-Za-z0-9_]+")) {
            return "REDACTED";
        }
        return value;
    }
}
