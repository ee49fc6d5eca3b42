/*
 * Checked exception carrying only a message; no constructor takes a cause.
 */
package com.mellarel.security.mobileaccess;

class BluetoothError extends Exception {
    BluetoothError(String message) {
        super(message);
    }
}
