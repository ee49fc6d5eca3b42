/*
 * Manages one Bluetooth LE GATT link to a door peripheral. It receives the system GATT callbacks
 * directly and exposes framed send, receive and state observables. Setup runs in this order:
 * connect opens GATT after a 100 ms delay, onConnectionStateChange stores the gatt and starts
 * service discovery, and onServicesDiscovered finds the door data characteristic and reaches
 * Connected. After that, enableNotifications must succeed before incoming notifications flow into
 * the defragmenter, which data() returns. Outgoing frames are split into 20-byte fragments and
 * queued. mWriting allows only one GATT write in flight, and each write-complete callback sends
 * the next fragment. The GATT callbacks and the send, close and notification operations all repost
 * their work to the main-thread Handler, so the queue, flags and state change on that one thread.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.mellarel.sb.FatalError;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * The default bluetooth connection.
 */
class DefaultBluetoothConnection extends BluetoothGattCallback implements BluetoothConnection {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultBluetoothConnection.class);

    /**
     * The current state of the bluetooth connection.
     */
    private State mState = State.Disconnected;

    /**
     * An observable sequence of bluetooth state changes.
     */
    private final PublishSubject<State> mStateChanges = PublishSubject.create();

    /**
     * A defragmenter for our received bluetooth data. The bluetooth characteristic this uses has a
     * small maximum payload, so data may need to be reassembled into a larger packet.
     */
    private final FidoU2fDefragmenter mDefragmenter = FidoU2fDefragmenter.create(20);

    /**
     * A fragmenter for our transmitted bluetooth data. The bluetooth characteristic this uses has a
     * small maximum payload, so data may need to be fragmented into smaller packets before
     * transmission.
     */
    private final FidoU2fFragmenter mFragmenter = new FidoU2fFragmenter(20);

    /**
     * The subscriber for the enableNotifications() call.
     */
    private Subscriber<? super Void> mEnableNotificationsSubscriber;

    /**
     * A queue of packet fragments that are prepared for transmission.
     */
    private final Queue<byte[]> mFragmentQueue = new ArrayDeque<>();

    /**
     * Passed to connectGatt when the connection is opened.
     */
    private final Context mContext;

    private final BluetoothPeripheral mPeripheral;

    private final AssociatedConnectionData mAssociatedConnectionData;

    /**
     * The handler used to run commands on the main thread.
     */
    private final Handler mMainThreadHandler;

    /**
     * The id of the peripheral this connection belongs to.
     */
    private final String mDeviceId;

    /**
     * Assigned only when the link reaches STATE_CONNECTED, so a null value means this connection
     * has never been established; the retry rule in onConnectionStateChange depends on that.
     */
    private BluetoothGatt mGatt;

    /**
     * Counts reconnect attempts after an early failure; onConnectionStateChange stops retrying
     * once it reaches 2.
     */
    private int mConnectRetryCount = 0;

    /**
     * Set in onServicesDiscovered and used by every write and by notification setup; it stays null
     * until services have been discovered.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;

    /**
     * True while a characteristic or descriptor write is in progress.
     */
    private boolean mWriting = false;

    /**
     * The Handler is bound to the main looper, and every posted Runnable and setState's
     * main-thread check rely on that.
     */
    DefaultBluetoothConnection(Context context, BluetoothPeripheral peripheral, AssociatedConnectionData assocData) {
        mContext = context;
        mPeripheral = peripheral;
        mAssociatedConnectionData = assocData;
        mMainThreadHandler = new Handler(context.getMainLooper());
        mDeviceId = peripheral.getId();
    }

    @Override
    public AssociatedConnectionData getAssociatedConnectionData() {
        return mAssociatedConnectionData;
    }

    /**
     * Starts a write only when none is in flight; the remaining fragments are sent one by one from
     * onCharacteristicWrite as each write completes.
     */
    private void processSendQueue() {
        if (mFragmentQueue.size() > 0 && !mWriting)
        {
            sendPacketToDevice(mFragmentQueue.remove(), mBluetoothGattCharacteristic, mGatt);
        }
    }

    /**
     * Frames the data through the fragmenter, which was built for a 20-byte size, adds the pieces
     * to the queue and starts sending if the link is idle.
     */
    @Override
    public void send(final byte[] data) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mFragmenter.appendFragmentedFrames(data, mFragmentQueue);
                processSendQueue();
            }
        });
    }

    /**
     * Skips fragmentation: the bytes are queued as a single write, so the caller must keep them
     * within the characteristic's payload size.
     */
    @Override
    public void sendRaw(final byte[] data) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mFragmentQueue.add(data);
                processSendQueue();
            }
        });
    }

    @Override
    public BluetoothPeripheral getPeripheral() {
        return mPeripheral;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * The defragmenter is itself the observable, so subscribers receive whatever it emits as
     * fragments are enqueued in onCharacteristicChanged.
     */
    @Override
    public Observable<byte[]> data() {
        return mDefragmenter;
    }

    /**
     * Enables bluetooth notifications needed for receiving data.
     */
    @Override
    public Observable<Void> enableNotifications() {
        // Nothing runs until subscription, and each subscription posts its own attempt. The
        // asserts require that services have been discovered and that no write is in flight.
        return Observable.unsafeCreate(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Util.AssertNotNull(mGatt);
                        Util.AssertNotNull(mBluetoothGattCharacteristic);
                        Util.Assert(!mWriting);

                        if (!mGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true)) {
                            close();
                            subscriber.onError(new BluetoothError("gatt.setCharacteristicNotification failed"));
                            return;
                        }

                        LOG.debug("Successfully subscribed to bluetooth characteristic");

                        BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic.getDescriptor(Util.CLIENT_CONFIG_DESCRIPTOR_UUID);

                        if (descriptor == null) {
                            subscriber.onError(new BluetoothError("Couldn't find the expected characteristic descriptor"));
                            return;
                        }

                        if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                            // We've already enabled notifications.
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                            return;
                        }

                        // The value is set on the descriptor object first, because writeDescriptor
                        // sends whatever value the descriptor currently holds.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Raising the flag keeps processSendQueue from starting a data write until
                        // onDescriptorWrite clears it.
                        mWriting = true;
                        // onDescriptorWrite is posted to this same handler, so it cannot run
                        // before the subscriber is stored below. A refused write gets no callback.
                        if (!mGatt.writeDescriptor(descriptor)) {
                            mWriting = false;
                            close();
                            subscriber.onError(new BluetoothError("gatt.writeDescriptor failed"));
                            return;
                        }

                        // Save out the subscriber so we can wait until the write completes before calling onNext().
                        mEnableNotificationsSubscriber = subscriber;
                    }
                });
            }
        });
    }

    @Override
    public State getState() {
        return mState;
    }

    /**
     * Returns a bluetooth-specific state Observable.
     */
    @Override
    public Observable<State> getBluetoothStateChanges() {
        return mStateChanges;
    }

    /**
     * Returns a generic state Observable, which doesn't have the subtleties of the various bluetooth-specific
     * states.
     */
    @Override
    public Observable<GenericConnection.State> getStateChanges() {
        // Callers that only need the coarse states use this; it maps the same PublishSubject
        // through mapToGenericStateChanges.
        return mapToGenericStateChanges(getBluetoothStateChanges());
    }

    /**
     * Collapses the three in-progress states into Connecting; for example,
     * ConnectedEnablingNotifications maps to Connecting. The throw after the switch satisfies the
     * compiler and fires only for an enum value the switch does not list.
     */
    public static Observable<GenericConnection.State> mapToGenericStateChanges(Observable<State> state) {
        return state.map(new Func1<State, GenericConnection.State>() {
            @Override
            public GenericConnection.State call(State state) {
                switch (state) {
                    case ConnectedDiscoveringServices:
                    case ConnectedEnablingNotifications:
                    case Connecting:
                        return GenericConnection.State.Connecting;
                    case Connected:
                        return GenericConnection.State.Connected;
                    case Disconnecting:
                        return GenericConnection.State.Disconnecting;
                    case Disconnected:
                        return GenericConnection.State.Disconnected;
                }
                throw new FatalError("Unhandled case for " + state);
            }
        });
    }

    /**
     * Closes the bluetooth connection.
     */
    @Override
    public void close() {
        //
        // To disconnect from bluetooth, we turn off GATT notifications, and when that
        // is complete, call gatt.disconnect().
        //
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Acts only in the Connected state; in any other state the request is dropped.
                if (mState != State.Connected) {
                    return;
                }
                if (mBluetoothGattCharacteristic == null || mGatt == null) {
                    LOG.warn("close isn't doing anything; mBluetoothGattCharacteristic or mGatt was null");
                    return;
                }
                // Get the characteristic, and turn off GATT notifications
                List<BluetoothGattDescriptor> descriptors = mBluetoothGattCharacteristic.getDescriptors();
                if (descriptors != null && !descriptors.isEmpty()) {
                    BluetoothGattDescriptor gattDescriptor = descriptors.get(0);
                    gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    mWriting = true;
                    if (!mGatt.writeDescriptor(gattDescriptor)) {
                        // No onDescriptorWrite follows a refused write, so disconnect at once.
                        mWriting = false;
                        mGatt.disconnect();
                    }
                }
            }
        });
    }

    /**
     * sets the state and informs any observers.
     */
    private void setState(State newState) {
        // State changes must happen on the main thread. The PublishSubject does not replay, so
        // late subscribers must read getState for the current value.
        Util.verifyMainThread();
        mState = newState;
        mStateChanges.onNext(mState);
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        LOG.debug("Connected to bluetooth gatt");
                        // The only place mGatt is assigned, which marks the connection as having
                        // been established at least once.
                        mGatt = gatt;
                        setState(State.ConnectedDiscoveringServices);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Connection priority requests exist only from API 21; a high priority
                            // shortens the connection interval for the fragment exchange.
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        }
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        LOG.debug("Disconnected from bluetooth gatt with status:" + status);
                        // The gatt client is released before either retrying or reporting
                        // Disconnected, so a retry opens a fresh client through connect.
                        gatt.close();
                        // Retries only a failed first connection. Trace: the first failure moves
                        // the count from 0 to 1 and retries, the second moves it from 1 to 2 and
                        // retries, and the third fails the count test and reports Disconnected, so
                        // there are at most three attempts.
                        if (mGatt == null && status != BluetoothGatt.GATT_SUCCESS && mConnectRetryCount < 2) {
                            // Retry only if the connection drops before it was ever established
                            LOG.warn("Gatt disconnected early; Retrying connection...");
                            mConnectRetryCount++;
                            connect();
                        } else {
                            setState(State.Disconnected);
                        }
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        LOG.debug("Connecting");
                        setState(State.Connecting);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        LOG.debug("Disconnecting");
                        setState(State.Disconnecting);
                        break;
                    default:
                        // Thrown inside the posted Runnable, so it surfaces on the main thread
                        // rather than the Binder callback thread.
                        throw new FatalError("Unhandled GATT state " + newState);
                }
            }
        });
    }

    /**
     * Connects to the door.
     */
    public void connect() {
        // Delay our connection slightly
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPeripheral.getDevice().connectGatt(mContext, false, DefaultBluetoothConnection.this, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mPeripheral.getDevice().connectGatt(mContext, false, DefaultBluetoothConnection.this);
                }
            }
        }, 100L);  // 100ms delay
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                LOG.debug("Discovered bluetooth services");
                // If the door service is missing, the state moves to Disconnecting and a
                // disconnect is requested; the STATE_DISCONNECTED callback then reports
                // Disconnected.
                BluetoothGattService bluetoothGattService = gatt.getService(Util.DOOR_SERVICE_UUID);
                if (bluetoothGattService == null) {
                    LOG.warn("Gatt does not have door service; possible disconnect during service discovery?");
                    setState(State.Disconnecting);
                    if (mGatt != null) {
                        mGatt.disconnect();
                    }
                    return;
                }
                mBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(Util.DOOR_SERVICE_SERIAL_DATA_TRANSFER_UUID);
                if (mBluetoothGattCharacteristic == null) {
                    LOG.warn("door service does not have data characteristic; possible disconnect during service discovery?");
                    setState(State.Disconnecting);
                    if (mGatt != null) {
                        mGatt.disconnect();
                    }
                    return;
                }
                // Writes without a response from the peripheral; the system still calls
                // onCharacteristicWrite, which paces the fragment queue.
                mBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // Connected is reached only here, and close depends on it.
                setState(State.Connected);
            }
        });
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clears the in-flight flag before sending the next fragment, and uses the
                // characteristic and gatt passed to the callback.
                mWriting = false;
                if (mFragmentQueue.size() > 0) {
                    sendPacketToDevice(mFragmentQueue.remove(), characteristic, gatt);
                }
            }
        });
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both descriptor writes end here: the disable write from close leads to a
                // disconnect, and the enable write from enableNotifications completes the waiting
                // subscriber.
                mWriting = false;
                if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                    // We've disabled notifications, so disconnect the gatt session
                    gatt.disconnect();
                } else if (mEnableNotificationsSubscriber != null) {
                    mEnableNotificationsSubscriber.onNext(null);
                    mEnableNotificationsSubscriber.onCompleted();
                    // Cleared so that a later descriptor write cannot complete the same subscriber
                    // twice.
                    mEnableNotificationsSubscriber = null;
                }
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The bytes are copied on the callback thread, so the posted work keeps this
        // notification's data even if the characteristic's value is replaced before the work runs.
        final byte[] data = characteristic.getValue().clone();
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                LOG.debug("Characteristic changed with data: " + Util.byteArrayToHexString(data));

                try {
                    // A fragment the defragmenter rejects as invalid ends the connection through
                    // close instead of being skipped.
                    mDefragmenter.enqueueFragment(data);
                } catch (FrameInvalidFragmentsException e) {
                    LOG.error("Failed to queue fragment from reader", e);
                    close();
                }
            }
        });
    }

    /**
     * Must run on the main thread. The flag is raised before the write, so processSendQueue cannot
     * start a second write in the meantime.
     */
    private void sendPacketToDevice(byte[] data, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        Util.verifyMainThread();
        mWriting = true;
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            LOG.error("Failed to write to a characteristic!");
            // No onCharacteristicWrite follows a refused write.
            mWriting = false;
        }
    }
}
