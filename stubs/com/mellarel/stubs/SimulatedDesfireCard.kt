/*
 * Stand-in for a device: a MIFARE DESFire EV1 card held to the phone, and the NFC link that reaches it.
 *
 * SimulatedDesfireCard is an in-memory card (applications, AES keys, standard data files) that answers the native
 * DESFire commands the card library sends (5A select, AA AuthenticateAES with its AF step, BD ReadData, 3D WriteData,
 * CA CreateApplication, CD CreateStdDataFile, C4 ChangeKey of the authenticated key) with the real crypto: AES
 * authentication and session key, CMAC-chained IV, enciphered data with CRC32. It is written apart from
 * com.mellarel.libcardreader.Desfire, so the two cannot share a bug. Simplifications: the card level lets
 * applications be created without a key; a file is created only after authenticating with the application's key 0;
 * ChangeKey of another key than the authenticated one answers 1C; answers are never split into AF frames.
 * addSmbDirectory and addSiteGroup lay out an SMB card as Desfire's comment states.
 *
 * Robolectric hands the card to the app: tag() makes the Tag the NFC service would deliver (NFC-A and IsoDep, the
 * card's UID), and SimulatedIsoDep, an IsoDep shadow, sends IsoDep.transceive to the card of its tag. Register it
 * with @Config(shadows = [SimulatedIsoDep::class]) (or `shadows=` in robolectric.properties). present(activity)
 * holds the card to a running app: the activity's NFC adapter hands the tag to the reader-mode callback, which needs
 * the NFC feature: shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true).
 */
package com.mellarel.stubs

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import java.security.SecureRandom
import java.util.WeakHashMap
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SimulatedDesfireCard(val uid: ByteArray, val defaultApplicationKey: ByteArray) {
    /** The card has already left the phone's field when the app connects to its tag (TagLostException, as on a phone). */
    var lifted = false

    /** Access rights as on the card: read (bits 15-12), write, read&write, change (3-0); E = free, F = never. */
    class DataFile(val communication: Int, val accessRights: Int, var data: ByteArray)

    class Application(val keys: MutableList<ByteArray>, val files: MutableMap<Int, DataFile> = mutableMapOf())

    /** By application id; 0 is the card level. */
    val applications = mutableMapOf(0 to Application(mutableListOf(ByteArray(16))))

    val historicalBytes = byteArrayOf(0x80.toByte())

    private class Status(val code: Int) : Exception()

    private var selected = 0
    private var authenticatedKey = -1
    private var sessionKey = ByteArray(16)
    private var iv = ByteArray(16)
    private var nextFrame: ((ByteArray) -> ByteArray)? = null

    /** The SMB directory: application 0x534D42, keys 0-2, file 0 of 50 bytes (plain, read free, write key 2). */
    fun addSmbDirectory(master: ByteArray, read: ByteArray, write: ByteArray) {
        applications[SMB_DIRECTORY] = Application(mutableListOf(master, read, write),
            mutableMapOf(0 to DataFile(0, 0xE220, ByteArray(50))))
    }

    /** A site group: its application (the next id after the directory's entries, key 0 = master), file and entry. */
    fun addSiteGroup(siteGroupId: Int, master: ByteArray) {
        val directory = applications.getValue(SMB_DIRECTORY).files.getValue(0).data
        val count = directory[0].toInt()
        val appId = SMB_DIRECTORY + 1 + count
        applications[appId] = Application(mutableListOf(master), mutableMapOf(0 to DataFile(3, 0x0000, littleEndian(siteGroupId, 4))))
        (littleEndian(siteGroupId, 4) + littleEndian(appId, 3)).copyInto(directory, 1 + 7 * count)
        directory[0] = (count + 1).toByte()
    }

    /** The tag that the NFC service would deliver for this card. */
    fun tag(): Tag {
        val nfcA = Bundle().apply { putShort("sak", 0x20); putByteArray("atqa", byteArrayOf(0x44, 0x03)) }
        val isoDep = Bundle().apply { putByteArray("histbytes", historicalBytes) }
        return Tag.createMockTag(uid, intArrayOf(1, 3), arrayOf(nfcA, isoDep), 0L).also { cards[it] = this }
    }

    /** Holds the card to the running app (reader mode must be on, as during a card operation). */
    fun present(activity: Activity) = shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag())

    /** One native frame in, one out: status ‖ data. An error status ends the authentication. */
    fun transceive(frame: ByteArray): ByteArray {
        val continuation = nextFrame
        nextFrame = null
        return try {
            if (continuation != null && frame[0] == 0xAF.toByte()) continuation(frame) else command(frame)
        } catch (e: Exception) {
            authenticatedKey = -1
            byteArrayOf((if (e is Status) e.code else 0x7E).toByte())
        }
    }

    private fun command(frame: ByteArray): ByteArray {
        val application = applications.getValue(selected)
        return when (frame[0].toInt() and 0xFF) {
            0x5A -> {
                val appId = int(frame, 1, 3)
                if (appId !in applications) throw Status(0xA0)
                selected = appId
                authenticatedKey = -1
                answer(ByteArray(0))
            }
            0xAA -> authenticate(application, frame[1].toInt())
            0xBD -> read(application, frame)
            0x3D -> write(application, frame)
            0xCA -> {
                val appId = int(frame, 1, 3)
                if (selected != 0) throw Status(0x9D)
                if (appId in applications) throw Status(0xDE)
                macCommand(frame)
                applications[appId] = Application(MutableList(frame[5].toInt() and 0x0F) { defaultApplicationKey.copyOf() })
                answer(ByteArray(0))
            }
            0xCD -> {
                if (selected == 0 || authenticatedKey != 0) throw Status(0x9D)
                if (frame[1].toInt() in application.files) throw Status(0xDE)
                macCommand(frame)
                application.files[frame[1].toInt()] = DataFile(frame[2].toInt(), int(frame, 3, 2), ByteArray(int(frame, 5, 3)))
                answer(ByteArray(0))
            }
            0xC4 -> changeKey(application, frame)
            else -> throw Status(0x1C)
        }
    }

    private fun authenticate(application: Application, keyNumber: Int): ByteArray {
        authenticatedKey = -1
        val key = application.keys.getOrNull(keyNumber) ?: throw Status(0x40)
        val rndB = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val challenge = aes(Cipher.ENCRYPT_MODE, key, ByteArray(16), rndB)
        nextFrame = { frame ->
            if (frame.size != 33) throw Status(0x7E)
            val plain = aes(Cipher.DECRYPT_MODE, key, challenge, frame.copyOfRange(1, 33))
            if (!plain.copyOfRange(16, 32).contentEquals(rndB.copyOfRange(1, 16) + rndB[0])) throw Status(0xAE)
            val rndA = plain.copyOf(16)
            sessionKey = rndA.copyOf(4) + rndB.copyOf(4) + rndA.copyOfRange(12, 16) + rndB.copyOfRange(12, 16)
            iv = ByteArray(16)
            authenticatedKey = keyNumber
            byteArrayOf(0) + aes(Cipher.ENCRYPT_MODE, key, frame.copyOfRange(17, 33), rndA.copyOfRange(1, 16) + rndA[0])
        }
        return byteArrayOf(0xAF.toByte()) + challenge
    }

    private fun file(application: Application, frame: ByteArray) = application.files[frame[1].toInt()] ?: throw Status(0xF0)

    private fun allowed(file: DataFile, shift: Int) =
        listOf(shift, 4).any { (file.accessRights shr it and 0xF).let { right -> right == 0xE || right == authenticatedKey } }

    private fun read(application: Application, frame: ByteArray): ByteArray {
        val file = file(application, frame)
        if (!allowed(file, 12)) throw Status(0x9D)
        val offset = int(frame, 2, 3)
        val length = int(frame, 5, 3).takeIf { it != 0 } ?: (file.data.size - offset)
        if (offset + length > file.data.size) throw Status(0xBE)
        val data = file.data.copyOfRange(offset, offset + length)
        macCommand(frame)
        if (authenticatedKey < 0 || file.communication != 3) return answer(data)
        val plain = data + crc(data + 0)
        val cipher = aes(Cipher.ENCRYPT_MODE, sessionKey, iv, plain.copyOf((plain.size + 15) / 16 * 16))
        iv = cipher.copyOfRange(cipher.size - 16, cipher.size)
        return byteArrayOf(0) + cipher
    }

    private fun write(application: Application, frame: ByteArray): ByteArray {
        val file = file(application, frame)
        if (!allowed(file, 8)) throw Status(0x9D)
        val offset = int(frame, 2, 3)
        val length = int(frame, 5, 3)
        if (offset + length > file.data.size) throw Status(0xBE)
        val data = if (authenticatedKey >= 0 && file.communication == 3) {
            val cipher = frame.copyOfRange(8, frame.size)
            val plain = aes(Cipher.DECRYPT_MODE, sessionKey, iv, cipher)
            iv = cipher.copyOfRange(cipher.size - 16, cipher.size)
            if (!plain.copyOfRange(length, length + 4).contentEquals(crc(frame.copyOf(8) + plain.copyOf(length)))) throw Status(0x1E)
            plain.copyOf(length)
        } else {
            macCommand(frame)
            frame.copyOfRange(8, 8 + length)
        }
        data.copyInto(file.data, offset)
        return answer(ByteArray(0))
    }

    private fun changeKey(application: Application, frame: ByteArray): ByteArray {
        val keyNumber = frame[1].toInt()
        if (authenticatedKey < 0) throw Status(0xAE)
        if (keyNumber != authenticatedKey) throw Status(0x1C)
        val plain = aes(Cipher.DECRYPT_MODE, sessionKey, iv, frame.copyOfRange(2, frame.size))
        if (!plain.copyOfRange(17, 21).contentEquals(crc(frame.copyOf(2) + plain.copyOf(17)))) throw Status(0x1E)
        application.keys[keyNumber] = plain.copyOf(16)
        authenticatedKey = -1
        return byteArrayOf(0)
    }

    /** After authentication the card runs the CMAC over each plain command, which moves the IV. */
    private fun macCommand(frame: ByteArray) {
        if (authenticatedKey >= 0) iv = cmac(frame)
    }

    /** OK ‖ data, and after authentication the first 8 bytes of CMAC(data ‖ status). */
    private fun answer(data: ByteArray): ByteArray {
        if (authenticatedKey < 0) return byteArrayOf(0) + data
        iv = cmac(data + 0)
        return byteArrayOf(0) + data + iv.copyOf(8)
    }

    /** CMAC (NIST SP 800-38B) under the session key, its CBC chain starting from the current IV. */
    private fun cmac(message: ByteArray): ByteArray {
        val block = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey, "AES")) }
        fun double(b: ByteArray) = ByteArray(16) { i -> ((b[i].toInt() shl 1) or (if (i < 15) b[i + 1].toInt() shr 7 and 1 else 0)).toByte() }
            .also { if (b[0] < 0) it[15] = (it[15].toInt() xor 0x87).toByte() }
        val complete = message.isNotEmpty() && message.size % 16 == 0
        val m = if (complete) message.copyOf() else (message + 0x80.toByte()).copyOf((message.size / 16 + 1) * 16)
        val subkey = double(block.doFinal(ByteArray(16))).let { if (complete) it else double(it) }
        for (i in 0 until 16) m[m.size - 16 + i] = (m[m.size - 16 + i].toInt() xor subkey[i].toInt()).toByte()
        var chain = iv
        for (start in m.indices step 16) chain = block.doFinal(ByteArray(16) { (chain[it].toInt() xor m[start + it].toInt()).toByte() })
        return chain
    }

    companion object {
        const val SMB_DIRECTORY = 0x534D42

        internal val cards = WeakHashMap<Tag, SimulatedDesfireCard>()

        private fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/CBC/NoPadding").run { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)); doFinal(data) }

        /** CRC32 with FFFFFFFF preset and no final inversion, least significant byte first. */
        private fun crc(data: ByteArray) = littleEndian(CRC32().apply { update(data) }.value.inv().toInt(), 4)

        private fun littleEndian(value: Int, size: Int) = ByteArray(size) { (value ushr (8 * it)).toByte() }

        private fun int(frame: ByteArray, offset: Int, size: Int) =
            (size - 1 downTo 0).fold(0) { value, i -> (value shl 8) or (frame[offset + i].toInt() and 0xFF) }
    }
}

/** IsoDep shadow whose transceive reaches the simulated card of its tag. */
@Implements(IsoDep::class)
class SimulatedIsoDep : ShadowIsoDep() {
    private var card: SimulatedDesfireCard? = null

    @Implementation
    override fun __constructor__(tag: Tag) {
        card = SimulatedDesfireCard.cards[tag]
    }

    @Implementation
    override fun connect() = if (card?.lifted == true) throw TagLostException("Tag was lost.") else super.connect()

    @Implementation
    override fun transceive(data: ByteArray): ByteArray = card?.transceive(data) ?: super.transceive(data)

    @Implementation
    protected fun getHistoricalBytes(): ByteArray? = card?.historicalBytes
}
