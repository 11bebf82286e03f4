package com.cynelor.laguunguband;

import android.os.Handler;

/**
 * Runs a task again every interval while running is set. Posting runnable to handler starts the
 * cycle; clearing running (and removing runnable) ends it.
 */
public class Blinker {
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public int interval = 500;
    public boolean running;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
