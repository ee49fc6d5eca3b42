/*
 * Wraps a BluetoothDevice and makes its address the identity: equals, hashCode and toString all go
 * through getId(), so two wrappers of the same address match in sets and maps even when they hold
 * different device objects.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothDevice;

/** A peripheral identified by its device address; equal peripherals have equal addresses. */
class DefaultBluetoothPeripheral implements BluetoothPeripheral {
    private final BluetoothDevice mDevice;

    DefaultBluetoothPeripheral(BluetoothDevice device) {
        mDevice = device;
    }

    @Override
    public String getId() {
        return mDevice.getAddress();
    }

    @Override
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DefaultBluetoothPeripheral && getId().equals(((DefaultBluetoothPeripheral) other).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "Peripheral " + getId();
    }
}
