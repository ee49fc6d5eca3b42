package com.mellarel.security.mobileaccess;

import android.os.SystemClock;

/** Process-wide state of access: after an automatic access, further automatic connections wait a while. */
class ApplicationState {
    private long mAutoConnectionsBackedOffUntil;

    void backoffAutoConnectionsFor(long millis) {
        mAutoConnectionsBackedOffUntil = SystemClock.elapsedRealtime() + millis;
    }

    boolean isAutoConnectionBackedOff() {
        return SystemClock.elapsedRealtime() < mAutoConnectionsBackedOffUntil;
    }
}
