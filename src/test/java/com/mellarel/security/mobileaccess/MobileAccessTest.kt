/*
 * Exercises the SDK's jobs as the app reaches them through configure(): scanning and its reports,
 * the state listener, reader advertisements, automatic access, the background BLE service and the
 * list of stored credentials. Each test starts from preparePhone() and stores what it needs with
 * storeCredential before configure(). It then advances the main looper so scans, broadcasts and
 * timers can take effect, and asserts on Robolectric shadows and on what the listeners recorded.
 */
package com.mellarel.security.mobileaccess

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import com.mellarel.security.mobileaccess.SdkTestSupport.FOREGROUND_CHANNEL
import com.mellarel.security.mobileaccess.SdkTestSupport.app
import com.mellarel.security.mobileaccess.SdkTestSupport.configure
import com.mellarel.security.mobileaccess.SdkTestSupport.idle
import com.mellarel.security.mobileaccess.SdkTestSupport.preparePhone
import com.mellarel.security.mobileaccess.SdkTestSupport.startActivity
import com.mellarel.security.mobileaccess.SdkTestSupport.storeCredential
import com.mellarel.stubs.AppRunner
import com.mellarel.stubs.SimulatedBleReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SDK's jobs, through MobileAccessProvider.configure as the app's Application calls it. */
@RunWith(AppRunner::class)
@Config(application = android.app.Application::class)
class MobileAccessTest {
    /**
     * A getter, so each use reads the scanner of the current default adapter.
     */
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    @Before
    fun setUp() = preparePhone()

    @Test
    fun scanningStartsAndStopsAndIsReported() {
        storeCredential(1, 0x123456)
        val access = configure()
        startActivity()
        val reported = mutableListOf<Boolean>()
        // The listener is called once on registration with the current state and then on each
        // change, giving false, true, false.
        access.addSdkStateListener { isScanning, _ -> reported += isScanning }

        access.setScanning(true)
        assertTrue(access.isScanning)
        // Two filters: the door service, and a service UUID derived from the stored credential's
        // site 0x123456.
        val filters = scanner.activeScans.single().scanFilters().map { it.serviceUuid!!.uuid }
        assertEquals(listOf(Util.DOOR_SERVICE_UUID, Util.mobileReaderServiceUuid(0x123456)), filters)

        access.setScanning(false)
        assertTrue(scanner.activeScans.isEmpty())
        assertEquals(listOf(false, true, false), reported)
    }

    @Test
    fun stateListenerReportsEnvironmentStatesAndTheirChange() {
        val access = configure()
        val reported = mutableListOf<Collection<MobileAccessState>>()
        access.addSdkStateListener { _, states -> reported += states }
        // Nothing is stored, so among the error and BLE states the first report holds only
        // ERROR_NO_CREDENTIALS.
        assertEquals(listOf(MobileAccessState.ERROR_NO_CREDENTIALS), reported.single().filter { it.name.startsWith("ERROR") || it.name.startsWith("BLE_") })

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // The broadcast brings exactly one more report, and that report lists BLE_ERROR_DISABLED.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        idle()
        assertTrue(MobileAccessState.BLE_ERROR_DISABLED in reported.last())
        assertEquals(2, reported.size)
    }

    @Test
    fun readerAdvertisementIsReportedWithItsAttributesAndThenUnavailable() {
        storeCredential(1, 4711)
        val access = configure()
        startActivity()
        val updates = mutableListOf<Pair<ReaderAttributes, ReaderUpdateType>>()
        access.addReaderUpdateListener { reader, type -> updates += reader to type }
        access.setScanning(true)

        // Site 815 has no stored credential, so this reader never appears among the updates.
        val otherSite = SimulatedBleReader("AA:00:00:00:00:02", "Other site", 815)
        otherSite.bringIntoRange(-30)
        // Path loss is transmit power minus RSSI: 10 - (-55) = 65, between the auto-connect
        // threshold 50 and the manual-connect threshold 80, hence MEDIUM.
        val reader = SimulatedBleReader("AA:00:00:00:00:01", "Front door", 4711, txPower = 10, autoConnectPathLoss = 50, manualConnectPathLoss = 80)
        reader.bringIntoRange(-55)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val (seen, type) = updates.single()
        assertEquals(ReaderUpdateType.ATTRIBUTES_CHANGED, type)
        assertEquals("AA:00:00:00:00:01", seen.id)
        assertEquals("Front door", seen.name)
        assertEquals(65.0, seen.measuredPathLoss, 0.0)
        assertEquals(50.0, seen.autoConnectPathLoss, 0.0)
        assertEquals(80.0, seen.manualConnectPathLoss, 0.0)
        assertEquals(ReaderDistance.MEDIUM, seen.readerDistance)
        assertTrue(seen.isBleAutoConnectEnabled && seen.isBleManualConnectEnabled && !seen.isNfcDiscovery)

        reader.takeAway()
        otherSite.takeAway()
        // After 11 s with no advertisement the Front door is reported unavailable; the other-site
        // reader, never reported, adds no update either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(ReaderUpdateType.READER_UNAVAILABLE, updates.last().second)
        assertEquals("AA:00:00:00:00:01", updates.last().first.id)
        assertEquals(2, updates.size)
    }

    @Test
    fun automaticAccessConnectsToAReaderInRangeOnlyWhileEnabled() {
        storeCredential(1, 4711)
        val access = configure()
        startActivity()
        access.setScanning(true)
        val reader = SimulatedBleReader("AA:00:00:00:00:01", "Front door", 4711)

        // Off by default: the reader is in range and scanning runs, yet no GATT connection is made
        // in two seconds.
        assertFalse(access.isAutomaticAccessEnabled)
        reader.bringIntoRange(-35)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(reader.device).bluetoothGatts.isEmpty())

        // Turning it on is enough; the reader already in range gets one connection within two
        // seconds.
        access.isAutomaticAccessEnabled = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, shadowOf(reader.device).bluetoothGatts.size)
    }

    @Test
    fun backgroundServiceRefusedWhileTheAppIsInTheBackgroundStartsOnTheRetry() {
        // From Android 12 the OS refuses a foreground service start while the app is in the background: here, once.
        var refusals = 1
        // getApplicationContext returns the wrapper itself, so code that asks for the application
        // context still meets the refusing startForegroundService.
        val context = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun startForegroundService(service: Intent): ComponentName? =
                if (refusals-- > 0) throw ForegroundServiceStartNotAllowedException("in the background") else super.startForegroundService(service)
        }
        val service = BleServiceWrapper(context)
        service.setForegroundNotification(ForegroundNotification(FOREGROUND_CHANNEL, "Looking for doors nearby", 0, android.R.drawable.ic_dialog_info, null))
        service.start()
        // Six seconds of looper time cover the retry, after which the notification is posted once
        // on FOREGROUND_CHANNEL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(FOREGROUND_CHANNEL, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().channelId)
    }

    @Test
    fun storedCredentialIsListed() {
        storeCredential(7, 4711, "Head office")
        storeCredential(8, 815, revoked = true)
        // The revoked credential 8 is left out, so single() returns the one stored for 4711.
        val credential = configure().mobileCredentials.single()
        // The id is the credential's bytes 07 2A written in hex.
        assertEquals("072A", credential.id)
        assertEquals(4711, credential.facilityId)
        assertEquals("Head office", credential.facilityName)
        assertEquals(1_700_000_007_000L, credential.registeredDate.time)
        assertEquals("https://cloud.example/credentials/7", credential.sessionUri.toString())
        assertTrue(credential.isSecondFactor)
    }
}
