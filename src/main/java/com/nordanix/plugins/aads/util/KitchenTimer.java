/*
 * Stores only an end time on the uptime clock, so it needs no thread or callback, and isRunning is
 * a single comparison.
 */
package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

/**
 * A timer that runs for a given time and then stops by itself; it only tells whether it is still
 * running.
 */
public class KitchenTimer {

    /** uptime at which the timer stops; 0 while it is not running */
    private long mEndTime;

    public void start(long ms) {
        // Uptime does not advance during deep sleep, so time the device spends asleep does not
        // count toward the run.
        mEndTime = SystemClock.uptimeMillis() + ms;
    }

    public void cancel() {
        mEndTime = 0;
    }

    public boolean isRunning() {
        return SystemClock.uptimeMillis() < mEndTime;
    }
}
