/*
 * Holds at most one pending 90-second timeout on an injected scheduler; starting again cancels the
 * previous one.
 */
package com.welnolia.healthok.smartring;

/**
 * One 90-second deadline for realtime measurements.
 */
final class MeasurementWatchdog {
    interface Scheduler {
        void postDelayed(Runnable task, long delayMillis);
        void removeCallbacks(Runnable task);
    }

    static final long TIMEOUT_MS = 90_000L;
    private final Scheduler scheduler;
    private Runnable pendingTask;

    MeasurementWatchdog(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Each start creates a fresh task, so only the latest one can fire.
     */
    synchronized void start(final Runnable onTimeout) {
        cancel();
        pendingTask = new Runnable() {
            @Override public void run() {
                synchronized (MeasurementWatchdog.this) {
                    // The identity check stops a task that was cancelled or replaced after being
                    // dispatched, and onTimeout runs after the lock is released.
                    if (pendingTask != this) return;
                    pendingTask = null;
                }
                onTimeout.run();
            }
        };
        scheduler.postDelayed(pendingTask, TIMEOUT_MS);
    }

    synchronized void cancel() {
        if (pendingTask == null) return;
        scheduler.removeCallbacks(pendingTask);
        pendingTask = null;
    }
}
