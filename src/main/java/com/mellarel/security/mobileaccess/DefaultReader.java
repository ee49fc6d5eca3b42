package com.mellarel.security.mobileaccess;

import android.os.Parcel;

import java.util.Arrays;

/**
 * The live record of a reader behind the listeners and the reader table. Its distance is NEAR while the
 * measured path loss is at most the auto-connect threshold, MEDIUM while it is at most the manual-connect threshold,
 * else FAR; BLE automatic and manual connection are enabled when their threshold is above 0, BLE actions whenever the
 * reader advertises its parameters. An NFC reader is NEAR, with no BLE abilities.
 */
class DefaultReader implements ReaderAttributes {
    private final String mId;
    private final boolean mNfcDiscovery;
    private String mName;
    private double mMeasuredPathLoss;
    private double mManualConnectPathLoss;
    private double mAutoConnectPathLoss;
    private boolean mNfcEnabled;
    private boolean mSecondFactorRequired;
    private BluetoothAdvertisement mAdvertisement;

    private DefaultReader(String id, String name, boolean nfcDiscovery) {
        mId = id;
        mName = name;
        mNfcDiscovery = nfcDiscovery;
    }

    static DefaultReader ForNfc(String deviceId, String doorName, boolean isTwoFactor) {
        final DefaultReader reader = new DefaultReader(deviceId, doorName, true);
        reader.mNfcEnabled = true;
        reader.mSecondFactorRequired = isTwoFactor;
        return reader;
    }

    static DefaultReader ForBle(BluetoothAdvertisement advertisement) {
        final DefaultReader reader = new DefaultReader(advertisement.getPeripheral().getId(), null, false);
        reader.update(advertisement);
        return reader;
    }

    /**
     * Takes the attributes of a newer advertisement of this reader.
     *
     * @return whether any attribute a listener sees changed
     */
    boolean update(BluetoothAdvertisement advertisement) {
        final Object[] before = snapshot();
        final BluetoothAdvertisement.BluetoothReaderParameters parameters = advertisement.getBluetoothReaderParameters();
        mAdvertisement = advertisement;
        mName = advertisement.getDeviceName() != null ? advertisement.getDeviceName() : mId;
        mMeasuredPathLoss = advertisement.getPathLoss();
        mManualConnectPathLoss = parameters != null ? parameters.getManualConnectPathLoss() : 0;
        mAutoConnectPathLoss = parameters != null ? parameters.getAutoConnectPathLoss() : 0;
        mNfcEnabled = parameters != null && parameters.isNfcEnabled();
        mSecondFactorRequired = parameters != null && parameters.isTwoFactorMode();
        return !Arrays.equals(before, snapshot());
    }

    private Object[] snapshot() {
        return new Object[]{mName, mMeasuredPathLoss, mManualConnectPathLoss, mAutoConnectPathLoss, mNfcEnabled,
                mSecondFactorRequired, isBleActionsEnabled()};
    }

    /** The last advertisement (BLE only, else null): the peripheral to connect to and the reader's parameters. */
    BluetoothAdvertisement getAdvertisement() {
        return mAdvertisement;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public double getMeasuredPathLoss() {
        return mMeasuredPathLoss;
    }

    @Override
    public double getManualConnectPathLoss() {
        return mManualConnectPathLoss;
    }

    @Override
    public double getAutoConnectPathLoss() {
        return mAutoConnectPathLoss;
    }

    @Override
    public ReaderDistance getReaderDistance() {
        if (mMeasuredPathLoss <= mAutoConnectPathLoss) {
            return ReaderDistance.NEAR;
        }
        return mMeasuredPathLoss <= mManualConnectPathLoss ? ReaderDistance.MEDIUM : ReaderDistance.FAR;
    }

    @Override
    public boolean isNfcEnabled() {
        return mNfcEnabled;
    }

    @Override
    public boolean isBleActionsEnabled() {
        return mAdvertisement != null && mAdvertisement.getBluetoothReaderParameters() != null;
    }

    @Override
    public boolean isBleAutoConnectEnabled() {
        return mAutoConnectPathLoss > 0;
    }

    @Override
    public boolean isBleManualConnectEnabled() {
        return mManualConnectPathLoss > 0;
    }

    @Override
    public boolean isSecondFactorRequired() {
        return mSecondFactorRequired;
    }

    @Override
    public boolean isNfcDiscovery() {
        return mNfcDiscovery;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Written as a plain Reader: id, then name. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mId);
        parcel.writeString(mName);
    }

    @Override
    public String toString() {
        return "Reader " + mId + " '" + mName + "' " + getReaderDistance() + " (path loss " + mMeasuredPathLoss + ")";
    }
}
