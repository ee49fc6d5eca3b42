package com.mellarel.security.mobileaccess;

import android.os.SystemClock;

/** Measures elapsed milliseconds; `new StopWatch()` starts at once. */
class StopWatch {
    private long mStartMillis;
    private boolean mRunning;

    StopWatch() {
        this(true);
    }

    StopWatch(boolean startNow) {
        if (startNow) {
            start();
        }
    }

    void start() {
        mStartMillis = SystemClock.elapsedRealtime();
        mRunning = true;
    }

    boolean isRunning() {
        return mRunning;
    }

    /** Stops the watch and returns the elapsed milliseconds since start. */
    long finish() {
        mRunning = false;
        return SystemClock.elapsedRealtime() - mStartMillis;
    }
}
