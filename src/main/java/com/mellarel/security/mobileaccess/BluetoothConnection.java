package com.mellarel.security.mobileaccess;

import rx.Observable;

interface BluetoothConnection extends GenericConnection {
    /**
     * getState returns one of these values, and getBluetoothStateChanges publishes each new one.
     */
    enum State {
        /**
         * The peripheral is disconnected.
         */
        Disconnected,
        /**
         * The peripheral has been requested to connect.
         */
        Connecting,
        /**
         * The peripheral has connected and is discovering services.
         */
        ConnectedDiscoveringServices,
        /**
         * The peripheral has connected and notifications are being enabled/disabled.
         */
        ConnectedEnablingNotifications,
        /**
         * The peripheral is now connected.
         */
        Connected,
        /**
         * The peripheral is disconnecting.
         */
        Disconnecting
    }

    /**
     * Get the peripheral currently associated with this connection.
     */
    BluetoothPeripheral getPeripheral();

    /**
     * Close this Bluetooth connection.
     */
    void close();

    /**
     * Enables the BLE notification which allows all messages to come through.
     */
    Observable<Void> enableNotifications();


    /**
     * Gets an observable which publishes new states as they occur.
     */
    Observable<State> getBluetoothStateChanges();

    /**
     * Retrieves the current state.
     */
    BluetoothConnection.State getState();

    /**
     * Sends a packet to the Gallagher Mobile Credential reader
     * @param packet data that will be sent
     */
    void sendRaw(final byte[] packet);
}
