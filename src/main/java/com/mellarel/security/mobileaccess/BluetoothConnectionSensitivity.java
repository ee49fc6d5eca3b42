package com.mellarel.security.mobileaccess;

/**
 * Added to the RSSI before the path loss is worked out (pathLoss = tx - (rssi + value)), in dBm. A lower
 * sensitivity makes readers seem further away, so that the phone must come nearer: NORMAL 0, LOW -5, VERY_LOW -10.
 */
public enum BluetoothConnectionSensitivity {
    NORMAL(0),
    LOW(-5),
    VERY_LOW(-10);

    private final int mValue;

    BluetoothConnectionSensitivity(int value) {
        mValue = value;
    }

    int getValue() {
        return mValue;
    }
}
