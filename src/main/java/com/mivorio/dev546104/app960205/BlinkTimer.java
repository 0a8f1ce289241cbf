/*
 * Repeats a tick every 500 ms on the main looper. start posts this runnable once, run calls the
 * tick and posts itself again, and stop clears the flag and drops the pending post, which ends the
 * chain. The first tick comes half a second after start, not at once.
 */
package com.mivorio.dev546104.app960205;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(), for a view that
 * blinks.
 */
public class BlinkTimer implements Runnable {

    private static final int PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Keeps a second start from posting a second chain, which would tick twice per period.
     */
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending post is what ends the chain, because run posts itself again without
        // reading running.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
