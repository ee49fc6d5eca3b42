/*
 * Runs whole door-access journeys against simulated BLE and NFC readers and checks the ordered
 * trail of listener calls each journey leaves in `events`. setUp stores a mobile credential for
 * SITE, registers a FIDO key for it through DefaultFidoService with a fingerprint touch, and keeps
 * the registration. door() then enrols that registration at each simulated reader with the answer
 * the reader gives. Tests reach BLE readers by address through the map that scanning() fills. They
 * move the main looper on with idle() or touchFingerprint() before each assertion.
 */
package com.mellarel.security.mobileaccess

import android.app.KeyguardManager
import android.app.NotificationManager
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.content.Intent
import android.os.Looper
import com.mellarel.sb.AndroidMainThreadScheduler
import com.mellarel.sb.Application
import com.mellarel.sb.NfcReturnToReaderActivity
import com.mellarel.security.fidoauthenticators.TitleAndDescription
import com.mellarel.security.mobileaccess.SdkTestSupport.app
import com.mellarel.security.mobileaccess.SdkTestSupport.configure
import com.mellarel.security.mobileaccess.SdkTestSupport.preparePhone
import com.mellarel.security.mobileaccess.SdkTestSupport.startActivity
import com.mellarel.stubs.SimulatedBleReader
import java.time.Duration
import java.util.Date
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.mellarel.stubs.AppRunner
import com.mellarel.stubs.Fingerprint
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import rx.observers.TestSubscriber

/**
 * Door access through MobileAccessProvider.configure as the app calls it, against the simulated BLE and NFC readers.
 * The credential's key is registered through the real FIDO path and enrolled at each reader, which decides by its table.
 */
@RunWith(AppRunner::class)
@Config(application = android.app.Application::class)
class DoorAccessTest {
    /**
     * Set in setUp from the single registration string the fingerprint touch produced; door()
     * reads it, so door() can only be used after setUp.
     */
    private lateinit var registration: String
    /**
     * One string per listener or callback call, in call order; tests compare the whole list, so
     * any extra or missing call fails them.
     */
    private val events = mutableListOf<String>()
    /**
     * Readers reported by the update listener that scanning() adds, keyed by reader id (the BLE
     * address); a later report for the same address replaces the earlier one.
     */
    private val readers = mutableMapOf<String, Reader>()
    /**
     * Records each callback as text; the decision and the error's simple class name each print as
     * null when absent, e.g. "completed Front door GRANTED null" for a grant with no error.
     */
    private val listener = object : AutomaticAccessListener {
        override fun onAccessStarted(reader: Reader) { events += "started ${reader.name}" }
        override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?) {
            events += "completed ${reader.name} ${accessResult?.accessDecision} ${error?.javaClass?.simpleName}"
        }
        override fun onReturnToReaderRequired(reader: Reader) { events += "return to ${reader.name}" }
        override fun onReturnedToReader(reader: Reader) { events += "returned to ${reader.name}" }
    }

    @Before
    fun setUp() {
        preparePhone()
        // A fingerprint is enrolled before anything asks for one; touchFingerprint later asserts
        // that a touch was taken.
        Fingerprint.enrol()
        // Every timer and thread hop on the main looper, in its time.
        Clock.setWrapper { AndroidMainThreadScheduler.instance() }

        // Opened under the name the SDK itself uses, so the credential stored here is the one the
        // configured SDK finds for SITE.
        val database = DefaultDatabase(app, MobileAccessProvider.DEFAULT_DATABASE_NAME)
        database.addMobileCredential(Database.MobileCredential(CREDENTIAL, SITE, "Site", Date(), null, false))
        val fido = DefaultFidoService(app, database)
        // single() below fails unless exactly one registration string has been emitted by the time
        // the touch has been handled.
        val result = TestSubscriber<String>()
        // A registration request for APP_ID with the fixed CHALLENGE; door() passes the same
        // CHALLENGE and the resulting registration to each reader's enrol.
        fido.register("""[{"header":{"upv":{"major":1,"minor":0},"op":"Reg","appID":"$APP_ID"},"challenge":"$CHALLENGE","username":"alice"}]""",
            TitleAndDescription("Register", "Touch")).subscribe(result)
        touchFingerprint()
        registration = result.onNextEvents.single()
        // Ties the registered key to CREDENTIAL, the id door() enrols at every reader.
        fido.addCredential(CREDENTIAL, registration)
        // Closed here; each test then works through the SDK from configure() or getInstance().
        database.close()
    }

    @After
    fun tearDown() = Clock.setWrapper(null)

    @Test
    fun readerInRangeIsAccessedAutomatically() {
        val access = configure()
        startActivity()
        access.addAutomaticAccessListener(listener)
        // The listener and automatic access are set before scanning starts and before the reader
        // comes into range.
        access.isAutomaticAccessEnabled = true
        access.setScanning(true)
        // RSSI -35 puts the phone close to the reader; touchFingerprint then answers the
        // verification the access asks for and runs the looper to completion.
        SimulatedBleReader("AA:00:00:00:00:01", "Front door", SITE, door = door()).bringIntoRange(-35)
        touchFingerprint()
        assertEquals(listOf("started Front door", "completed Front door GRANTED null"), events)
    }

    @Test
    fun chosenReaderGrantsOrDeniesByItsTable() {
        val access = scanning()
        // Door true grants and Door false denies by their tables; each is brought into range at
        // -60 and accessed by explicit request, one after the other.
        for ((address, granted) in listOf("AA:00:00:00:00:01" to true, "AA:00:00:00:00:02" to false)) {
            SimulatedBleReader(address, "Door $granted", SITE, door = door(granted)).bringIntoRange(-60)
            // Lets the reader update reach the readers map first; getValue throws for an address
            // not yet reported.
            idle()
            access.requestAccess(readers.getValue(address), listener)
            touchFingerprint()
        }
        assertEquals(listOf("started Door true", "completed Door true GRANTED null", "started Door false", "completed Door false DENIED null"), events)
    }

    @Test
    fun readerListsItsActionsAndPerformsOne() {
        val access = scanning()
        SimulatedBleReader("AA:00:00:00:00:01", "Alarm zone", SITE, door = door().apply {
            addAction(1, "Arm")
            addAction(12, "Gate")
        }).bringIntoRange(-60)
        idle()
        val reader = readers.getValue("AA:00:00:00:00:01")
        val actions = mutableListOf<ReaderAction>()
        // Collects the listed actions and records the error, which is null when listing succeeded.
        access.enumerateReaderActions(reader) { _, list, error -> actions += list; events += "listed $error" }
        touchFingerprint()
        // Action number 1 is listed as ARM and 12 as OUTPUT, in the order they were added, each
        // keeping the name given at addAction.
        assertEquals(listOf(ReaderActionType.ARM, ReaderActionType.OUTPUT), actions.map { it.type })
        assertEquals("Gate", actions[1].name)

        // Action 13 was never added to this reader's table, so requesting it ends in AccessDenied,
        // while the listed Arm action succeeds.
        for (action in listOf(actions[0], ReaderAction(13, "Gate 2"))) {
            access.requestReaderAction(reader, action) { _, done, error -> events += "${done.name} ${error?.javaClass?.simpleName}" }
            touchFingerprint()
        }
        assertEquals(listOf("listed null", "Arm null", "Gate 2 AccessDenied"), events)
    }

    @Test
    fun noAutomaticAccessOnceScanningStops() {
        val access = configure()
        startActivity()
        access.addAutomaticAccessListener(listener)
        access.isAutomaticAccessEnabled = true
        access.setScanning(true)
        access.setScanning(false)
        val reader = SimulatedBleReader("AA:00:00:00:00:01", "Front door", SITE, door = door())
        reader.bringIntoRange(-35)
        // Three seconds with the reader in range but scanning stopped: no GATT connection is
        // opened to it and no listener call is made.
        idle(3000)
        assertTrue(shadowOf(reader.device).bluetoothGatts.isEmpty())
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun nfcTapGivesAccess() {
        // A tap needs neither scanning nor the started activity; enabling automatic access is
        // enough for the tapped reader to be answered.
        val access = configure()
        access.addAutomaticAccessListener(listener)
        access.isAutomaticAccessEnabled = true
        SimulatedNfcReader(door(), SITE, "Front door", false).tap()
        touchFingerprint()
        assertEquals(listOf("started Front door", "completed Front door GRANTED null"), events)
    }

    @Test
    fun silentOrVanishedReaderEndsInAConnectionError() {
        val access = scanning()
        // Built without a door; of the three readers only this one is reported as started, and it
        // still ends in Unexpected.
        SimulatedBleReader("AA:00:00:00:00:01", "Silent", SITE).bringIntoRange(-60)
        // Seen while in range, then taken away before the request below, so the request finds the
        // reader gone.
        val vanished = SimulatedBleReader("AA:00:00:00:00:02", "Vanished", SITE, door = door()).apply { bringIntoRange(-60) }
        val noDoor = SimulatedBleReader("AA:00:00:00:00:03", "No door service", SITE).apply { bringIntoRange(-60) }
        // A device that advertises as a reader, but whose GATT server has no door service.
        shadowOf(noDoor.device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
            // The connection proceeds once the foreign service is in place, so discovery finds
            // only the random-UUID service.
            gatt.connect()
        }
        idle()
        vanished.takeAway()
        // All three are requested before the looper runs; the expected list has them in the order
        // they fail, not the order requested.
        for (address in listOf("AA:00:00:00:00:01", "AA:00:00:00:00:02", "AA:00:00:00:00:03")) access.requestAccess(readers.getValue(address), listener)
        // 100 s of looper time in 10 ms steps lets every attempt run out; each ends with no access
        // result and an Unexpected error.
        idle(100_000)
        assertEquals(listOf("completed No door service null Unexpected", "started Silent", "completed Silent null Unexpected",
            "completed Vanished null Unexpected"), events)
    }

    @Test
    fun connectionEnablesNotificationsOnceMoreAndSendsOnAfterAWriteTheStackRefused() {
        // Connects through DefaultBluetoothService directly, without MobileAccessProvider, to
        // check the connection on its own.
        val reader = SimulatedBleReader("AA:00:00:00:00:01", "Front door", SITE).apply { bringIntoRange(-60) }
        val connected = TestSubscriber<BluetoothConnection>()
        DefaultBluetoothService(app, null).connectTo(PeripheralHandle(DefaultBluetoothPeripheral(reader.device), reader.name), null).subscribe(connected)
        idle()
        val connection = connected.onNextEvents.single()
        val enabled = TestSubscriber<Void>()
        // The second enableNotifications runs after the first completes; two emitted values show a
        // repeat call on an already enabled connection still succeeds.
        connection.enableNotifications().concatWith(connection.enableNotifications()).subscribe(enabled)
        idle()
        enabled.assertValueCount(2)

        val gatt = shadowOf(shadowOf(reader.device).bluetoothGatts.single())
        // From here the shadow answers writes with busy, as if the stack refused the request.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        connection.send(byteArrayOf(1))
        idle()
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        // Writes succeed again; the message sent after the refused one must still go out.
        connection.send(byteArrayOf(2))
        idle()
        // The last write is the frame for the single byte 2: 0x83, the two-byte length 0 1, then
        // the byte, the same layout FidoU2fFramingTest checks.
        assertArrayEquals(byteArrayOf(0x83.toByte(), 0, 1, 2), gatt.latestWrittenBytes)
    }

    @Test
    fun lockedPhoneIsAskedToUnlockBeforeAutomaticAccessToATwoFactorBleReader() {
        val access = scanning()
        access.addAutomaticAccessListener(listener)
        access.isAutomaticAccessEnabled = true
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // Restricted input mode makes the phone count as locked.
        keyguard.setinRestrictedInputMode(true)
        // A two-factor reader whose door asks for the second factor; with the phone locked, a
        // notification is posted on the "unlock" channel instead of the access going ahead.
        SimulatedBleReader("AA:00:00:00:00:01", "Front door", SITE, twoFactor = true, door = door(secondFactor = true)).bringIntoRange(-35)
        idle()
        assertEquals("unlock", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().channelId)

        keyguard.setinRestrictedInputMode(false)
        // Unlocking and broadcasting ACTION_USER_PRESENT lets the access continue; the fingerprint
        // touch completes it.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        touchFingerprint()
        assertEquals(listOf("started Front door", "completed Front door GRANTED null"), events)
    }

    @Test
    @Config(application = com.mellarel.sb.Application::class)
    fun lockedPhoneAtATwoFactorNfcReaderIsAskedToUnlockAndTheAppShowsReturnToReaderUntilItIsBack() {
        // Runs with the app's own Application class, which configures the SDK, so getInstance()
        // returns the configured provider.
        val access = MobileAccessProvider.getInstance()
        access.addAutomaticAccessListener(listener)
        access.isAutomaticAccessEnabled = true
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setinRestrictedInputMode(true)
        val reader = SimulatedNfcReader(door(secondFactor = true), SITE, "Front door", true)
        reader.tap()
        idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(Application.UNLOCK_NOTIFICATION_CHANNEL_ID, notifications.allNotifications.single().channelId)

        keyguard.setinRestrictedInputMode(false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        // Once the phone is unlocked, the unlock notification is withdrawn.
        assertTrue(notifications.allNotifications.isEmpty())
        // Lifting the phone off the reader before the fingerprint is given leads to "return to
        // Front door" and to the return-to-reader activity being started.
        reader.lift()
        touchFingerprint()
        // Frames at their time, so that the activity's endless animation lets the looper idle.
        ShadowChoreographer.setPaused(true)
        // Builds that activity from the intent the app started, so its finishing can be observed.
        val shown = Robolectric.buildActivity(NfcReturnToReaderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertFalse(shown.isFinishing)

        // Tapping again reports "returned to Front door", the access completes, and the
        // return-to-reader activity finishes.
        reader.tap()
        idle()
        assertTrue(shown.isFinishing)
        assertEquals(listOf("started Front door", "return to Front door", "returned to Front door", "completed Front door GRANTED null"), events)
    }

    @Test
    fun phoneLeftLockedAtATwoFactorNfcReaderEndsInUnlockRequired() {
        val access = configure()
        access.addAutomaticAccessListener(listener)
        access.isAutomaticAccessEnabled = true
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setinRestrictedInputMode(true)
        SimulatedNfcReader(door(secondFactor = true), SITE, "Front door", true).tap()
        // 11 s pass with the phone still locked; by then the access has ended in UnlockRequired
        // and the unlock notification is gone.
        idle(11_000)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals(listOf("started Front door", "completed Front door null UnlockRequired"), events)
    }

    @Test
    fun automaticAccessIsOncePerApproachAndLeavesNfcReadersToNfc() {
        val access = scanning()
        access.addAutomaticAccessListener(listener)
        access.isAutomaticAccessEnabled = true
        // An NFC-enabled reader is in range too, but only the Front door is accessed; automatic
        // BLE access leaves readers with nfcEnabled to a tap.
        SimulatedBleReader("AA:00:00:00:00:02", "NFC door", SITE, nfcEnabled = true, door = door()).bringIntoRange(-35)
        val reader = SimulatedBleReader("AA:00:00:00:00:01", "Front door", SITE, door = door())
        reader.bringIntoRange(-35)
        touchFingerprint()
        // Staying in range for three more seconds starts no second access.
        idle(3000)
        // At -70 the phone has moved away; coming back to -35 after two seconds counts as a new
        // approach and is accessed once more, so exactly two start and complete pairs are
        // expected.
        reader.bringIntoRange(-70)
        idle(2000)
        reader.bringIntoRange(-35)
        touchFingerprint()
        assertEquals(List(2) { listOf("started Front door", "completed Front door GRANTED null") }.flatten(), events)
    }

    @Test
    fun nfcReaderIsNotAnsweredWithAutomaticAccessOffOrWithoutACredentialForItsSite() {
        val access = configure()
        access.addAutomaticAccessListener(listener)
        // Records any reader the SDK reports, so a tapped reader that was reported but not
        // answered would still show up.
        access.addReaderUpdateListener { reader, _ -> events += "seen ${reader.name}" }
        // Automatic access is still off, so this tap must pass with no listener call.
        SimulatedNfcReader(door(), SITE, "Front door", false).tap()
        idle()
        access.isAutomaticAccessEnabled = true
        // SITE + 1 has no stored credential, so even with automatic access on, the reader is
        // neither answered nor reported.
        SimulatedNfcReader(door(), SITE + 1, "Other site", false).tap()
        idle()
        assertEquals(listOf<String>(), events)
    }

    /** The SDK configured, the app in the foreground, scanning; the readers it reports by address. */
    private fun scanning() = configure().apply {
        startActivity()
        addReaderUpdateListener { reader, _ -> readers[reader.id] = reader }
        setScanning(true)
    }

    /**
     * Enrols CREDENTIAL at a new simulated reader with setUp's registration and CHALLENGE; granted
     * picks the reader's answer and secondFactor whether it asks for the second factor, with the
     * app's own facet id from Util.
     */
    private fun door(granted: Boolean = true, secondFactor: Boolean = false) =
        SimulatedReader(APP_ID, Util.getApplicationFacetId(app), secondFactor).apply { enrol(CREDENTIAL, registration, CHALLENGE, granted) }

    /** Runs the main looper for a while, opens the fingerprint prompt the app started and touches the sensor. */
    private fun touchFingerprint() {
        idle()
        // Fails the test if no fingerprint prompt was open to take the touch.
        assertTrue(Fingerprint.touch())
        idle()
    }

    /** Runs the main looper for a while, in steps of 10 ms (with frames at their time, a view's sync barrier holds the rest). */
    private fun idle(millis: Long = 500) = repeat((millis / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    /**
     * Fixed values shared by setUp, door() and the tests; SITE is the facility setUp's credential
     * belongs to, CREDENTIAL its id.
     */
    companion object {
        const val SITE = 0x123456
        const val APP_ID = "https://cloud.example/facets"
        const val CHALLENGE = "cmVnaXN0cmF0aW9u"
        val CREDENTIAL = byteArrayOf(0x0C, 0x1D, 0x2E, 0x3F)
    }
}
