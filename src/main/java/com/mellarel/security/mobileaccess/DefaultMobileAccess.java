/*
 * Ties together Bluetooth scanning, the table of readers in range and BLE authentication.
 * Access-state changes, foreground and background transitions, screen events and setter calls all
 * go through updateScan, which cancels the running scan and restarts it in the mode that
 * currentScanMode picks. Each advertisement updates the reader table, re-arms that reader's expiry
 * message on the handler and may start automatic access. Manual access, reader actions and
 * enumeration first look up the live reader, then run the same connect-and-authenticate pipeline
 * as automatic access. Credential, token and registration calls pass straight through to the
 * credential service and the cloud client.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

/**
 * The MobileAccess that MobileAccessProvider.configure builds. Its state and reader table are used on the main thread,
 * where the app calls the scanning and access members and where every listener is called.
 * A reader not advertised for READER_UNAVAILABLE_AFTER_MILLISECONDS is unavailable.
 * NFC is preferred: no automatic BLE access to a reader that says it takes NFC.
 */
class DefaultMobileAccess implements MobileAccess {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultMobileAccess.class);

    /**
     * Each advertisement pushes the reader's expiry this far ahead, so a reader stays listed as
     * long as advertisements keep arriving less than 10 s apart.
     */
    static final long READER_UNAVAILABLE_AFTER_MILLISECONDS = 10000;

    private final Context mContext;
    private final Environment mEnvironment;
    private final ActivityMonitoringService mActivityMonitoringService;
    private final BluetoothService mBluetoothService;
    private final BleServiceWrapper mBleServiceWrapper;
    private final Database mDatabase;
    private final FidoService mFidoService;
    private final MobileCredentialService mMobileCredentialService;
    private final ApplicationState mApplicationState;
    private final BackgroundBroadcastService mBroadcastService;
    private final NotificationScheduler mNotificationScheduler;
    private final AccessCloudClient mCloudClient;

    /**
     * Bound to the main looper, so the expiry runnables run on the main thread, where the reader
     * table is used.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener added during a notification does not disturb the loop that is
     * running.
     */
    private final List<SdkStateListener> mSdkStateListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by peripheral ID; an entry stays only until its expiry message runs.
     */
    private final Map<String, DefaultReader> mReaders = new HashMap<>();
    /** Readers automatic access went to; not again until they leave automatic range or become unavailable. */
    private final Set<String> mAutomaticallyAccessedReaders = new HashSet<>();

    private volatile boolean mScanning;
    private volatile boolean mAutomaticAccessEnabled;
    /**
     * NFC preference is on by default.
     */
    private boolean mIsNfcPreferred = true;
    private BluetoothScanMode mBackgroundScanMode;
    /**
     * Starts as an already-unsubscribed placeholder, so updateScan can always unsubscribe without
     * a null check.
     */
    private Subscription mScanSubscription = Subscriptions.unsubscribed();
    /**
     * Lets only one automatic access run at a time; cleared when that access completes or fails.
     */
    private boolean mAutomaticAccessInProgress;

    DefaultMobileAccess(Context context, Environment environment, ActivityMonitoringService activityMonitoringService,
                        BluetoothService bluetoothService, BleServiceWrapper bleServiceWrapper, Database database,
                        FidoService fidoService, MobileCredentialService mobileCredentialService,
                        ApplicationState applicationState, BackgroundBroadcastService broadcastService,
                        NotificationScheduler notificationScheduler, AccessCloudClient cloudClient,
                        BluetoothScanMode backgroundScanMode) {
        mContext = context;
        mEnvironment = environment;
        mActivityMonitoringService = activityMonitoringService;
        mBluetoothService = bluetoothService;
        mBleServiceWrapper = bleServiceWrapper;
        mDatabase = database;
        mFidoService = fidoService;
        mMobileCredentialService = mobileCredentialService;
        mApplicationState = applicationState;
        mBroadcastService = broadcastService;
        mNotificationScheduler = notificationScheduler;
        mCloudClient = cloudClient;
        mBackgroundScanMode = backgroundScanMode;

        // Every state change is forwarded to SDK listeners and also restarts the scan, because
        // updateScan rechecks isBluetoothScanningAvailable each time.
        mEnvironment.mobileAccessStatesChanged().subscribe(new Action1<Collection<MobileAccessState>>() {
            @Override
            public void call(Collection<MobileAccessState> states) {
                notifySdkStateListeners(states);
                updateScan();
            }
        });
        // The scan mode depends on the foreground and, for BACKGROUND_SCREEN_ON, on the screen.
        Observable.merge(mActivityMonitoringService.applicationEnteredForeground(),
                mActivityMonitoringService.applicationEnteredBackground()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object ignored) {
                updateScan();
            }
        });
        // One receiver serves both screen events, because updateScan reads the screen state again
        // itself.
        final Action2<Context, Intent> screenChanged = new Action2<Context, Intent>() {
            @Override
            public void call(Context context, Intent intent) {
                updateScan();
            }
        };
        mEnvironment.addBroadcastReceiver(Intent.ACTION_SCREEN_ON, screenChanged);
        mEnvironment.addBroadcastReceiver(Intent.ACTION_SCREEN_OFF, screenChanged);
    }

    @Override
    public boolean isScanning() {
        return mScanning;
    }

    @Override
    public void setScanning(boolean scanning) {
        // The flag is set before updateScan, which reads it through currentScanMode; listeners are
        // then told the new flag together with the current states.
        mScanning = scanning;
        updateScan();
        notifySdkStateListeners(mEnvironment.getMobileAccessStates());
    }

    @Override
    public boolean isAutomaticAccessEnabled() {
        return mAutomaticAccessEnabled;
    }

    @Override
    public boolean getAutomaticAccessEnabled() {
        // Returns the same value as isAutomaticAccessEnabled.
        return isAutomaticAccessEnabled();
    }

    @Override
    public void setAutomaticAccessEnabled(boolean enabled) {
        // Takes effect at the next advertisement or NFC connection; no scan is restarted.
        mAutomaticAccessEnabled = enabled;
    }

    @Override
    public void setBluetoothBackgroundScanMode(BluetoothScanMode scanMode) {
        mBackgroundScanMode = scanMode;
        updateScan();
    }

    @Override
    public void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity sensitivity) {
        mBluetoothService.setBluetoothConnectionSensitivity(sensitivity);
    }

    @Override
    public void setIsNfcPreferred(boolean isNfcPreferred) {
        // Read by accessAutomatically at each advertisement.
        mIsNfcPreferred = isNfcPreferred;
    }

    /**
     * In the foreground, scans at low latency (FOREGROUND_ONLY's value); in the background, in the chosen mode, not at
     * all for FOREGROUND_ONLY, and balanced while the screen is on for BACKGROUND_SCREEN_ON. Null: no scan.
     */
    private BluetoothScanMode currentScanMode() {
        if (!mScanning) {
            return null;
        } else if (mActivityMonitoringService.hasActiveActivity()) {
            return BluetoothScanMode.FOREGROUND_ONLY;
        } else if (mBackgroundScanMode == BluetoothScanMode.FOREGROUND_ONLY) {
            return null;
        } else if (mBackgroundScanMode == BluetoothScanMode.BACKGROUND_SCREEN_ON) {
            // Example: with the app in the background, BACKGROUND_SCREEN_ON chosen and the screen
            // off, this gives null, so nothing is scanned.
            return mEnvironment.isScreenOn() ? BluetoothScanMode.BACKGROUND_BALANCED : null;
        }
        // Any other background mode is used exactly as chosen.
        return mBackgroundScanMode;
    }

    /** (Re)starts the scan for the current mode and the registered sites; the background service runs while needed. */
    private void updateScan() {
        // The old scan is always cancelled first, so at most one scan subscription is active, even
        // when the mode has not changed.
        mScanSubscription.unsubscribe();
        final BluetoothScanMode scanMode = currentScanMode();
        if (scanMode != null && mEnvironment.isBluetoothScanningAvailable()) {
            // The registered facility IDs are read again at each restart, so new registrations
            // take effect at the next updateScan.
            mScanSubscription = mBluetoothService.scan(mDatabase.getRegisteredFacilityIds(), scanMode)
                    .subscribe(new NextErrorSubscriber<BluetoothAdvertisement>() {
                        @Override
                        public void onNext(BluetoothAdvertisement advertisement) {
                            onAdvertisement(advertisement);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Restarted by the next change of the access states.
                            LOG.warn("Scanning ended", e);
                        }
                    });
        }
        // The background service follows the chosen background mode, not the current scan mode, so
        // under BACKGROUND_SCREEN_ON it keeps running while the screen is off and no scan is
        // active.
        if (mScanning && mBackgroundScanMode != BluetoothScanMode.FOREGROUND_ONLY) {
            mBleServiceWrapper.start();
        } else {
            mBleServiceWrapper.stop();
        }
    }

    private void notifySdkStateListeners(Collection<MobileAccessState> states) {
        for (SdkStateListener listener : mSdkStateListeners) {
            listener.onStateChanged(mScanning, states);
        }
    }

    private void onAdvertisement(BluetoothAdvertisement advertisement) {
        // Readers are identified by their peripheral ID.
        final String id = advertisement.getPeripheral().getId();
        DefaultReader reader = mReaders.get(id);
        // A new reader is always broadcast; a known reader only when update reports a change.
        if (reader == null) {
            reader = DefaultReader.ForBle(advertisement);
            mReaders.put(id, reader);
            mBroadcastService.broadcastReaderUpdate(reader);
        } else if (reader.update(advertisement)) {
            mBroadcastService.broadcastReaderUpdate(reader);
        }

        final DefaultReader unavailableReader = reader;
        // The reader object is the token of its expiry message, so this removes the pending expiry
        // and the postAtTime below replaces it. Example: at uptime 5000 ms, removal is scheduled
        // for 15000 ms.
        mHandler.removeCallbacksAndMessages(reader);
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // On expiry the reader and its automatic-access mark are both dropped, so it can
                // be accessed automatically again when it returns.
                mReaders.remove(id);
                mAutomaticallyAccessedReaders.remove(id);
                mBroadcastService.broadcastReaderUnavailable(unavailableReader);
            }
        }, reader, SystemClock.uptimeMillis() + READER_UNAVAILABLE_AFTER_MILLISECONDS);

        // Runs for every advertisement, even one that changes nothing, so the range check sees
        // each new path loss.
        accessAutomatically(reader);
    }

    /** Automatic BLE access to a reader in its automatic range, one at a time, once while the phone stays near. */
    private void accessAutomatically(final DefaultReader reader) {
        // A lower path loss means the reader is closer. Example: with a threshold of 70, a loss of
        // 65 is in range and 75 is not; if automatic connect is disabled, the reader is never in
        // range.
        final boolean inRange = reader.isBleAutoConnectEnabled() && reader.getMeasuredPathLoss() <= reader.getAutoConnectPathLoss();
        if (!inRange) {
            // Leaving range clears the mark, so a later approach triggers access again.
            mAutomaticallyAccessedReaders.remove(reader.getId());
            return;
        }
        // The mark is only checked here and is set only after every condition has passed.
        if (!mAutomaticAccessEnabled || mAutomaticAccessInProgress || mAutomaticallyAccessedReaders.contains(reader.getId())
                || mApplicationState.isAutoConnectionBackedOff() || (mIsNfcPreferred && reader.isNfcEnabled())) {
            return;
        }
        // Both flags are set before subscribing, so advertisements that arrive during the
        // connection are skipped.
        mAutomaticAccessInProgress = true;
        mAutomaticallyAccessedReaders.add(reader.getId());
        authenticate(reader, ConnectReason.AUTO, ReaderAction.requestAccess, new Action0() {
            @Override
            public void call() {
                // Runs through authenticate's onStarted, so CONNECTED is broadcast only once
                // notifications are enabled.
                mBroadcastService.broadcastDeviceConnectionStateChanged(reader, ConnectReason.AUTO, ReaderConnectionState.CONNECTED, null);
            }
        }).subscribe(new NextErrorSubscriber<AuthenticationResult>() {
            @Override
            public void onNext(AuthenticationResult result) {
                completed(result);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are reduced to a reader connection error and broadcast through the same
                // DISCONNECTED path as results.
                completed(DefaultNfcConnection.extractReaderConnectionError(e));
            }

            private void completed(Object resultOrError) {
                // Clearing the flag lets another reader be accessed, while the mark on this reader
                // stays until it leaves range or expires.
                mAutomaticAccessInProgress = false;
                mBroadcastService.broadcastDeviceConnectionStateChanged(reader, ConnectReason.AUTO, ReaderConnectionState.DISCONNECTED, resultOrError);
            }
        });
    }

    /**
     * One authentication at a BLE reader: connects, enables notifications, calls onStarted, then runs
     * AuthenticationProcess, whose result or error the Observable gives. At a two-factor reader, when the phone is
     * locked or the app not in view, the process waits for the user to answer the unlock notification, as over NFC.
     */
    private Observable<AuthenticationResult> authenticate(final DefaultReader reader, ConnectReason reason, ReaderAction action,
                                                          final Action0 onStarted) {
        // The reader's stored advertisement supplies both the peripheral and the reader parameters
        // for the connection.
        final BluetoothAdvertisement advertisement = reader.getAdvertisement();
        return mBluetoothService.connectTo(new PeripheralHandle(advertisement.getPeripheral(), reader.getName()),
                        new AssociatedConnectionData(reason, action, advertisement.getBluetoothReaderParameters()))
                .flatMap(new Func1<BluetoothConnection, Observable<AuthenticationResult>>() {
                    @Override
                    public Observable<AuthenticationResult> call(final BluetoothConnection connection) {
                        // The process is created only after notifications are enabled, and
                        // onStarted runs just before it.
                        return connection.enableNotifications().flatMap(new Func1<Void, Observable<AuthenticationResult>>() {
                            @Override
                            public Observable<AuthenticationResult> call(Void ignored) {
                                onStarted.call();
                                final AuthenticationProcess process = new AuthenticationProcess(mContext, connection, mFidoService,
                                        reader, AuthenticationProcess.BLE_RESPONSE_AFTER_FIDO_TIMEOUT_MILLISECONDS, 0);
                                // Without both conditions, FIDO authentication runs straight away
                                // with no pause.
                                if (reader.isSecondFactorRequired() && mEnvironment.needNotificationToLaunchForTwoFactor(ConnectionType.BLE)) {
                                    // Only the Observable is built here; the notification is
                                    // scheduled when the process subscribes to it.
                                    process.enablePauseBeforeFidoAuth(unlocked(reader));
                                }
                                return process.authenticate();
                            }
                        });
                    }
                });
    }

    /** Asks the user to unlock for the reader; emits once unlocked, else fails with UnlockRequired. */
    private Observable<Void> unlocked(final Reader reader) {
        // Each subscription schedules its own notification, and the callback ends the stream with
        // either one value or UnlockRequired.
        return Observable.unsafeCreate(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                mNotificationScheduler.scheduleUnlockNotification(reader, new Runnable1<Boolean>() {
                    @Override
                    public void call(Boolean unlocked) {
                        if (unlocked) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ReaderConnectionError.UnlockRequired());
                        }
                    }
                });
            }
        });
    }

    /** The reader in range with the id of the given one (the app passes its own Reader), or null. */
    private DefaultReader liveReader(Reader reader) {
        // A reader without an advertisement counts as unavailable, because authenticate connects
        // through it.
        final DefaultReader live = mReaders.get(reader.getId());
        return live != null && live.getAdvertisement() != null ? live : null;
    }

    @Override
    public void requestAccess(final Reader reader, final AccessListener listener) {
        // An unavailable reader is answered at once with the app's own Reader object, not a live
        // one.
        final DefaultReader live = liveReader(reader);
        if (live == null) {
            listener.onAccessCompleted(reader, null, new ReaderConnectionError.ReaderUnavailable());
            return;
        }
        authenticate(live, ConnectReason.MANUAL, ReaderAction.requestAccess, new Action0() {
            @Override
            public void call() {
                // The listener gets the live reader once notifications are enabled.
                listener.onAccessStarted(live);
            }
        }).subscribe(new NextErrorSubscriber<AuthenticationResult>() {
            @Override
            public void onNext(AuthenticationResult result) {
                // On success the access result is passed on with no error.
                listener.onAccessCompleted(live, result.getAccessResult(), null);
            }

            @Override
            public void onError(Throwable e) {
                listener.onAccessCompleted(live, null, DefaultNfcConnection.extractReaderConnectionError(e));
            }
        });
    }

    @Override
    public void requestReaderAction(final Reader reader, final ReaderAction action, final ReaderActionListener listener) {
        final DefaultReader live = liveReader(reader);
        if (live == null) {
            listener.onCompleted(reader, action, new ReaderConnectionError.ReaderUnavailable());
            return;
        }
        authenticate(live, ConnectReason.MANUAL, action, Actions.empty()).subscribe(new NextErrorSubscriber<AuthenticationResult>() {
            @Override
            public void onNext(AuthenticationResult result) {
                // The result object is not passed on; a result that is not accessible turns into
                // an AccessDenied error.
                listener.onCompleted(live, action, result.isAccessible() ? null : new ReaderConnectionError.AccessDenied());
            }

            @Override
            public void onError(Throwable e) {
                listener.onCompleted(live, action, DefaultNfcConnection.extractReaderConnectionError(e));
            }
        });
    }

    @Override
    public void enumerateReaderActions(final Reader reader, final EnumerateReaderActionsListener listener) {
        final DefaultReader live = liveReader(reader);
        if (live == null) {
            listener.onCompleted(reader, null, new ReaderConnectionError.ReaderUnavailable());
            return;
        }
        authenticate(live, ConnectReason.MANUAL, ReaderAction.enumerate, Actions.empty())
                .subscribe(new NextErrorSubscriber<AuthenticationResult>() {
            @Override
            public void onNext(AuthenticationResult result) {
                // The action list is passed on even when access is denied, next to the
                // AccessDenied error.
                listener.onCompleted(live, result.getReaderActions(),
                        result.isAccessible() ? null : new ReaderConnectionError.AccessDenied());
            }

            @Override
            public void onError(Throwable e) {
                listener.onCompleted(live, null, DefaultNfcConnection.extractReaderConnectionError(e));
            }
        });
    }

    /** The connection of an NFC tap (NfcBackgroundService), or null while automatic access is off. */
    DefaultNfcConnection createNfcConnection() {
        // A new connection is built for each call, using the same shared services.
        return mAutomaticAccessEnabled ? new DefaultNfcConnection(mContext, mApplicationState, mBroadcastService,
                mFidoService, mEnvironment, mMobileCredentialService, mNotificationScheduler) : null;
    }

    @Override
    public List<MobileCredential> getMobileCredentials() {
        return mMobileCredentialService.getMobileCredentials();
    }

    @Override
    public void sendNotificationToken(String token, List<MobileCredential> credentials, SendNotificationTokenListener listener) {
        // These cloud operations pass straight to the cloud client, which reports back through the
        // given listener.
        mCloudClient.sendNotificationToken(token, credentials, listener);
    }

    @Override
    public void registerCredential(URI invitation, SmsRegistrationListener listener) {
        mCloudClient.registerCredential(invitation, listener);
    }

    @Override
    public void deleteMobileCredential(MobileCredential credential, DeleteOption option, DeleteMobileCredentialListener listener) {
        mCloudClient.deleteMobileCredential(credential, option, listener);
    }

    @Override
    public void authenticateCredential(MobileCredential credential, MobileCredentialAuthType authType, boolean isSecondFactor,
                                       int timeoutSeconds, AuthenticationTokenListener listener) {
        mCloudClient.authenticateCredential(credential, authType, isSecondFactor, timeoutSeconds, listener);
    }

    @Override
    public void addSdkStateListener(SdkStateListener listener) {
        mSdkStateListeners.add(listener);
        // A new listener gets the current state at once, then every later change.
        listener.onStateChanged(mScanning, mEnvironment.getMobileAccessStates());
    }

    @Override
    public void addAutomaticAccessListener(AutomaticAccessListener listener) {
        // Automatic access and reader update listeners are kept by the broadcast service, which
        // also sends the reader and connection broadcasts above.
        mBroadcastService.addAutomaticAccessListener(listener);
    }

    @Override
    public void removeAutomaticAccessListener(AutomaticAccessListener listener) {
        mBroadcastService.removeAutomaticAccessListener(listener);
    }

    @Override
    public void addReaderUpdateListener(ReaderUpdateListener listener) {
        mBroadcastService.addReaderUpdateListener(listener);
    }
}
