package com.mellarel.security.mobileaccess;

/** The stages of a connection to a reader that BackgroundBroadcastService passes on. */
enum ReaderConnectionState {
    CONNECTING,
    CONNECTED,
    INITIALISING,
    DISCONNECTED
}
