package com.mellarel.security.mobileaccess;

import rx.Observable;

interface BluetoothService {

  enum BluetoothState {
    OFF,
    ON
  }

  /** Connect to a BLE peripheral. */
  Observable<BluetoothConnection> connectTo( final PeripheralHandle peripheralHandle,
                                             final AssociatedConnectionData connectionData);

    /** Used to change the value of the BluetoothConnectionSensitivity. */
  void setBluetoothConnectionSensitivity( final BluetoothConnectionSensitivity sensitivity);

  /** Scan for nearby BLE services. */
  Observable<BluetoothAdvertisement> scan(final int[] scanFacilityIds, final BluetoothScanMode scanMode);
}
