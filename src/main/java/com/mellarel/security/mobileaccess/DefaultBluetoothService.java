/*
 * Wraps a BLE scanner and a connection class in Rx observables. Scan results are stamped with the
 * current sensitivity, then narrowed to mobile-reader advertisements or to ones for a registered
 * facility that are within path-loss range. connectTo builds and starts a connection on the main
 * looper only when subscribed, and emits it once it reports Connected. The sensitivity field is
 * read for each advertisement, so calling the setter during a running scan affects the
 * advertisements that follow.
 */
package com.mellarel.security.mobileaccess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.mellarel.sb.AndroidMainThreadScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

@SuppressLint("MissingPermission")
class DefaultBluetoothService implements BluetoothService {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultBluetoothService.class);

    private final Context mContext;
    private final Environment mEnvironment;
    /**
     * Starts at NORMAL and is read in scan's doOnNext for every emitted advertisement, so a later
     * change needs no scan restart.
     */
    private BluetoothConnectionSensitivity mBluetoothConnectionSensitivity = BluetoothConnectionSensitivity.NORMAL;

    DefaultBluetoothService(Context context, Environment environment) {
        mContext = context;
        mEnvironment = environment;
    }

    @Override
    public void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity sensitivity) {
        mBluetoothConnectionSensitivity = sensitivity;
    }

    @Override
    public Observable<BluetoothAdvertisement> scan(final int[] registeredFacilityIds, BluetoothScanMode mode) {
        return new BluetoothScanner(mContext, mEnvironment, registeredFacilityIds)
                .scan(mode)
                .doOnNext(new Action1<BluetoothAdvertisement>() {
                    @Override
                    public void call(BluetoothAdvertisement advertisement) {
                        // Stamped on every advertisement before filtering, including ones the
                        // filter then drops.
                        advertisement.setSensitivity(mBluetoothConnectionSensitivity.getValue());
                    }
                })
                .filter(new Func1<BluetoothAdvertisement, Boolean>() {
                    @Override
                    public Boolean call(BluetoothAdvertisement advertisement) {
                        // Mobile-reader service advertisements skip the facility and range checks.
                        // Others need parsed reader parameters whose facility id is in
                        // registeredFacilityIds: with registered {12, 40}, facility 40 goes on to
                        // the range check and facility 7 is dropped.
                        if (Util.isMobileReaderServiceUuid(advertisement.getServiceUUID())) {
                            return true;
                        } else if (advertisement.getBluetoothReaderParameters() == null) {
                            return false; // Invalid message
                        } else if (!ArrayUtils.contains(registeredFacilityIds, advertisement.getBluetoothReaderParameters().getFacilityId())) {
                            return false; // advertisement not for us
                        }

                        return isAdvertisementWithinDiscoveryRange(advertisement);
                    }
                });
    }

    /**
     * Passes when path loss is at or below either threshold. With manual 70, auto 60 and path loss
     * 65, it passes through the manual limit; at 75 it fails both. The null check keeps the method
     * usable without the filter's own check.
     */
    private boolean isAdvertisementWithinDiscoveryRange(BluetoothAdvertisement advertisement) {
        BluetoothAdvertisement.BluetoothReaderParameters bluetoothReaderParameters = advertisement.getBluetoothReaderParameters();
        if (bluetoothReaderParameters == null) {
            return false;
        }

        // Advertisement within range of manual or auto-connect
        return advertisement.getPathLoss() <= advertisement.getBluetoothReaderParameters().getManualConnectPathLoss() ||
                advertisement.getPathLoss() <= advertisement.getBluetoothReaderParameters().getAutoConnectPathLoss();
    }

    @Override
    public Observable<BluetoothConnection> connectTo(final PeripheralHandle peripheral, final AssociatedConnectionData connectionData) {

        // Nothing is built until subscription, and each subscriber gets its own connection.
        return Observable.unsafeCreate(new Observable.OnSubscribe<BluetoothConnection>() {
            @Override
            public void call(final Subscriber<? super BluetoothConnection> subscriber) {

                // Posting to the main looper makes construction, the state subscription and
                // connect() run on the main thread whatever thread subscribed.
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LOG.debug("Connecting to '" + peripheral.getName() + "'");
                        final DefaultBluetoothConnection connection =
                                new DefaultBluetoothConnection(mContext, peripheral.getPeripheral(), connectionData);
                        // Added to the subscriber so that unsubscribing stops the state listener.
                        // It is set up before connect() so the listener is in place when
                        // connecting starts.
                        subscriber.add(connection.getBluetoothStateChanges()
                                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                                .subscribe(new Action1<BluetoothConnection.State>() {
                                    @Override
                                    public void call(BluetoothConnection.State state) {
                                        // Connected emits the connection and completes,
                                        // Disconnected ends the stream with a BluetoothError, and
                                        // any other state is ignored.
                                        if (state == BluetoothConnection.State.Connected) {
                                            subscriber.onNext(connection);
                                            subscriber.onCompleted();
                                        } else if (state == BluetoothConnection.State.Disconnected) {
                                            subscriber.onError(new BluetoothError("disconnected"));
                                        }
                                    }
                                }));
                        connection.connect();
                    }
                });
            }
        });
    }
}
