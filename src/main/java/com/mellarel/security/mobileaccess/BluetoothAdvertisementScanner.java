package com.mellarel.security.mobileaccess;

interface BluetoothAdvertisementScanner {
    void scan(BluetoothScanMode scanMode, BluetoothAdvertisementListener listener);
}
