/*
 * Unit tests for the Desfire and PIV reading code. They run against scripted replies or an
 * in-memory SMB card reached through card::transceive. The top-level testUid, testKeys, testCard
 * and TestLog are internal so the app's tests in this module can build the same cards and keys.
 * Each test builds a DesfireReaderAdapter from a lambda, so every command passes through that
 * lambda, which can record it, answer from a queue or unsubscribe partway through. Reads block on
 * the Observable and take its single emission, so a test fails if a read emits nothing or emits
 * more than once.
 */
package com.mellarel.libcardreader

import com.mellarel.stubs.SmbCards
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import rx.observers.TestSubscriber
import javax.crypto.Cipher

/**
 * The card UID that every test card and key diversification here uses.
 */
internal val testUid = hexStringToByteArray("04a1b2c3d4e5f6")

/** The keys the page would give: LocalReaderKeyProvider's SMB diversification of the test seeds. */
internal fun testKeys() = SmbCards.keys()

/** An SMB card holding the given site groups, with the keys testKeys() gives. */
internal fun testCard(vararg siteGroups: Int) = SmbCards.card(testUid, *siteGroups)

/**
 * Discards every message so that tests print nothing.
 */
internal object TestLog : Logging {
    override fun debug(msg: String) {}
    override fun error(msg: String) {}
    override fun info(msg: String) {}
    override fun verbose(msg: String) {}
    override fun warn(msg: String) {}
}

class DesfireTest {
    private val timing = TimingMonitor("test", false, TestLog)

    /**
     * Each exchange goes straight to answer, whose return value is taken as the card's whole
     * reply.
     */
    private fun reader(answer: (ByteArray) -> ByteArray) = object : DesfireReaderAdapter {
        override fun exchangeDesfire(data: ByteArray) = answer(data)
    }

    /**
     * Reads the card for site group 100 only. Keys default to the ones the test card was built
     * with, so a test passes other keys only to check what happens when keys are wrong.
     */
    private fun read(reader: DesfireReaderAdapter, keys: ReaderKeyProvider = testKeys()) =
        Desfire.readCard(reader, CardFamily.SMB, testUid, keys, listOf(100), timing, TestLog).toBlocking().single().card

    /**
     * Throws ClassCastException, and so fails the test, if the read gave card data instead of a
     * status-code error.
     */
    private fun status(card: CardData) = ((card as CardData.Error).error as ReaderError.StatusCode).readerStatusCode

    @Test
    fun cmacAndCrc32MatchPublishedVectors() {
        val key = hexStringToByteArray("2b7e151628aed2a6abf7158809cf4f3c")
        assertEquals("bb1d6929e95937287fa37d129b756746", Desfire.cmac(key, ByteArray(16), ByteArray(0)).toHexString())
        val block = hexStringToByteArray("6bc1bee22e409f96e93d7e117393172a")
        assertEquals("070a16b46b4d4144f79bdd9dd04a287c", Desfire.cmac(key, ByteArray(16), block).toHexString())
        assertEquals("7210fd2d", Desfire.crc32(byteArrayOf(0)).toHexString())
    }

    @Test
    fun cardStatusesBecomeReaderStatusCodes() {
        // Each pair is a scripted reply and the status code it must become; a reply with no bytes
        // at all still has to give a status code rather than some other exception.
        for ((answer, expected) in listOf("9d" to ReaderStatusCode.CARD_PERMISSION_DENIED, "" to ReaderStatusCode.NO_STATUS_CODE_FROM_CARD)) {
            val error = assertThrows(ReaderError.StatusCode::class.java) {
                Desfire.selectApplication(reader { hexStringToByteArray(answer) }, Desfire.AppId.SMB_DIR_APPID, TestLog)
            }
            assertEquals(expected, error.readerStatusCode)
        }
    }

    @Test
    fun joinsAdditionalFramesAndRefusesACardThatFailsTheReadersCheck() {
        // The directory's one entry (site group 100, application 534D43) comes in two frames.
        val answers = ArrayDeque(listOf("00", "af0164000000", "00434d53" + "00".repeat(42), "00", "af" + "11".repeat(16), "00" + "22".repeat(16)))
        val sent = mutableListOf<String>()
        // Each exchange pops the next scripted answer, so an extra command would throw
        // NoSuchElementException and fail the test.
        val result = read(reader { sent += it.toHexString(); hexStringToByteArray(answers.removeFirst()) })
        // Checks the order of the first five commands, including the single continuation command
        // sent between the directory's two frames.
        assertEquals(listOf("5a424d53", "bd00000000000000", "af", "5a434d53", "aa00"), sent.take(5))
        // The last two scripted replies are fixed filler rather than answers derived from a key,
        // so the read has to stop with an authentication error instead of returning data.
        assertEquals(ReaderStatusCode.CARD_AUTHENTICATION_ERROR, status(result))
    }

    @Test
    fun aCandidateKeyTheCardRefusesPassesToTheNext() {
        val keys = testKeys()
        // Delegates everything to the real keys, except that an extra pair with the same key
        // number is put ahead of each real pair, so the first key tried for each number does not
        // match the card.
        val wrongFirst = object : ReaderKeyProvider by keys {
            override fun getDiversifiedSmbDesfireKeys(serialNumber: ByteArray, requests: List<SmbKeyRequest>) =
                keys.getDiversifiedSmbDesfireKeys(serialNumber, requests).map { set ->
                    ReaderDesfireKeySet(set.appIds, set.candidateKeys.mapValues { (_, pairs) ->
                        pairs.map { Desfire.KeyNumKeyDataPair(it.keyNumber, ByteArray(16)) } + pairs
                    })
                }
        }
        val card = testCard(100)
        // The read still returns site group 100, so a refused candidate key only moves the read on
        // to the next one.
        assertEquals(CardData.Smb(SmbCardData(100, false)), read(reader(card::transceive), wrongFirst))
    }

    @Test
    fun aFullDirectoryTakesNoMoreSiteGroups() {
        // A card holding seven site groups counts as full, so adding an eighth has to fail with
        // SMB_CARD_FULL.
        val card = testCard(1, 2, 3, 4, 5, 6, 7)
        val result = Desfire.encodeAddSmbSiteApp(reader(card::transceive), testUid, 8, testKeys(), timing, TestLog)
        assertEquals(ReaderStatusCode.SMB_CARD_FULL, status(result.toBlocking().single().card))
    }

    @Test
    fun aSiteFileHoldingAnotherSiteGroupIsCorrupt() {
        val card = testCard(100)
        // Makes the first byte of the site application's file 0 equal 101 while the card's
        // directory lists group 100.
        card.applications.getValue(0x534D43).files.getValue(0).data = byteArrayOf(101, 0, 0, 0)
        assertEquals(ReaderStatusCode.SMB_SITE_APPLICATION_CORRUPT, status(read(reader(card::transceive))))
    }

    @Test
    fun unsubscribingStopsTheExchanges() {
        val card = testCard(100)
        val subscriber = TestSubscriber<CardDataExtended>()
        var exchanges = 0
        // Unsubscribes during the third exchange; that exchange still answers, but no further
        // exchange may follow.
        val reader = reader { if (++exchanges == 3) subscriber.unsubscribe(); card.transceive(it) }
        Desfire.readCard(reader, CardFamily.SMB, testUid, testKeys(), listOf(100), timing, TestLog).subscribe(subscriber)
        // Exactly three exchanges and no emitted values show that the read stops at the next
        // exchange once no one is subscribed.
        assertEquals(3, exchanges)
        subscriber.assertNoValues()
    }

    @Test
    fun twoKeyTripleDesEncryptsUnderK1ThenK2ThenK1() {
        val (k1, k2) = listOf(hexStringToByteArray("0123456789abcdef"), hexStringToByteArray("fedcba9876543210"))
        val iv = ByteArray(8)
        val block = hexStringToByteArray("4e6f772069732074")
        // Builds the expected result by hand: encrypt under k1, decrypt under k2, encrypt under k1
        // again. twoKeyTripleDes gets the two halves joined as one 16-byte key.
        val ede = ReaderUtil.des(Cipher.ENCRYPT_MODE, k1, iv, ReaderUtil.des(Cipher.DECRYPT_MODE, k2, iv, ReaderUtil.des(Cipher.ENCRYPT_MODE, k1, iv, block)))
        assertEquals(ede.toHexString(), ReaderUtil.twoKeyTripleDes(Cipher.ENCRYPT_MODE, k1 + k2, iv, block).toHexString())
    }

    @Test
    fun aChainedPivResponseCutAfterATagByteReadsOn() {
        // The first chunk holds only the byte 0x53 and a status that asks for more; the second
        // chunk completes the response.
        val chunks = ArrayDeque(listOf(ReaderIso7816Response(byteArrayOf(0x53), 0x61, 0x01), ReaderIso7816Response(byteArrayOf(0x00), 0x90.toByte(), 0x00)))
        val reader = object : ReaderInterfaceIso7816 {
            override fun iso7816Exchange(apdu: ByteArray) = chunks.removeFirst()
        }
        // The joined data, 5300, shows that both chunks were read rather than the read stopping
        // after the tag byte.
        assertEquals("5300", PIV.exchangeChained(reader, byteArrayOf(), byteArrayOf(), TestLog, PIV::hasFASCNAndExpiry).toHexString())
    }
}
