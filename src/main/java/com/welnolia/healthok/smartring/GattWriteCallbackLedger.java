/*
 * Tracks GATT write callbacks in start order, one queued entry per started sequence;
 * acceptCallback consumes the oldest entry and labels the callback current, stale or untracked.
 * settleWithoutCallback marks an entry already resolved so its late callback counts as stale, and
 * can raise a busy-recovery flag that any callback, an armed start result or clear lowers.
 */
package com.welnolia.healthok.smartring;

import java.util.ArrayDeque;
import java.util.Deque;

final class GattWriteCallbackLedger {

    enum Disposition {
        CURRENT,
        STALE,
        UNTRACKED
    }

    static final class Resolution {
        final Disposition disposition;
        final long sequence;

        Resolution(Disposition disposition, long sequence) {
            this.disposition = disposition;
            this.sequence = sequence;
        }
    }

    private static final class ExpectedCallback {
        final long sequence;
        boolean settledWithoutCallback;

        ExpectedCallback(long sequence) {
            this.sequence = sequence;
        }
    }

    private final Deque<ExpectedCallback> expectedCallbacks = new ArrayDeque<>();
    private boolean busyRecoveryActive;

    synchronized void recordStarted(long sequence) {
        // Sequences must be positive; 0 appears only in an untracked resolution.
        if (sequence <= 0) {
            throw new IllegalArgumentException("WRITE_SEQUENCE_REQUIRED");
        }
        expectedCallbacks.addLast(new ExpectedCallback(sequence));
    }

    synchronized void recordStartResult(boolean busyRecoveryArmed) {
        if (busyRecoveryArmed) {
            busyRecoveryActive = false;
        }
    }

    synchronized boolean settleWithoutCallback(long sequence, boolean blockFutureWrites) {
        // The entry stays queued so a callback that still arrives pairs with it and reports stale
        // instead of matching a later write.
        for (ExpectedCallback expectedCallback : expectedCallbacks) {
            if (expectedCallback.sequence == sequence) {
                expectedCallback.settledWithoutCallback = true;
                if (blockFutureWrites) {
                    busyRecoveryActive = true;
                }
                return true;
            }
        }
        return false;
    }

    synchronized Resolution acceptCallback(long sequence) {
        // With queue [5, 6], a callback for 6 consumes entry 5 and returns STALE with sequence 5.
        ExpectedCallback expectedCallback = expectedCallbacks.pollFirst();
        busyRecoveryActive = false;
        if (expectedCallback == null) {
            return new Resolution(Disposition.UNTRACKED, 0);
        }
        if (expectedCallback.settledWithoutCallback || expectedCallback.sequence != sequence) {
            return new Resolution(Disposition.STALE, expectedCallback.sequence);
        }
        return new Resolution(Disposition.CURRENT, expectedCallback.sequence);
    }

    synchronized boolean isBusyRecoveryActive() {
        return busyRecoveryActive;
    }

    synchronized int expectedCallbackCount() {
        return expectedCallbacks.size();
    }

    synchronized void clear() {
        expectedCallbacks.clear();
        busyRecoveryActive = false;
    }
}
