/*
 * Validates one complete ASCII frame and splits it into type, command and payload. The layout is
 * DC, two decimal length digits, two type digits, four command characters, the payload and LT. The
 * payload's length must equal the length field.
 */
package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;

public final class RingFrameParser {
    public static final int MAX_NORMAL_FRAME_BYTES = 256;

    public RingFrame parse(byte[] bytes) throws ProtocolException {
        // Twelve bytes is a frame with an empty payload; 256 bytes is the cap for a normal frame.
        if (bytes == null || bytes.length < 12) throw error("TRUNCATED_FRAME");
        if (bytes.length > MAX_NORMAL_FRAME_BYTES) throw error("FRAME_TOO_LARGE");
        String frame = new String(bytes, StandardCharsets.US_ASCII);
        // Only printable ASCII 0x20 to 0x7E is allowed, which also rejects bytes that decoded to
        // the replacement character.
        if (!isAscii(frame)) throw error("NON_ASCII_FRAME");
        if (!frame.startsWith("DC") || !frame.endsWith("LT")) throw error("BAD_BOUNDARY");
        int length;
        try {
            length = Integer.parseInt(frame.substring(2, 4));
        } catch (NumberFormatException ex) {
            throw error("BAD_LENGTH");
        }
        String type = frame.substring(4, 6);
        // Upper-cased so that lowercase hex letters, such as 0c00, match the command sets.
        String command = frame.substring(6, 10).toUpperCase();
        String payload = frame.substring(10, frame.length() - 2);
        if (payload.length() != length) throw error("LENGTH_MISMATCH");
        if (!"01".equals(type) && !"02".equals(type)) throw error("UNKNOWN_TYPE");
        // 0502 is in BLOCKED_COMMANDS but is accepted here, and it also passes the unknown-command
        // check below.
        if (RingContract.BLOCKED_COMMANDS.contains(command) && !"0502".equals(command)) throw error("COMMAND_BLOCKED");
        if (!RingContract.KNOWN_COMMANDS.contains(command) &&
                !RingContract.HISTORY_COMMANDS.contains(command) &&
                !"0502".equals(command)) throw error("UNKNOWN_COMMAND");
        return new RingFrame(type, command, payload);
    }

    private boolean isAscii(String value) {
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current < 0x20 || current > 0x7e) return false;
        }
        return true;
    }

    private ProtocolException error(String code) {
        return new ProtocolException(code, "SmartRing frame rejected: " + code);
    }
}
