package com.mellarel.security.mobileaccess;

import rx.Observable;

/**
 * A transport-neutral link to a reader (BLE or NFC) as AuthenticationProcess uses it: messages are sent whole
 * (the transport fragments them) and received whole (defragmented).
 */
interface GenericConnection {
    enum State { Disconnected, Connecting, Connected, Disconnecting }

    AssociatedConnectionData getAssociatedConnectionData();

    void send(byte[] data);

    String getDeviceId();

    /** Hot: each defragmented message from the reader. */
    Observable<byte[]> data();

    Observable<State> getStateChanges();

    void close();
}
