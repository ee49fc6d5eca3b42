package com.mellarel.security.mobileaccess;

/** A reader as last seen: its measured path loss, its thresholds and what it allows. */
public interface ReaderAttributes extends Reader {
    double getMeasuredPathLoss();

    double getManualConnectPathLoss();

    double getAutoConnectPathLoss();

    ReaderDistance getReaderDistance();

    boolean isNfcEnabled();

    boolean isBleActionsEnabled();

    boolean isBleAutoConnectEnabled();

    boolean isBleManualConnectEnabled();

    boolean isSecondFactorRequired();

    /** Found through NFC rather than a BLE advertisement. */
    boolean isNfcDiscovery();
}
