package com.mellarel.security.mobileaccess;

import android.bluetooth.le.ScanSettings;

/**
 * The scan mode used while the app is in the background. getValue() is the platform scan mode. FOREGROUND_ONLY
 * stops scanning in the background and carries SCAN_MODE_LOW_LATENCY, the mode used while the app is in the foreground;
 * BACKGROUND_SCREEN_ON scans only while the screen is on, with SCAN_MODE_BALANCED.
 */
public enum BluetoothScanMode {
    BACKGROUND_BALANCED(ScanSettings.SCAN_MODE_BALANCED),
    BACKGROUND_LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    FOREGROUND_ONLY(ScanSettings.SCAN_MODE_LOW_LATENCY),
    BACKGROUND_OPPORTUNISTIC(ScanSettings.SCAN_MODE_OPPORTUNISTIC),
    BACKGROUND_SCREEN_ON(ScanSettings.SCAN_MODE_BALANCED),
    BACKGROUND_LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    private final int mValue;

    BluetoothScanMode(int value) {
        mValue = value;
    }

    int getValue() {
        return mValue;
    }
}
