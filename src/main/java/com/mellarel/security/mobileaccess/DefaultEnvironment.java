/*
 * Reports whether the device is ready for the access SDK. Separate checks of hardware, OS level,
 * credentials, permissions and radio state feed getMobileAccessStates, which lists every failing
 * check as a state; getFeatureStates does the same for cloud connection and notifications. The two
 * change streams merge triggers (system broadcasts, permission rechecks on entering the
 * foreground, credential and cloud-error changes), reduce each to a token, recompute the whole
 * list, and emit on the main scheduler only when the list differs. Most checks depend on
 * Build.VERSION.SDK_INT, so the same device condition can give an error, a warning or nothing
 * depending on API level.
 */
package com.mellarel.security.mobileaccess;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.view.Display;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.mellarel.sb.AndroidMainThreadScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action2;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.Subscriptions;

class DefaultEnvironment implements Environment {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultEnvironment.class);

    private final Context mContext;
    private final NfcStatus mNfcStatus;
    private final FidoService mFidoService;
    private final ActivityMonitoringService mActivityMonitoringService;
    private final UpdatesService mUpdatesService;
    private final NotificationService mNotificationService;
    /**
     * An empty set suppresses the cloud-error state; containing NOTIFICATIONS turns on the
     * notification check and its change trigger.
     */
    private final EnumSet<SdkFeature> mEnabledFeatures;

    DefaultEnvironment(final Context context, final NfcStatus nfcStatus, final FidoService fidoService,
                       final ActivityMonitoringService activityMonitoringService, final UpdatesService updatesService,
                       final NotificationService notificationService, EnumSet<SdkFeature> enabledFeatures) {
        mContext = context;
        mNfcStatus = nfcStatus;
        mFidoService = fidoService;
        mActivityMonitoringService = activityMonitoringService;
        mUpdatesService = updatesService;
        mNotificationService = notificationService;
        mEnabledFeatures = enabledFeatures;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean isBluetoothScanningAvailable() {
        // Only the listed states block scanning; warnings, NFC states and the background-location
        // error do not. On API 31+ location problems arrive as warnings, so they never block here.
        // With no blocking state, scanning is allowed below API 29, while an activity is active,
        // or when background location is not denied.
        for (MobileAccessState state: getMobileAccessStates()) {
            switch (state) {
                case ERROR_UNSUPPORTED_OS_VERSION:
                case ERROR_NO_CREDENTIALS:
                case ERROR_NO_BLE_FEATURE:
                case BLE_ERROR_LOCATION_SERVICE_DISABLED:
                case BLE_ERROR_NO_LOCATION_PERMISSION:
                case BLE_ERROR_DISABLED:
                case BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION:
                case BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION: {
                    return false;
                }
            }
        }

        //on 29 and up background scanning is blocked by default. However, this can be overridden by granting
        //ACCESS_BACKGROUND_LOCATION.

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || mActivityMonitoringService.hasActiveActivity()
                || mContext.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_DENIED;
    }

    @Override
    public boolean isBluetoothEnabled() {
        // requireNonNull throws NullPointerException if the system returns no Bluetooth service,
        // while a missing adapter simply counts as disabled.
        final BluetoothManager bluetoothManager = Objects.requireNonNull((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE));
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public boolean isNfcCapable() {
        return mNfcStatus.isNfcCapable();
    }

    @Override
    public boolean isNfcCapableAndEnabled() {
        return mNfcStatus.isNfcCapableAndEnabled();
    }

    @Override
    public boolean isDeviceSupported() {
        // Absence of the BLE system feature is what produces ERROR_NO_BLE_FEATURE.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public boolean isBiometricsEnrolled() {

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(mContext);

        // Both are required, so a device without fingerprint hardware reports false even if
        // nothing else is checked.
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public Collection<MobileAccessState> getMobileAccessStates() {
        // States are always added in this fixed order, which lets the list equality in
        // mobileAccessStatesChanged treat equal contents as equal lists.
        ArrayList<MobileAccessState> states = new ArrayList<>();

        // Check for any unimplemented features
        if(!isDeviceSupported()) { // bluetooth
            states.add(MobileAccessState.ERROR_NO_BLE_FEATURE);
        }

        if (!isVersionCorrect()) { //lollipop
            states.add(MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION);
        }

        if (!mFidoService.hasCredentials()) {
            states.add(MobileAccessState.ERROR_NO_CREDENTIALS);
        }

        // API 30 and below report location problems as errors that block scanning; API 31+ reports
        // them as warnings. For example, on API 31 with location off the list gets
        // BLE_WARNING_LOCATION_SERVICE_DISABLED.
        boolean useErrorStates = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R;

        if (!isLocationEnabled()) {
            if (useErrorStates) {
                states.add(MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED);
            } else {
                states.add(MobileAccessState.BLE_WARNING_LOCATION_SERVICE_DISABLED);
            }
        }

        if (!isLocationPermissionsEnabled()) {
            if (useErrorStates) {
                states.add(MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION);
            } else {
                states.add(MobileAccessState.BLE_WARNING_NO_LOCATION_PERMISSION);
            }
        }

        if (!isBackgroundLocationPermissionsEnabled()) {
            // Added at any API level, but the check returns true below API 29 and while foreground
            // location is missing. The state therefore appears only on API 29+ after foreground
            // location is granted.
            states.add(MobileAccessState.BLE_ERROR_NO_BACKGROUND_LOCATION_PERMISSION);
        }

        if (!isBluetoothEnabled()) {
            states.add(MobileAccessState.BLE_ERROR_DISABLED);
        }

        if (!isNfcCapable()) {
            states.add(MobileAccessState.NO_NFC_FEATURE);
        }

        // Devices without NFC get only NO_NFC_FEATURE; NFC_ERROR_DISABLED is for NFC hardware that
        // is switched off.
        if (isNfcCapable() && !isNfcCapableAndEnabled()) {
            states.add(MobileAccessState.NFC_ERROR_DISABLED);
        }
        // Below API 31 both Bluetooth permission checks pass, so these two states appear only on
        // API 31+.
        if (!isBluetoothScanningPermissionsEnabled()) {
            states.add(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION);

        }

        if (!isBluetoothConnectPermissionsEnabled()) {
            states.add(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION);
        }

        return states;
    }

    @Override
    public Observable<Collection<MobileAccessState>> mobileAccessStatesChanged() {

        // Each subscription registers its own receiver for location-provider, Bluetooth-adapter
        // and NFC-adapter changes, and unsubscribing unregisters it. Intent contents are discarded
        // downstream; an intent only triggers a recompute.
        Observable<Intent> localIntents = Observable.unsafeCreate(new Observable.OnSubscribe<Intent>() {
            @Override
            public void call(final Subscriber<? super Intent> observer) {
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        observer.onNext(intent);
                    }
                };

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                intentFilter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

                mContext.registerReceiver(receiver, intentFilter);
                observer.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        mContext.unregisterReceiver(receiver);
                    }
                }));
            }
        });

        // Permission grants have no broadcast here, so they are rechecked whenever the app enters
        // the foreground. distinctUntilChanged forwards only the first value and later flips, not
        // every foreground entry.
        Observable<Boolean> locationPermissionChanged = mActivityMonitoringService
                .applicationEnteredForeground()
                .map(new Func1<Activity, Boolean>() {
                    @Override
                    public Boolean call(Activity activity) {
                        return isLocationPermissionsEnabled();
                    }
                })
                .distinctUntilChanged();

        Observable<Boolean> backgroundLocationPermissionChanged = mActivityMonitoringService
                .applicationEnteredForeground()
                .map(new Func1<Activity, Boolean>() {
                    @Override
                    public Boolean call(Activity activity) {
                        return isBackgroundLocationPermissionsEnabled();
                    }
                })
                .distinctUntilChanged();

        Observable<Boolean> bluetoothScanPermissionChanged = mActivityMonitoringService
                    .applicationEnteredForeground()
                    .map(new Func1<Activity, Boolean>() {
                        @Override
                        public Boolean call(Activity activity) {
                            return isBluetoothScanningPermissionsEnabled();
                        }
                    })
                    .distinctUntilChanged();

        // toZeroes lets sources of different types merge. Each item causes a full recompute of the
        // state list, and equal consecutive lists are dropped.
        return Observable.merge(
                toZeroes(mFidoService.credentialAvailabilityChanged()),
                toZeroes(localIntents),
                toZeroes(locationPermissionChanged),
                toZeroes(backgroundLocationPermissionChanged),
                toZeroes(bluetoothScanPermissionChanged))
                .map(new Func1<Integer, Collection<MobileAccessState>>() {
                    @Override
                    public Collection<MobileAccessState> call(Integer ignored) {
                        return getMobileAccessStates();
                    }
                })
                .distinctUntilChanged(new Func2<Collection<MobileAccessState>, Collection<MobileAccessState>, Boolean>() {
                    @Override
                    public Boolean call(Collection<MobileAccessState> first, Collection<MobileAccessState> second) {
                        return first.equals(second);
                    }
                })
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()));
    }

    @Override
    public Collection<SdkFeatureState> getFeatureStates() {
        ArrayList<SdkFeatureState> states = new ArrayList<>();

        // A cloud connection error is reported only when at least one feature is enabled.
        if (!mEnabledFeatures.isEmpty() && mUpdatesService.hasCloudConnectionError()) {
            states.add(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED);
        }

        if (mEnabledFeatures.contains(SdkFeature.NOTIFICATIONS)) {
            if (!mNotificationService.isNotificationsEnabled()) {
                states.add(SdkFeatureState.ERROR_NOTIFICATIONS_DISABLED);
            }
        }

        return states;
    }

    @Override
    public Observable<Collection<SdkFeatureState>> featureStatesChanged() {
        // Without NOTIFICATIONS this stays empty, leaving cloud-error changes as the only trigger.
        Observable<Boolean> notificationPermissionChanged = Observable.empty();

        if (mEnabledFeatures.contains(SdkFeature.NOTIFICATIONS)) {
            notificationPermissionChanged = mActivityMonitoringService
                .applicationEnteredForeground()
                .map(new Func1<Activity, Boolean>() {
                    @Override
                    public Boolean call(Activity activity) {
                        return mNotificationService.isNotificationsEnabled();
                    }
                })
                .distinctUntilChanged();
        }

        return Observable.merge(
                toZeroes(mUpdatesService.cloudConnectionErrorStateChanged()),
                toZeroes(notificationPermissionChanged))
                .map(new Func1<Integer, Collection<SdkFeatureState>>() {
                    @Override
                    public Collection<SdkFeatureState> call(Integer ignored) {
                        return getFeatureStates();
                    }
                })
                .distinctUntilChanged(new Func2<Collection<SdkFeatureState>, Collection<SdkFeatureState>, Boolean>() {
                    @Override
                    public Boolean call(Collection<SdkFeatureState> first, Collection<SdkFeatureState> second) {
                        return first.equals(second);
                    }
                })
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()));

    }

    /**
     * Maps every item to 0 and discards its value, turning sources of any type into
     * Observable<Integer> for merging.
     */
    private static <T> Observable<Integer> toZeroes(Observable<T> observable) {
        return observable.map(new Func1<T, Integer>() {
            @Override
            public Integer call(T ignored) {
                return 0;
            }
        });
    }

    @Override
    public boolean isLocationEnabled() {
        // Below API 23 location counts as enabled. From API 23 either the network or the GPS
        // provider must be on. requireNonNull throws if no location service is returned.
        final LocationManager locationManager = Objects.requireNonNull((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));

        // @formatter:off
        return  !isLocationRequired()                                      // Marshmallow
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) // Network Location
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);    // GPS
        // @formatter:on
    }

    @Override
    public boolean isLocationPermissionsEnabled() {
        // API 29+ requires fine location; API 23–28 accepts coarse; below API 23 this always
        // returns true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return !isLocationRequired()
                    || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return !isLocationRequired()
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isBackgroundLocationPermissionsEnabled() {
        // True below API 29, and also true while foreground location is missing. For example, on
        // API 30 with fine location denied this returns true, so only the foreground location
        // state is listed.
        return !isBackgroundLocationRequired()
                || !isLocationPermissionsEnabled() // only checked once foreground location is granted
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isBluetoothScanningPermissionsEnabled() {
        // Only API 31+ needs BLUETOOTH_SCAN.
        return !isBluetoothScanningPermissionRequired()
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isBluetoothConnectPermissionsEnabled() {
        return !isBluetoothConnectPermissionsRequired()
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isDeviceLocked() {
        return Objects.requireNonNull((KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public boolean needNotificationToLaunchForTwoFactor(ConnectionType connectionType) {
        // On API 29+, non-NFC connections also need a notification when no activity is active. For
        // example, API 30, Bluetooth, unlocked, app in background gives true. NFC connections and
        // older API levels need one only when the device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && connectionType != ConnectionType.NFC) {
            return isDeviceLocked() || !mActivityMonitoringService.hasActiveActivity();
        }

        return isDeviceLocked();
    }

    @Override
    public boolean isScreenOn() {
        DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);

        // Any display in a state other than STATE_OFF, doze states included, counts as on; with no
        // displays the result is false.
        for (Display display : displayManager.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Subscription addBroadcastReceiver(String intentActionFilter, final Action2<Context, Intent> action) {
        // The same captured context is used to register and to unregister, so the pair always
        // matches.
        final Context sourceContext = mContext;

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.call(context, intent);
            }
        };

        sourceContext.registerReceiver(receiver, new IntentFilter(intentActionFilter));

        return Subscriptions.create(new Action0() {
            @Override
            public void call() {
                // An unregister failure, such as a second disposal of the same receiver, is logged
                // instead of thrown.
                try {
                    sourceContext.unregisterReceiver(receiver);
                } catch (RuntimeException e) {
                    LOG.warn("unregisterReceiver error", e);
                }
            }
        });
    }

    /**
     * Threshold is API 29.
     */
    private boolean isBackgroundLocationRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Threshold is API 23; below it, location state and permission checks always pass.
     */
    private boolean isLocationRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Fails only below API 21, which produces ERROR_UNSUPPORTED_OS_VERSION.
     */
    private boolean isVersionCorrect() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Scan and connect permissions share the API 31 threshold.
     */
    private boolean isBluetoothScanningPermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private boolean isBluetoothConnectPermissionsRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
