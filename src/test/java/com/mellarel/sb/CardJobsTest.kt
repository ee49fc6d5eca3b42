/*
 * End-to-end tests of the card jobs that the page posts to the app as JSON messages. call() posts
 * a message with promise id p, holds a card or tag to the phone, and answers each key request
 * script the app evaluates into the page, using SmbCards.keyAnswer unless the test supplies
 * another answer. It then waits until the app resolves promise p. Its result is the text of that
 * resolve call's arguments, and refusal() turns a rejection into its code, readerStatusCode and
 * uid for comparison. Robolectric shadows stand in for the page's web view and the card's IsoDep
 * connection, so all evaluated scripts can be read from PageWebView.scripts.
 */
package com.mellarel.sb

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import com.mellarel.libcardreader.AndroidNfcIsoDepReader
import com.mellarel.libcardreader.CardType
import com.mellarel.libcardreader.TestLog
import com.mellarel.libcardreader.testCard
import com.mellarel.libcardreader.testUid
import com.mellarel.stubs.AppRunner
import com.mellarel.stubs.PageWebView
import com.mellarel.stubs.Phone
import com.mellarel.stubs.SimulatedDesfireCard
import com.mellarel.stubs.SimulatedIsoDep
import com.mellarel.stubs.SmbCards
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Base64

/**
 * The card jobs from the page's bridge, through the app's reader to a simulated card held to the phone, the page
 * answering the app's key request, as the start runs them.
 */
@RunWith(AppRunner::class)
@Config(shadows = [PageWebView::class, SimulatedIsoDep::class])
class CardJobsTest {
    private val phone = Phone()
    /**
     * The UID in the Base64 form the page receives and that the tests compare with.
     */
    private val uid = Base64.getEncoder().encodeToString(testUid)
    /**
     * A getter, so each use looks up the default adapter of the phone's current activity again.
     */
    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(phone.activity))

    @After
    fun stop() = phone.close()

    /**
     * Posts the page's message, holds the card to the phone and answers each key request with answer; gives the
     * settled promise's value, or its error after "null, ".
     */
    private fun call(message: String, card: SimulatedDesfireCard? = null, tag: Tag? = card?.tag(), answer: (String) -> String? = SmbCards::keyAnswer): String {
        // Only scripts evaluated after this point belong to this call, so the ones left over from
        // earlier calls on the same card are skipped.
        val start = PageWebView.scripts.size
        // The tag is dispatched only after the post has run, so the job is already waiting for a
        // card when it arrives.
        phone.post("""{"promiseId":"p",$message}""").get()
        tag?.let { adapter.dispatchTagDiscovered(it) }
        // Counts key requests already answered, because the condition runs many times over the
        // same growing script list and must answer each request only once.
        var answered = 0
        var settled: String? = null
        assertTrue(phone.idleUntil {
            // Copies the script list before dropping the earlier entries, so the checks below work
            // on a fixed snapshot.
            val scripts = PageWebView.scripts.toTypedArray().drop(start)
            scripts.filter { it.startsWith("GallagherNative.__readCard_getDiversifiedKeysCallbackThunk(") }.drop(answered).forEach { answered++; phone.post(answer(it)!!) }
            settled = scripts.firstOrNull { it.startsWith("GallagherNative.__resolvePromise(\"p\", ") }
            settled != null
        })
        // Keeps the text after the promise id, without the closing bracket. For example,
        // __resolvePromise("p", null, {"code":…}) gives null, {"code":…}, which is how a rejection
        // looks.
        return settled!!.substringAfter(", ").removeSuffix(")")
    }

    /**
     * read(200) gives "method":"readCard","uidOnly":false,"siteIdentifier":200; passing null
     * leaves out the site field.
     */
    private fun read(site: Int?) = """"method":"readCard","uidOnly":false""" + (site?.let { ""","siteIdentifier":$it""" } ?: "")

    private fun encode(site: Int) = """"method":"encodeCardAddSiteGroup","siteIdentifier":$site"""

    /** The rejected promise's code, readerStatusCode and uid. */
    private fun refusal(settled: String) = JSONObject(settled.removePrefix("null, ")).run {
        assertTrue(settled.startsWith("null, "))
        listOf(optString("code"), optString("readerStatusCode"), optString("uid"))
    }

    @Test
    fun capabilitiesTellThatThePhoneHasNfcAndWhetherItIsOn() {
        val capabilities = """"method":"queryCardReadingCapabilities""""
        // The phone has NFC hardware that starts switched off, and the reply's exact JSON layout
        // is checked as well.
        assertEquals("{\n\"nfcCapable\": true,\n\"nfcEnabled\": false\n}", call(capabilities))
        adapter.setEnabled(true)
        assertTrue(JSONObject(call(capabilities)).getBoolean("nfcEnabled"))
    }

    @Test
    fun readCardUidOnlyGivesTheUid() {
        assertEquals(uid, JSONObject(call(""""method":"readCard","uidOnly":true""", testCard(100))).getString("uid"))
    }

    @Test
    fun readCardGivesTheSiteGroupOfTheGivenSiteOnly() {
        val card = testCard(100, 200)
        val read = JSONObject(call(read(200), card))
        assertEquals(listOf(uid, 200), listOf(read.getString("uid"), read.getInt("siteIdentifier")))
        // The card holds groups 100 and 200. Asking for 300, or for no site at all, is refused as
        // noMatchingApplication, and the refusal still carries the UID.
        assertEquals(listOf("readError", "noMatchingApplication", uid), refusal(call(read(300), card)))
        assertEquals(listOf("readError", "noMatchingApplication", uid), refusal(call(read(null), card)))
    }

    @Test
    fun encodeAddsASiteGroupOnce() {
        val card = testCard(100)
        // The first encode reports that the group did not exist yet, a read then finds it, and a
        // second encode reports that it already exists.
        assertFalse(JSONObject(call(encode(200), card)).getBoolean("encodeSiteGroupAlreadyExists"))
        assertEquals(200, JSONObject(call(read(200), card)).getInt("siteIdentifier"))
        val again = JSONObject(call(encode(200), card))
        assertEquals(listOf(200, true), listOf(again.getInt("siteIdentifier"), again.getBoolean("encodeSiteGroupAlreadyExists")))
    }

    @Test
    fun aWrongKeyEndsInTheCardErrorAndRefusedKeysInTheirs() {
        val card = testCard(100)
        val wrongKey = """{"method":"__readCard_getDiversifiedKeysSucceeded","promiseId":"k","response":{"5459267":{"master":{"keyId":0,"keys":["AAAAAAAAAAAAAAAAAAAAAA=="]}}}}"""
        // The key reply is answered under its own promise id k and gives the card a key it
        // refuses, so the read promise is rejected with the card's authentication error.
        assertEquals(listOf("desfireProtocolError", "authenticationError", uid), refusal(call(read(100), card) { wrongKey }))
        val refused = call(read(100), card) { """{"method":"__readCard_getDiversifiedKeysFailed","promiseId":"k"}""" }
        // When the page reports that it could not supply keys, the read promise is rejected with a
        // message naming that report method.
        assertEquals("null, {\n\"message\": \"__readCard_getDiversifiedKeysFailed\"\n}", refused)
    }

    @Test
    fun aCardWithoutTheSmbDirectoryIsNotSupported() {
        val card = SimulatedDesfireCard(testUid, ByteArray(16))
        // A uid-only read of this card is refused without a UID, while the site jobs below carry
        // the UID in their refusal.
        assertEquals(listOf("invalidCard", "cardNotSupported", ""), refusal(call(""""method":"readCard","uidOnly":true""", card)))
        for (job in listOf(read(100), encode(100))) {
            assertEquals(listOf("invalidCard", "cardNotSupported", uid), refusal(call(job, card)))
        }
    }

    @Test
    fun aTagWithoutIsoDepOrACardGoneBeforeTheAppConnectsIsRefused() {
        val nfcAOnly = Tag.createMockTag(testUid, intArrayOf(1), arrayOf(Bundle()), 0L)
        // The mock tag's technology list lacks IsoDep, so even a uid-only read is refused, and
        // with no UID.
        assertEquals(listOf("invalidCard", "cardNotSupported", ""), refusal(call(""""method":"readCard","uidOnly":true""", tag = nfcAOnly)))
        // The card is lifted before the app connects, so the refusal has only a code, with no
        // status code or UID.
        assertEquals(listOf("tagConnectionLost", "", ""), refusal(call(read(100), testCard(100).apply { lifted = true })))
    }

    @Test
    fun stopCardStopsReadingAndLeavesThePromise() {
        phone.post("""{"method":"readCard","promiseId":"p","uidOnly":true}""").get()
        assertTrue(adapter.isInReaderMode)
        phone.post("""{"method":"stopCard","promiseId":"s"}""").get()
        // The condition is never true, so this only lets 500 ms of idle time pass for the stop to
        // take effect.
        phone.idleUntil(500) { false }
        assertFalse(adapter.isInReaderMode)
        // Stopping turns reader mode off and leaves promise p unresolved rather than rejected.
        assertTrue(PageWebView.scripts.none { it.startsWith("GallagherNative.__resolvePromise(\"p\"") })
    }

    @Test
    fun withOnlyPivEnabledACardWithoutHistoricalBytesIsReadAsPiv() {
        // An IsoDep tag that gives no historical bytes, as a type B card.
        val reader = AndroidNfcIsoDepReader(IsoDep.get(Tag.createMockTag(testUid, intArrayOf(3), arrayOf(Bundle()), 0L)), TestLog)
        // With PIV as the only enabled card type, a tag that gives no historical bytes is still
        // read as PIV.
        assertEquals(CardType.PIV, reader.read(testUid, SmbCards.keys(), null, null, null, CardType.PIV, TestLog).toBlocking().single().type)
    }
}
