package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action2;

/** The device's state as the SDK needs it: adapters, permissions, screen and lock, and the resulting access states. */
interface Environment {
    boolean isBluetoothScanningAvailable();

    boolean isBluetoothEnabled();

    boolean isNfcCapable();

    boolean isNfcCapableAndEnabled();

    boolean isDeviceSupported();

    boolean isBiometricsEnrolled();

    Collection<MobileAccessState> getMobileAccessStates();

    /** Each changed list of states, on the main thread. */
    Observable<Collection<MobileAccessState>> mobileAccessStatesChanged();

    Collection<SdkFeatureState> getFeatureStates();

    Observable<Collection<SdkFeatureState>> featureStatesChanged();

    boolean isLocationEnabled();

    boolean isLocationPermissionsEnabled();

    boolean isBackgroundLocationPermissionsEnabled();

    boolean isBluetoothScanningPermissionsEnabled();

    boolean isBluetoothConnectPermissionsEnabled();

    boolean isDeviceLocked();

    boolean needNotificationToLaunchForTwoFactor(ConnectionType connectionType);

    boolean isScreenOn();

    /** Registers a receiver for the action until the subscription is unsubscribed. */
    Subscription addBroadcastReceiver(String intentActionFilter, Action2<Context, Intent> action);
}
