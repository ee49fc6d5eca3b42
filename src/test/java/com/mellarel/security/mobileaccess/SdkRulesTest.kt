/*
 * Checks the rules beneath the SDK's jobs directly: DefaultDatabase's credential and registration
 * queries, how DefaultReader.ForBle turns an advertisement into a path loss and a distance, and
 * how requestAccess ends for a reader that was never seen. The database tests open the database
 * under the SDK's default name, the one storeCredential writes to, and close it at the end.
 */
package com.mellarel.security.mobileaccess

import com.mellarel.security.mobileaccess.SdkTestSupport.app
import com.mellarel.security.mobileaccess.SdkTestSupport.configure
import com.mellarel.security.mobileaccess.SdkTestSupport.preparePhone
import com.mellarel.security.mobileaccess.SdkTestSupport.storeCredential
import com.mellarel.stubs.SimulatedBleReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the SDK's jobs rest on: the database's queries, the reader's distance, a reader that is not in range. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SdkRulesTest {
    /**
     * Each call opens a new instance on the SDK's default database; the caller closes it.
     */
    private fun database() = DefaultDatabase(app, MobileAccessProvider.DEFAULT_DATABASE_NAME)

    @Test
    fun credentialForASiteIsTheNewestActiveOwnOneElseAShareAndRevokedOnesCountNowhere() {
        // storeCredential(n, site) gives the credential id {n, 0x2A}, as the queries below show;
        // site 100 gets two own credentials, 1 and 2.
        storeCredential(1, 100)
        storeCredential(2, 100)
        storeCredential(3, 200, revoked = true)
        storeCredential(4, 300)
        val db = database()
        db.addSharedCredential(byteArrayOf(4, 0x2A), Database.SharedCredential("Shared site", 400))
        db.addSharedCredential(byteArrayOf(3, 0x2A), Database.SharedCredential("Shared by revoked", 500))

        // Of the two active credentials for site 100, credential 2 is chosen.
        assertArrayEquals(byteArrayOf(2, 0x2A), db.findMobileCredentialToUse(100))
        assertNull(db.findMobileCredentialToUse(200))
        // Site 400 has no own credential, so the share made with credential 4 is used.
        assertArrayEquals(byteArrayOf(4, 0x2A), db.findMobileCredentialToUse(400))
        // Credential 3 is revoked, so its share for site 500 counts nowhere, neither here nor in
        // registeredFacilityIds.
        assertNull(db.findMobileCredentialToUse(500))
        assertEquals(listOf(100, 300, 400), db.registeredFacilityIds.sorted())
        // Each stored credential's FIDO key id is the single byte n.
        assertEquals(listOf(1, 2), db.getFidoCredentials(100).map { it.keyId.single().toInt() }.sorted())

        db.markMobileCredentialRevoked(byteArrayOf(2, 0x2A))
        // With credential 2 revoked, credential 1 is used for site 100.
        assertArrayEquals(byteArrayOf(1, 0x2A), db.findMobileCredentialToUse(100))
        db.deleteFidoCredential(byteArrayOf(1, 0x2A))
        db.deleteFidoCredential(byteArrayOf(2, 0x2A))
        db.deleteFidoCredential(byteArrayOf(4, 0x2A))
        // Revoked credential 3 still has its FIDO credential, so the database is not empty until
        // that one is deleted too.
        assertTrue(db.containsFidoCredentials())
        db.deleteFidoCredential(byteArrayOf(3, 0x2A))
        assertFalse(db.containsFidoCredentials())
        db.close()
    }

    @Test
    fun fidoRegistrationsAreKeptPerAccountAndApp() {
        val db = database()
        db.addRegistration("user", "account", "app", "facet", "handle-1")
        db.addRegistration("user", "account", "other app", "facet", "handle-2")
        // Replaces the key handle for this user and app only; the other app's handle-2 stays.
        db.updateKeyHandle("user", "app", "handle-3")
        assertEquals(listOf("handle-3"), db.getRegistrations("user", "app").map { it.keyHandle })
        // Removes only the registration for "app".
        db.deleteRegistration("user", "account", "app", "model")
        assertEquals(0, db.getRegistrations("user", "app").size)
        assertEquals(listOf("handle-2"), db.getRegistrations("user", "other app").map { it.keyHandle })

        // No count before one is set; setting it again overwrites, so the last value, "3", is read
        // back.
        assertNull(db.getRegistrationCount("user"))
        db.setRegistrationCount("user", "2")
        db.setRegistrationCount("user", "3")
        assertEquals("3", db.getRegistrationCount("user"))
        db.close()
    }

    @Test
    fun readerDistanceFollowsItsThresholdsAndTheSensitivity() {
        val simulated = SimulatedBleReader("AA:00:00:00:00:01", "Door", 4711, txPower = 10, autoConnectPathLoss = 50, manualConnectPathLoss = 80)
        // Builds the advertisement the simulated reader sends, seen at the given RSSI with the
        // given sensitivity.
        fun seenAt(rssi: Int, sensitivity: BluetoothConnectionSensitivity = BluetoothConnectionSensitivity.NORMAL) =
            BluetoothAdvertisement(DefaultBluetoothPeripheral(simulated.device), rssi, simulated.advertisement(), 0.0)
                .apply { setSensitivity(sensitivity.value.toDouble()) }

        val reader = DefaultReader.ForBle(seenAt(-40))
        // txPower 10 at RSSI -40 gives a path loss of 50, equal to the auto-connect threshold 50,
        // which still counts as NEAR.
        assertEquals(ReaderDistance.NEAR, reader.readerDistance)
        // An identical advertisement changes nothing, so update returns false.
        assertFalse(reader.update(seenAt(-40)))
        // The same RSSI with VERY_LOW sensitivity gives a measured path loss of 60 instead of 50;
        // the change makes update return true and moves the reader to MEDIUM.
        assertTrue(reader.update(seenAt(-40, BluetoothConnectionSensitivity.VERY_LOW)))
        assertEquals(60.0, reader.measuredPathLoss, 0.0)
        assertEquals(ReaderDistance.MEDIUM, reader.readerDistance)
        // Back at NORMAL: -70 gives 80, equal to the manual-connect threshold, still MEDIUM; -71
        // gives 81, which is FAR.
        reader.update(seenAt(-70))
        assertEquals(ReaderDistance.MEDIUM, reader.readerDistance)
        reader.update(seenAt(-71))
        assertEquals(ReaderDistance.FAR, reader.readerDistance)
    }

    @Test
    fun accessToAReaderThatIsNotInRangeEndsWithReaderUnavailable() {
        preparePhone()
        val errors = mutableListOf<ReaderConnectionError?>()
        // A reader made up here and never seen by a scan or a tap.
        configure().requestAccess(DefaultReader.ForNfc("AA:00:00:00:00:09", "Gone", false), object : AccessListener {
            // Access must never start for this reader.
            override fun onAccessStarted(reader: Reader) = throw AssertionError("not started")
            override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?) {
                assertNull(accessResult)
                errors += error
            }
        })
        // errors is read right after requestAccess returns, without running the looper, so the
        // completion is reported during the call.
        assertTrue(errors.single() is ReaderConnectionError.ReaderUnavailable)
    }
}
