package com.allevan.music.burnaboy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running. The owner starts it by posting
 * task to handler and setting running; stop() ends it.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    volatile boolean running;
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
