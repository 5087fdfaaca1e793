/*
 * Repeats a callback on the main looper every 500 ms by having a runnable re-post itself after
 * each run. The running flag keeps start from queueing a second loop.
 */
package com.mivorio.dev663676.app661982;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, from start() until stop().
 */
public class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    /**
     * Runs blink first and then reschedules itself, so the loop ends only when stop removes the
     * pending post.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Starts blinking; does nothing while already blinking.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first blink comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        // Also works when never started, since removeCallbacks then finds nothing to remove.
        running = false;
        handler.removeCallbacks(tick);
    }
}
