/*
 * Tests frame handling at three levels. RingFrameParser turns one complete ASCII frame into a
 * RingFrame or a coded ProtocolException. The frame is "DC", two length digits, a type, a command,
 * the payload and "LT". RingFrameStreamDecoder buffers notification chunks and parses each
 * complete frame, keeping a trailing partial one for the next chunk.
 * F01VendorDebugNotificationPolicy strips console frames and a settings echo from DC02 data only,
 * holding partial frames between calls until reset.
 */
package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RingFrameParser, RingFrameStreamDecoder and the vendor console filter on DC02. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    private final RingFrameParser parser = new RingFrameParser();

    @Test
    public void parserSplitsTypeCommandAndPayload() throws ProtocolException {
        // Traced: after "DC" and "03" come type "02", command "0501" and the three payload
        // characters "085". The 03 matches that payload length.
        RingFrame frame = parser.parse(ascii("DC03020501085LT"));
        assertEquals("02", frame.type);
        assertEquals("0501", frame.command);
        assertEquals("085", frame.payload);
        // A lower-case command comes back upper-case, and a frame may have an empty payload.
        assertEquals("0C00", parser.parse(ascii("DC00010c00LT")).command);
        assertEquals("0502", parser.parse(ascii("DC00020502LT")).command);
    }

    @Test
    public void parserRejectsMalformedFrames() {
        byte[] tooLarge = new byte[RingFrameParser.MAX_NORMAL_FRAME_BYTES + 1];
        Arrays.fill(tooLarge, (byte) '0');
        byte[] nonAscii = ascii("DC01020503xLT");
        // Index 10 is the first payload byte after the command, and 0xC3 lies outside ASCII.
        nonAscii[10] = (byte) 0xC3;
        rejected("TRUNCATED_FRAME", ascii("DC000105LT"));
        rejected("FRAME_TOO_LARGE", tooLarge);
        rejected("NON_ASCII_FRAME", nonAscii);
        // A control character such as a newline is rejected with the same code as a non-ASCII
        // byte.
        rejected("NON_ASCII_FRAME", ascii("DC01020503\nLT"));
        rejected("BAD_BOUNDARY", ascii("XC0102050311"));
        rejected("BAD_LENGTH", ascii("DCx10205031LT"));
        // The length field says 02, but only one payload character follows.
        rejected("LENGTH_MISMATCH", ascii("DC020205031LT"));
        rejected("UNKNOWN_TYPE", ascii("DC010305031LT"));
        rejected("COMMAND_BLOCKED", ascii("DC0002DF01LT"));
        rejected("UNKNOWN_COMMAND", ascii("DC00029999LT"));
    }

    @Test
    public void streamDecoderJoinsSplitFramesAndSplitsJoinedOnes() throws ProtocolException {
        RingFrameStreamDecoder decoder = new RingFrameStreamDecoder();
        // An unfinished frame stays in the buffer and yields nothing.
        assertTrue(decoder.append(ascii("DC0302050")).isEmpty());
        // This chunk completes the first frame and holds a whole second one. It also starts a
        // third with "DC00", which waits for the next call.
        List<RingFrame> frames = decoder.append(ascii("1085LTDC010205031LTDC00"));
        assertEquals(2, frames.size());
        assertEquals("085", frames.get(0).payload);
        assertEquals("0503", frames.get(1).command);
        assertEquals("1103", decoder.append(ascii("021103LT")).get(0).command);
        // A null chunk yields an empty list rather than throwing.
        assertTrue(decoder.append(null).isEmpty());
    }

    @Test
    public void streamDecoderDropsARejectedFrameAndGoesOn() throws ProtocolException {
        RingFrameStreamDecoder decoder = new RingFrameStreamDecoder();
        try {
            // The bad frame throws, but the "DC00" after it survives, and the next chunk completes
            // it.
            decoder.append(ascii("DC00029999LTDC00"));
            fail();
        } catch (ProtocolException expected) {
            assertEquals("UNKNOWN_COMMAND", expected.code);
        }
        assertEquals("0503", decoder.append(ascii("010503LT")).get(0).command);
    }

    @Test
    public void streamDecoderDropsItsBufferOnOverflow() throws ProtocolException {
        RingFrameStreamDecoder decoder = new RingFrameStreamDecoder();
        // This many bytes with no terminator throw BUFFER_OVERFLOW. Afterwards the buffer is
        // empty, so the next frame parses alone.
        byte[] noTerminator = new byte[RingFrameParser.MAX_NORMAL_FRAME_BYTES * 2 + 1];
        Arrays.fill(noTerminator, (byte) 'D');
        try {
            decoder.append(noTerminator);
            fail();
        } catch (ProtocolException expected) {
            assertEquals("BUFFER_OVERFLOW", expected.code);
        }
        assertEquals("0501", decoder.append(ascii("DC03020501085LT")).get(0).command);
    }

    @Test
    public void consoleFramesAndTheSettingsEchoAreDroppedOnDc02Only() {
        F01VendorDebugNotificationPolicy policy = new F01VendorDebugNotificationPolicy();
        String console = "DC03B021405curr step 123LT";
        String echo = "DC0010214000LT";
        String battery = "DC03020501085LT";
        // On WRITE_DC02 the console frame and the echo are removed around the battery frame, which
        // passes unchanged.
        assertEquals(battery, text(policy.removeConsoleFrames(RingContract.WRITE_DC02,
                ascii(console + battery + echo))));
        byte[] onDc01 = ascii(console);
        // On NOTIFY_DC01 the same console bytes pass through untouched.
        assertArrayEquals(onDc01, policy.removeConsoleFrames(RingContract.NOTIFY_DC01, onDc01));
    }

    @Test
    public void aPartialFrameIsKeptForTheNextNotification() {
        F01VendorDebugNotificationPolicy policy = new F01VendorDebugNotificationPolicy();
        // The first half of a console frame yields nothing. Its rest is dropped along with it once
        // the next chunk completes it.
        assertEquals("", text(policy.removeConsoleFrames(RingContract.WRITE_DC02,
                ascii("DC03B021405curr st"))));
        assertEquals("DC010205031LT", text(policy.removeConsoleFrames(RingContract.WRITE_DC02,
                ascii("ep 9LTDC010205031LT"))));
        policy.removeConsoleFrames(RingContract.WRITE_DC02, ascii("DC0102"));
        // reset discards the held "DC0102"; without it, those bytes would be joined to the next
        // frame.
        policy.reset();
        assertEquals("DC00021103LT", text(policy.removeConsoleFrames(RingContract.WRITE_DC02,
                ascii("DC00021103LT"))));
    }

    private void rejected(String code, byte[] bytes) {
        try {
            parser.parse(bytes);
            fail(code);
        } catch (ProtocolException expected) {
            assertEquals(code, expected.code);
        }
    }

    /**
     * ISO_8859_1 maps each char to one byte, so byte indexes match string indexes.
     */
    static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.US_ASCII);
    }
}
