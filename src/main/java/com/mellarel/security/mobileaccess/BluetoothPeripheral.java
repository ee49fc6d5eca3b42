package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothDevice;

/** A BLE device seen in a scan. */
interface BluetoothPeripheral {
    /** Stable for the device: its address. */
    String getId();

    BluetoothDevice getDevice();
}
