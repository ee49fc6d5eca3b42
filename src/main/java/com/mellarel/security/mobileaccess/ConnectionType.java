/*
 * Two connection kinds, NFC and BLE, carrying no extra data.
 */
package com.mellarel.security.mobileaccess;

enum ConnectionType {
    NFC,
    BLE
}
