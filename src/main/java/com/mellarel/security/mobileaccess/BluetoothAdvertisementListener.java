/*
 * Callback pair for a scan: each advertisement seen, or an error.
 */
package com.mellarel.security.mobileaccess;

interface BluetoothAdvertisementListener {
    void onBluetoothAdvertisement(BluetoothAdvertisement advertisement);

    void onBluetoothAdvertisementError(Throwable error);
}
