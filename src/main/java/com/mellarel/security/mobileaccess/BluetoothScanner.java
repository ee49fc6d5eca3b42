/*
 * Turns nearby BLE advertisements into BluetoothAdvertisement objects, delivered either as an Rx
 * observable or through a listener. Each subscription starts one platform LE scan, filtered to the
 * door service UUID plus one reader service UUID per registered facility ID, and at the same time
 * watches mobile access state changes so the stream fails if scanning stops being available.
 * Unsubscribing stops that scan and drops the state watcher, so the subscription owns both. The
 * listener form simply subscribes to the observable and forwards items and errors.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

class BluetoothScanner implements BluetoothAdvertisementScanner {
  private static final Logger LOG = LoggerFactory.getLogger(BluetoothScanner.class);

  private final BluetoothAdapter mBluetoothAdapter;
  private final Environment mEnvironment;
  /**
   * The array is read when scan(scanMode) is called, and each ID adds one scan filter at subscribe
   * time.
   */
  private int[] mRegisteredFacilityIds;

  BluetoothScanner(Context context, Environment environment, int[] registeredFacilityIds) {
    mEnvironment = environment;
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = bluetoothManager.getAdapter();
    mRegisteredFacilityIds = registeredFacilityIds;
  }

  @Override
  public Subscription scan(final BluetoothScanMode scanMode, final BluetoothAdvertisementListener listener) {
    // The returned Subscription is the scan itself: unsubscribing it stops scanning, and after an
    // error the listener gets no more advertisements.
    return scan(scanMode).subscribe(new NextErrorSubscriber<BluetoothAdvertisement>() {
      @Override
      public void onError(Throwable e) {
        listener.onBluetoothAdvertisementError(e);
      }

      @Override
      public void onNext(BluetoothAdvertisement bluetoothAdvertisement) {
        listener.onBluetoothAdvertisement(bluetoothAdvertisement);
      }
    });
  }

  /**
   * This function returns a continuous scan observable that returns all scanned peripherals
   *
   * @param scanMode a valid scan mode that will be used for the observable
   * @return an observable that returns all advertisements that are scanned
   */
  public Observable<BluetoothAdvertisement> scan(final BluetoothScanMode scanMode) {
    // In this mode the stream never emits, completes or fails, so no platform scan is started.
    if (scanMode.equals(BluetoothScanMode.BACKGROUND_SCREEN_ON)) {
      return Observable.never();
    }

    // Availability is checked only once here; loss of availability during a scan is reported by
    // the state watcher set up on subscribe.
    if (!mEnvironment.isBluetoothScanningAvailable()) {
      return Observable.error(new BluetoothScannerException("Unable to start scanning due to BLE scanning being unavailable"));
    }

    // Below Lollipop there is no BluetoothLeScanner or ScanFilter API, so the call ends with an
    // error instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return startScanForLollipopAndAbove(scanMode, mRegisteredFacilityIds);
    }

    return Observable.error(new BluetoothScannerException("Unable to start scan due to incorrect version"));
  }

  private Observable<BluetoothAdvertisement> startScanForLollipopAndAbove(final BluetoothScanMode scanMode, final int[] facilityIds) {
    return Observable.create(new Observable.OnSubscribe<BluetoothAdvertisement>() {
      @Override
      public void call(final Subscriber<? super BluetoothAdvertisement> subscriber) {
        // On any state change while scanning is unavailable, the stream fails with the state names
        // joined by ", ", for example two states give "A, B" in the message.
        final Subscription accessStateSubscription = mEnvironment.mobileAccessStatesChanged()
          .subscribe(new Action1<Collection<MobileAccessState>>() {
            @Override
            public void call(Collection<MobileAccessState> states) {
              if (!mEnvironment.isBluetoothScanningAvailable()) {
                List<String> stateNames = new ArrayList<>(states.size());
                for (MobileAccessState state : states) {
                  stateNames.add(state.name());
                }
                String stateNamesString = TextUtils.join(", ", stateNames);
                subscriber.onError(new BluetoothScannerException("Bluetooth became unavailable (states: " + stateNamesString + ")"));
              }
            }
          });

        // create the callback to notify of scan events
        final ScanCallback scanCallback = new ScanCallback() {
          @Override
          public void onScanResult(int callbackType, ScanResult result) {
            // A new peripheral and advertisement are built for every result with sensitivity 0;
            // setSensitivity can later recompute the path loss.
            BluetoothPeripheral peripheral = new DefaultBluetoothPeripheral(result.getDevice());
            BluetoothAdvertisement advertisement = new BluetoothAdvertisement(peripheral, result, 0);
            subscriber.onNext(advertisement);
          }

          @Override
          public void onScanFailed(int error) {
            subscriber.onError(new BluetoothScannerException("Scan failed with error (code: " + error + ")"));
          }
        };

        // The platform reports a result when it matches any one filter, so facility IDs {5, 9}
        // give three filters: the door UUID and one UUID for each ID.
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Util.DOOR_SERVICE_UUID)).build();
        filters.add(scanFilter);
        for(int i : facilityIds) {
          filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Util.mobileReaderServiceUuid(i))).build());
        }

        //Create settings based on passed in parameter
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode.getValue()).build();
        LOG.info("Scanning started");
        mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);

        // stop the scan when there are no more subscribers
        subscriber.add(Subscriptions.create(new Action0() {
          @Override
          public void call() {
            // The scanner is fetched again here and stopScan is skipped if it is null.
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
              LOG.info("Scanning stopped");
              mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }

            // Without this the state watcher would keep running and could signal errors to a
            // finished subscriber.
            accessStateSubscription.unsubscribe();
          }
        }));
      }
    });
  }
}
