package com.mellarel.security.mobileaccess;

/** A connection to an NFC reader through the HCE service. */
interface NfcConnection extends GenericConnection {
    enum State {
        Disconnected,
        Connecting,
        ConnectedDiscoveringFacility,
        ConnectedAwaitingFidoResult,
        Disconnecting,
        DisconnectRequested
    }

    void disconnect();
}
