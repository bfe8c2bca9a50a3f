package com.mivorio.dev295341.app463461;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started; the screens flip the time text
 * with it, so it blinks while playback is paused.
 */
public class Blinker {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposts itself after each run, so the task repeats every PERIOD_MS until stop
            // removes the pending post. The first run comes at once on start.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start does not run the task twice as often. */
    public void start() {
        // Drops any pending tick first, so repeated starts keep one chain of posts and not
        // several.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
