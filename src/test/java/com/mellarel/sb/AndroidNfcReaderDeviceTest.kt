package com.mellarel.sb

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.mellarel.libcardreader.CardData
import com.mellarel.libcardreader.CardDataExtended
import com.mellarel.libcardreader.ReaderError
import com.mellarel.libcardreader.ReaderKeyProvider
import com.mellarel.libcardreader.ReaderStatusCode
import com.mellarel.libcardreader.SmbCardData
import com.mellarel.libcardreader.testCard
import com.mellarel.libcardreader.testKeys
import com.mellarel.libcardreader.testUid
import com.mellarel.stubs.SimulatedDesfireCard
import com.mellarel.stubs.SimulatedIsoDep
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rx.Observable
import rx.observers.TestSubscriber

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [SimulatedIsoDep::class])
class AndroidNfcReaderDeviceTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun hasNfc() = shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)

    /** Starts the job as the app does, then holds the card to the phone. */
    private fun run(card: SimulatedDesfireCard, keys: ReaderKeyProvider = testKeys(), job: (CardReaderDevice) -> Observable<out Any>) =
        TestSubscriber<Any>().also {
            job(AndroidNfcReaderDevice(keys, NfcAdapter.getDefaultAdapter(activity), activity)).subscribe(it)
            card.present(activity)
        }

    private fun smb(subscriber: TestSubscriber<Any>) = ((subscriber.onNextEvents.single() as CardDataExtended).card as CardData.Smb).data

    private fun error(subscriber: TestSubscriber<Any>) = subscriber.onErrorEvents.single() as ReaderError.StatusCode

    @Test
    fun readsTheUidOfAnSmbCard() {
        assertArrayEquals(testUid, run(testCard(100)) { it.readUid() }.onNextEvents.single() as ByteArray)
    }

    @Test
    fun readsTheSiteGroupOfAGivenSiteAndRefusesACardWithoutIt() {
        val card = testCard(100, 200)
        assertEquals(SmbCardData(200, false), smb(run(card) { it.read(listOf(200)) }))
        val refused = error(run(card) { it.read(listOf(300)) })
        assertEquals(ReaderStatusCode.SMB_NO_MATCHING_APPLICATION, refused.readerStatusCode)
        assertArrayEquals(testUid, refused.cardSerialNumber)
        assertEquals(ReaderStatusCode.SMB_NO_MATCHING_APPLICATION, error(run(card) { it.read(null) }).readerStatusCode)
    }

    @Test
    fun addsASiteGroupOnce() {
        val card = testCard(100)
        assertEquals(SmbCardData(200, false), smb(run(card) { it.encodeAddSiteGroup(200) }))
        assertEquals(SmbCardData(200, false), smb(run(card) { it.read(listOf(200)) }))
        assertEquals(SmbCardData(200, true), smb(run(card) { it.encodeAddSiteGroup(200) }))
    }

    @Test
    fun aWrongKeyEndsInTheCardError() {
        val refused = error(run(testCard(100), testKeys(siteSeed = ByteArray(16))) { it.read(listOf(100)) })
        assertEquals(ReaderError.Code.DESFIRE_PROTOCOL_ERROR, refused.code)
        assertEquals(ReaderStatusCode.CARD_AUTHENTICATION_ERROR, refused.readerStatusCode)
    }

    @Test
    fun aCardWithoutTheSmbDirectoryIsNotSupported() {
        val card = SimulatedDesfireCard(testUid, ByteArray(16))
        for (job in listOf<(CardReaderDevice) -> Observable<out Any>>({ it.readUid() }, { it.read(listOf(100)) }, { it.encodeAddSiteGroup(100) })) {
            assertEquals(ReaderStatusCode.CARD_NOT_SUPPORTED, error(run(card, job = job)).readerStatusCode)
        }
    }
}
