/*
 * Holds the type, upper-cased command and payload of one frame that RingFrameParser has validated.
 */
package com.welnolia.healthok.smartring;

public final class RingFrame {
    public final String type;
    public final String command;
    public final String payload;

    RingFrame(String type, String command, String payload) {
        this.type = type;
        this.command = command;
        this.payload = payload;
    }
}
