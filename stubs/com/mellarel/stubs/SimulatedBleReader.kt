package com.mellarel.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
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
 * [txPower] - [rssi]. GATT (connection and the reader's side of the protocol) is for the door-access work to add.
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
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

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
        handler.removeCallbacks(advertise)
        advertise.run()
    }

    fun takeAway() {
        handler.removeCallbacks(advertise)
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
        val DOOR_SERVICE_UUID: UUID = UUID.fromString("2a2f2018-80a9-487f-b6cd-43afa5aca8a5")
    }
}
