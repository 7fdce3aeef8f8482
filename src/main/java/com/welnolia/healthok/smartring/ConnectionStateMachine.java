/*
 * Tracks the smart-ring connection lifecycle as one synchronized State and refuses any move not
 * listed for the current state. The normal path runs SCANNING, CANDIDATE, CONNECTING, DISCOVERING,
 * SUBSCRIBING, IDENTITY_READ, API_BIND_CONFIRMED, TIME_SYNC, SETTINGS_SYNC and HISTORY_SYNC to
 * READY. Failures branch to DISCONNECTED, RETRY_WAITING, PROTOCOL_ERROR or a blocked state. Only
 * reset ignores the table and returns to IDLE from anywhere.
 */
package com.welnolia.healthok.smartring;

import java.util.EnumSet;
import java.util.Set;

public final class ConnectionStateMachine {
    public enum State {
        IDLE,
        SCANNING,
        CANDIDATE,
        CONNECTING,
        DISCOVERING,
        SUBSCRIBING,
        IDENTITY_READ,
        API_BIND_CONFIRMED,
        TIME_SYNC,
        SETTINGS_SYNC,
        HISTORY_SYNC,
        READY,
        PERMISSION_DENIED,
        BLUETOOTH_OFF,
        DISCONNECTED,
        RETRY_WAITING,
        BLOCKED_IDENTITY_UNAVAILABLE,
        BLOCKED_BY_OTHER_USER,
        PROTOCOL_ERROR
    }

    private State state = State.IDLE;

    public synchronized State current() {
        return state;
    }

    /**
     * A refused move throws and leaves the state unchanged. No state lists itself as a target, so
     * a repeat such as SCANNING to SCANNING is refused too.
     */
    public synchronized void transition(State target) {
        if (!allowed(state).contains(target)) {
            throw new IllegalStateException("Invalid SmartRing transition " + state + " -> " + target);
        }
        state = target;
    }

    public synchronized void reset() {
        state = State.IDLE;
    }

    /**
     * Builds a new EnumSet on each call. READY, PROTOCOL_ERROR and both BLOCKED states fall to
     * default and can only move to IDLE, so leaving them takes transition(IDLE) or reset.
     */
    private Set<State> allowed(State source) {
        switch (source) {
            case IDLE:
                return EnumSet.of(
                    State.SCANNING, State.PERMISSION_DENIED, State.BLUETOOTH_OFF,
                    State.DISCONNECTED, State.PROTOCOL_ERROR,
                    State.BLOCKED_IDENTITY_UNAVAILABLE
                );
            case SCANNING:
                return EnumSet.of(
                    State.CANDIDATE, State.IDLE, State.PERMISSION_DENIED,
                    State.BLUETOOTH_OFF, State.PROTOCOL_ERROR
                );
            case CANDIDATE:
                return EnumSet.of(
                    State.CONNECTING, State.SCANNING, State.IDLE,
                    State.PERMISSION_DENIED, State.PROTOCOL_ERROR
                );
            // After connecting starts, IDLE and SCANNING cannot be reached directly. The machine
            // must first pass through DISCONNECTED or RETRY_WAITING, both of which lead to IDLE.
            case CONNECTING:
                return EnumSet.of(
                    State.DISCOVERING, State.DISCONNECTED, State.RETRY_WAITING
                );
            case DISCOVERING:
                return EnumSet.of(
                    State.SUBSCRIBING, State.PROTOCOL_ERROR, State.DISCONNECTED,
                    State.RETRY_WAITING
                );
            case SUBSCRIBING:
                return EnumSet.of(
                    State.IDENTITY_READ, State.PROTOCOL_ERROR, State.DISCONNECTED,
                    State.RETRY_WAITING
                );
            // Identity reading may end in either blocked state but, unlike the earlier steps,
            // cannot go to PROTOCOL_ERROR or RETRY_WAITING.
            case IDENTITY_READ:
                return EnumSet.of(
                    State.API_BIND_CONFIRMED, State.BLOCKED_IDENTITY_UNAVAILABLE,
                    State.BLOCKED_BY_OTHER_USER, State.DISCONNECTED
                );
            case API_BIND_CONFIRMED:
                return EnumSet.of(State.TIME_SYNC, State.DISCONNECTED);
            case TIME_SYNC:
                return EnumSet.of(State.SETTINGS_SYNC, State.PROTOCOL_ERROR, State.DISCONNECTED);
            case SETTINGS_SYNC:
                return EnumSet.of(State.HISTORY_SYNC, State.PROTOCOL_ERROR, State.DISCONNECTED);
            case HISTORY_SYNC:
                return EnumSet.of(State.READY, State.PROTOCOL_ERROR, State.DISCONNECTED);
            // DISCONNECTED and RETRY_WAITING form the reconnect loop: DISCONNECTED, then
            // RETRY_WAITING, then CONNECTING again.
            case RETRY_WAITING:
                return EnumSet.of(State.CONNECTING, State.IDLE);
            case DISCONNECTED:
                return EnumSet.of(State.RETRY_WAITING, State.IDLE);
            // A permission denial may resume straight into CONNECTING, while BLUETOOTH_OFF can
            // only go back to IDLE or SCANNING.
            case PERMISSION_DENIED:
                return EnumSet.of(State.IDLE, State.SCANNING, State.CONNECTING);
            case BLUETOOTH_OFF:
                return EnumSet.of(State.IDLE, State.SCANNING);
            default:
                return EnumSet.of(State.IDLE);
        }
    }
}
