/*
 * Checked exception with a message only; no constructor takes a cause.
 */
package com.mellarel.security.mobileaccess;

class BluetoothScannerException extends Exception {
    BluetoothScannerException(String message) {
        super(message);
    }
}
