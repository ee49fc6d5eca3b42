package com.mellarel.security.mobileaccess;

/** Why a connection to a reader is made: AUTO (in range, automatic access, NFC taps) runs the proximity ping. */
enum ConnectReason {
    AUTO,
    MANUAL
}
