/*
 * Buffers DC02 notification bytes across calls and splits them into frames ending in "LT",
 * returning only frames that neither start with the console step prefix nor equal the settings
 * write echo. An unterminated tail waits in pending for the next notification, and reset drops it.
 */
package com.welnolia.healthok.smartring;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Removes vendor console frames from DC02 notifications while passing other frames through. */
final class F01VendorDebugNotificationPolicy {

    private static final int MAX_BUFFER_BYTES = 1024;
    private static final String PREFIX = "DC03B021405curr step ";
    private static final String SETTINGS_WRITE_ECHO = "DC0010214000LT";

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    synchronized byte[] removeConsoleFrames(UUID characteristic, byte[] value) {
        if (!RingContract.WRITE_DC02.equals(characteristic) || value == null || value.length == 0) {
            return value;
        }
        pending.write(value, 0, value.length);
        byte[] bytes = pending.toByteArray();
        // Past 1024 buffered bytes the whole buffer is returned unfiltered and forgotten, bounding
        // memory when no terminator arrives.
        if (bytes.length > MAX_BUFFER_BYTES) {
            pending.reset();
            return bytes;
        }

        String text = new String(bytes, StandardCharsets.US_ASCII);
        ByteArrayOutputStream retained = new ByteArrayOutputStream(bytes.length);
        int frameStart = 0;
        int suffixStart;
        while ((suffixStart = text.indexOf("LT", frameStart)) >= 0) {
            String frame = text.substring(frameStart, suffixStart + 2);
            if (!frame.startsWith(PREFIX) && !SETTINGS_WRITE_ECHO.equals(frame)) {
                byte[] frameBytes = frame.getBytes(StandardCharsets.US_ASCII);
                retained.write(frameBytes, 0, frameBytes.length);
            }
            frameStart = suffixStart + 2;
        }
        // For example, pending "AB" plus "CLTDE" returns "ABCLT" and keeps "DE"; with no "LT" at
        // all the result is an empty array and every byte stays pending.
        pending.reset();
        if (frameStart < bytes.length) {
            pending.write(bytes, frameStart, bytes.length - frameStart);
        }
        return retained.toByteArray();
    }

    synchronized void reset() {
        pending.reset();
    }
}
