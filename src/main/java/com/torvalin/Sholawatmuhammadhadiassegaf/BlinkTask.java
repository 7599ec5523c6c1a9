/*
 * Repeats an action on the handler's thread. A caller sets running and posts runnable, which then
 * reposts itself every intervalMillis until stop clears the flag and removes the pending post.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while running is set.
 */
public class BlinkTask {

    public boolean running;
    public final Handler handler = new Handler();
    public long intervalMillis = 500;
    public final Runnable runnable;

    public BlinkTask(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Ends the loop when a post was already queued at the time stop ran.
                if (!running) {
                    return;
                }
                action.run();
                handler.postDelayed(this, intervalMillis);
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
