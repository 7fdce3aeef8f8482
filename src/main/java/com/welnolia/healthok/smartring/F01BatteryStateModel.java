/*
 * Keeps the latest battery percent and charging state for one connection generation. apply feeds
 * it decoded frames, and connect, expire and disconnect wipe it. A frame is accepted only for the
 * current generation and with a frame sequence higher than any seen since connect. Accepted values
 * are merged field by field using the decoder's update flags. Every call returns a new Snapshot
 * copy of the current fields.
 */
package com.welnolia.healthok.smartring;

/** Holds a battery/charging pair that cannot cross connection, freshness, or expiry boundaries. */
public final class F01BatteryStateModel {
    public enum Freshness { UNAVAILABLE, FRESH, EXPIRED }

    public static final class Snapshot {
        public final Integer batteryPercent;
        public final F01BatteryFrameDecoder.ChargingState chargingState;
        public final String sourceCommand;
        public final long connectionGeneration;
        public final Long frameSequence;
        public final Long observedAtEpochMillis;
        public final Freshness freshness;

        private Snapshot(
            Integer batteryPercent,
            F01BatteryFrameDecoder.ChargingState chargingState,
            String sourceCommand,
            long connectionGeneration,
            Long frameSequence,
            Long observedAtEpochMillis,
            Freshness freshness
        ) {
            this.batteryPercent = batteryPercent;
            this.chargingState = chargingState;
            this.sourceCommand = sourceCommand;
            this.connectionGeneration = connectionGeneration;
            this.frameSequence = frameSequence;
            this.observedAtEpochMillis = observedAtEpochMillis;
            this.freshness = freshness;
        }
    }

    public static final class ApplyResult {
        public final boolean accepted;
        public final String rejectionCode;
        public final Snapshot snapshot;

        private ApplyResult(boolean accepted, String rejectionCode, Snapshot snapshot) {
            this.accepted = accepted;
            this.rejectionCode = rejectionCode;
            this.snapshot = snapshot;
        }
    }

    private final F01BatteryFrameDecoder decoder = new F01BatteryFrameDecoder();
    /**
     * Starts at 0, so the first connect needs a generation of at least 1, and each later one must
     * be strictly greater. For example, 1 then 3 is accepted, and 3 again is refused.
     */
    private long connectionGeneration;
    private boolean connected;
    /**
     * Unlike acceptedFrameSequence, this records every sequence that passes the ordering checks,
     * even when decoding then fails. So a rejected frame 5 still blocks a later frame 5 or 4.
     */
    private long lastSeenFrameSequence;
    private Integer batteryPercent;
    private F01BatteryFrameDecoder.ChargingState chargingState =
        F01BatteryFrameDecoder.ChargingState.UNKNOWN;
    private String sourceCommand;
    private Long acceptedFrameSequence;
    private Long observedAtEpochMillis;
    private Freshness freshness = Freshness.UNAVAILABLE;

    /**
     * A new connection starts UNAVAILABLE instead of carrying over the previous connection's
     * reading.
     */
    public Snapshot connect(long generation) {
        if (generation <= 0) throw new IllegalArgumentException("INVALID_CONNECTION_GENERATION");
        if (generation <= connectionGeneration) {
            throw new IllegalArgumentException("CONNECTION_GENERATION_NOT_MONOTONIC");
        }
        connectionGeneration = generation;
        connected = true;
        lastSeenFrameSequence = 0;
        clear(Freshness.UNAVAILABLE);
        return snapshot();
    }

    public ApplyResult apply(
        RingFrame frame, long generation, long frameSequence, long observedAtEpochMillis
    ) {
        // These checks run before any state changes, so a rejection here leaves the model exactly
        // as it was.
        if (!connected) return rejected("BATTERY_CONNECTION_UNAVAILABLE");
        if (generation != connectionGeneration) return rejected("BATTERY_GENERATION_MISMATCH");
        if (frameSequence <= 0) return rejected("BATTERY_FRAME_SEQUENCE_UNAVAILABLE");
        if (observedAtEpochMillis <= 0) return rejected("BATTERY_OBSERVED_AT_UNAVAILABLE");
        if (frameSequence <= lastSeenFrameSequence) {
            return rejected("BATTERY_FRAME_SEQUENCE_NOT_MONOTONIC");
        }
        // Advanced before decoding, so a frame that fails to decode still uses up its sequence
        // number.
        lastSeenFrameSequence = frameSequence;
        try {
            F01BatteryFrameDecoder.Observation value = decoder.decode(frame);
            // Merge example: 0501 with "080" sets 80 and leaves charging UNKNOWN. A later 1501
            // with "12" keeps 80 and sets CHARGING.
            if (value.updatesBattery) {
                this.batteryPercent = value.batteryPercent;
            }
            if (value.updatesCharging) {
                this.chargingState = value.chargingState;
            }
            // Source command, sequence, time and FRESH describe the latest accepted frame, even if
            // that frame set only one of the two values.
            sourceCommand = value.sourceCommand;
            acceptedFrameSequence = frameSequence;
            this.observedAtEpochMillis = observedAtEpochMillis;
            freshness = Freshness.FRESH;
            return new ApplyResult(true, null, snapshot());
        } catch (ProtocolException error) {
            return rejected(error.code);
        }
    }

    /**
     * Clears the values but keeps connected and the generation. A later frame of the same
     * generation with a higher sequence can therefore make the state FRESH again.
     */
    public Snapshot expire() {
        clear(Freshness.EXPIRED);
        return snapshot();
    }

    /**
     * After this, apply rejects every frame until connect is called with a higher generation.
     * Snapshots still report the old generation number.
     */
    public Snapshot disconnect() {
        connected = false;
        clear(Freshness.EXPIRED);
        return snapshot();
    }

    public Snapshot snapshot() {
        return new Snapshot(
            batteryPercent, chargingState, sourceCommand, connectionGeneration,
            acceptedFrameSequence, observedAtEpochMillis, freshness
        );
    }

    private ApplyResult rejected(String rejectionCode) {
        return new ApplyResult(false, rejectionCode, snapshot());
    }

    private void clear(Freshness nextFreshness) {
        batteryPercent = null;
        chargingState = F01BatteryFrameDecoder.ChargingState.UNKNOWN;
        sourceCommand = null;
        acceptedFrameSequence = null;
        observedAtEpochMillis = null;
        freshness = nextFreshness;
    }
}
