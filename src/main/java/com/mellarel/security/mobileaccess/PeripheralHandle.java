package com.mellarel.security.mobileaccess;

/** A peripheral to connect to, with the reader name it advertised. */
class PeripheralHandle {
    private final BluetoothPeripheral mPeripheral;
    private final String mName;

    PeripheralHandle(BluetoothPeripheral peripheral, String name) {
        mPeripheral = peripheral;
        mName = name;
    }

    String getName() {
        return mName;
    }

    BluetoothPeripheral getPeripheral() {
        return mPeripheral;
    }
}
