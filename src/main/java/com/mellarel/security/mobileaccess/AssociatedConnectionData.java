/*
 * Bundles three values fixed in the constructor and only read back through getters, so one object
 * can travel with a connection unchanged.
 */
package com.mellarel.security.mobileaccess;

/** Why we connect to a reader, what we ask of it and the reader's advertised parameters (facility id). */
class AssociatedConnectionData {
    private final ConnectReason mConnectReason;
    private final ReaderAction mConnectAction;
    private final BluetoothAdvertisement.BluetoothReaderParameters mManufacturerSpecificData;

    /**
     * Arguments are stored as given, with no copying or null checks, so a null passes straight
     * back out of its getter.
     */
    AssociatedConnectionData(ConnectReason connectReason, ReaderAction connectAction,
                             BluetoothAdvertisement.BluetoothReaderParameters manufacturerSpecificData) {
        mConnectReason = connectReason;
        mConnectAction = connectAction;
        mManufacturerSpecificData = manufacturerSpecificData;
    }

    ConnectReason getConnectReason() {
        return mConnectReason;
    }

    ReaderAction getConnectAction() {
        return mConnectAction;
    }

    BluetoothAdvertisement.BluetoothReaderParameters getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }
}
