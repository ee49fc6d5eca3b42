package com.mellarel.security.mobileaccess;

import rx.Subscription;

interface BluetoothAdvertisementScanner {
    /** Scans until the returned subscription is unsubscribed (or an error ends it). */
    Subscription scan(BluetoothScanMode scanMode, BluetoothAdvertisementListener listener);
}
