/*
 * Reassembles frames from byte chunks that arrive split or joined. It cuts the buffer at each LT
 * terminator and passes each piece to RingFrameParser. Unfinished bytes stay in the shared buffer
 * between calls, which is why append and reset are synchronized.
 */
package com.welnolia.healthok.smartring;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class RingFrameStreamDecoder {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final RingFrameParser parser = new RingFrameParser();

    public synchronized List<RingFrame> append(byte[] bytes) throws ProtocolException {
        if (bytes == null || bytes.length == 0) return new ArrayList<>();
        pending.write(bytes, 0, bytes.length);
        // More than 512 buffered bytes, twice the parser limit, clears the whole buffer and
        // throws, even when complete frames are inside.
        if (pending.size() > RingFrameParser.MAX_NORMAL_FRAME_BYTES * 2) {
            reset();
            throw new ProtocolException("BUFFER_OVERFLOW", "SmartRing frame buffer overflow");
        }
        byte[] data = pending.toByteArray();
        int start = 0;
        List<RingFrame> frames = new ArrayList<>();
        // Frames end with the "LT" terminator; any trailing partial frame stays buffered.
        for (int index = 0; index + 1 < data.length; index++) {
            if (data[index] == 'L' && data[index + 1] == 'T') {
                int length = index + 2 - start;
                byte[] frame = new byte[length];
                System.arraycopy(data, start, frame, 0, length);
                try {
                    frames.add(parser.parse(frame));
                } catch (ProtocolException error) {
                    // The rejected frame is dropped, so the next append starts after it.
                    pending.reset();
                    pending.write(data, index + 2, data.length - index - 2);
                    throw error;
                }
                start = index + 2;
                // Skips the T so that scanning resumes after the terminator. Example:
                // DC00010100LTDC0 yields one frame and keeps DC0 buffered.
                index++;
            }
        }
        // When no terminator was found, start stays 0 and all bytes remain buffered for the next
        // append.
        if (start > 0) {
            pending.reset();
            pending.write(data, start, data.length - start);
        }
        return frames;
    }

    public synchronized void reset() {
        pending.reset();
    }
}
