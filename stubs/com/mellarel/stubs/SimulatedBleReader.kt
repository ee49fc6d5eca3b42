package com.mellarel.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.mellarel.security.mobileaccess.SimulatedReader
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a door reader's BLE radio (a device): while in range it advertises every [ADVERTISING_INTERVAL_MS] on
 * the main looper, through Robolectric's Bluetooth LE scanner shadow, to each running scan whose filters match. The
 * advertisement carries what a reader sends: flags, TX power, the door service UUID, the reader's name and its
 * parameters as manufacturer data of company 0x03C9 (version, two-factor and NFC bits, TX power + 26, the automatic and
 * manual path-loss thresholds halved, the facility id little-endian). The phone measures the path loss as
 * [txPower] - [rssi].
 * GATT, through Robolectric's BluetoothGatt shadows: a phone's connectGatt connects while the reader is in range (else
 * fails with GATT_ERROR after the platform's connection timeout) and offers the door service with its data
 * characteristic (write without response, notify, CCCD). The phone's writes, 20-byte fragments, are reassembled and
 * given to [door], the reader's side of the protocol; its replies go back, framed the same way, as characteristic
 * changes while the phone has notifications on. Without [door] the reader connects but never answers. Taking the
 * reader away drops its connections (link loss).
 */
open class SimulatedBleReader(
    address: String,
    val name: String,
    val facilityId: Int,
    val txPower: Int = 10,
    val autoConnectPathLoss: Int = 50,
    val manualConnectPathLoss: Int = 80,
    val twoFactor: Boolean = false,
    val nfcEnabled: Boolean = false,
    val door: SimulatedReader? = null,
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private var inRange = false
    private val connections = mutableMapOf<BluetoothGatt, BluetoothGattCallback>()

    init {
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** The signal strength the phone receives; nearer is higher. */
    var rssi = -40

    private val handler = Handler(Looper.getMainLooper())
    private val advertise = object : Runnable {
        override fun run() {
            val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
            val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
            if (scanner != null) {
                for (scan in shadowOf(scanner).activeScans) {
                    val filters = scan.scanFilters()
                    if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) {
                        scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS)
        }
    }

    /** Starts advertising (at once) with the given signal strength, or changes the strength. */
    fun bringIntoRange(rssi: Int) {
        this.rssi = rssi
        inRange = true
        handler.removeCallbacks(advertise)
        advertise.run()
    }

    fun takeAway() {
        inRange = false
        handler.removeCallbacks(advertise)
        for ((gatt, phone) in connections.toList()) {
            connections.remove(gatt)
            phone.onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /** A phone's new BluetoothGatt to this device: the reader's GATT server for it. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val phone = shadow.gattCallback
        val data = BluetoothGattCharacteristic(DATA_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        data.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        shadow.addDiscoverableService(BluetoothGattService(DOOR_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .apply { addCharacteristic(data) })
        shadow.allowCharacteristicNotification(data)
        val frames = ReaderFrames(FRAGMENT_SIZE)
        var notifying = false
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) connections[gatt] = phone else connections.remove(gatt)
                phone.onConnectionStateChange(gatt, status, newState)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                phone.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val message = frames.add(characteristic.value.clone())
                phone.onCharacteristicWrite(gatt, characteristic, status)
                for (reply in message?.let { door?.receive(it) }.orEmpty()) {
                    for (frame in frames.split(reply)) {
                        handler.post {
                            if (notifying && gatt in connections) {
                                data.value = frame
                                phone.onCharacteristicChanged(gatt, data, frame)
                            }
                        }
                    }
                }
            }
        }
        if (inRange) {
            handler.postDelayed({ gatt.connect() }, CONNECTING_MS)
        } else {
            handler.postDelayed({ phone.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED) }, CONNECTION_TIMEOUT_MS)
        }
    }

    /** The advertising data: AD structures of length, type and value. */
    fun advertisement(): ByteArray {
        val tx = txPower + 26
        val auto = autoConnectPathLoss / 2
        val manual = manualConnectPathLoss / 2
        val parameters = byteArrayOf(
            (VERSION shl 4 or (if (twoFactor) 0x08 else 0) or (if (nfcEnabled) 0x04 else 0) or (tx shr 4 and 0x03)).toByte(),
            (tx and 0x0F shl 4 or (auto shr 2 and 0x0F)).toByte(),
            (auto and 0x03 shl 6 or (manual and 0x3F)).toByte(),
            facilityId.toByte(), (facilityId shr 8).toByte(), (facilityId shr 16).toByte(),
        )
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(DOOR_SERVICE_UUID.leastSignificantBits).putLong(DOOR_SERVICE_UUID.mostSignificantBits).array()
        val out = ByteArrayOutputStream()
        fun structure(type: Int, value: ByteArray) {
            out.write(value.size + 1)
            out.write(type)
            out.write(value)
        }
        structure(0x01, byteArrayOf(0x06))
        structure(0x0A, byteArrayOf(txPower.toByte()))
        structure(0x07, uuid)
        structure(0x09, name.toByteArray())
        structure(0xFF, byteArrayOf(0xC9.toByte(), 0x03) + parameters)
        return out.toByteArray()
    }

    companion object {
        const val ADVERTISING_INTERVAL_MS = 1000L
        const val VERSION = 1
        const val FRAGMENT_SIZE = 20
        const val CONNECTING_MS = 50L
        /** The platform gives up a connection to a device that does not answer after 30 s. */
        const val CONNECTION_TIMEOUT_MS = 30000L
        const val GATT_ERROR = 133
        const val GATT_CONN_TIMEOUT = 8
        val DOOR_SERVICE_UUID: UUID = UUID.fromString("2a2f2018-80a9-487f-b6cd-43afa5aca8a5")
        val DATA_CHARACTERISTIC_UUID: UUID = UUID.fromString("dc67d5fd-e3b6-4f35-8969-01057317d789")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
