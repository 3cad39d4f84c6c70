/*
 * Calls the tick every 500 ms on the main thread between start() and stop(), using one runnable
 * that re-posts itself. The first tick comes one interval after start(), not at once.
 */
package com.dalveto.ringtonesmlhero;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread, for example to blink the time while paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // This is also checked here because stop() called inside tick removes no post; the
            // re-post below then runs once and ends on this check.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking. Calling it while already running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /**
     * Cancels any pending tick. Safe to call when not running.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
