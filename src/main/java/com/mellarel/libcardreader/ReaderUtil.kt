package com.mellarel.libcardreader

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ReaderUtil {
    /**
     * AES works on 16-byte blocks, and diversifyKey builds its 32-byte message as two such blocks.
     */
    private const val AESBlockSize = 16

    /**
     * Encrypts/Decrypts data with AES-128-CBC with no padding
     */
    fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray, range: IntRange? = null): ByteArray
        = Cipher.getInstance("AES/CBC/NoPadding")
            .apply {
                // With NoPadding the iv must be 16 bytes and the processed length a multiple of
                // 16, or the cipher throws.
                init(mode,
                     SecretKeySpec(key, "AES"),
                     IvParameterSpec(iv))
            }.run {
                val chosenRange = range ?: IntRange(0, data.size)
                // endInclusive is used as an exclusive end, so IntRange(0, 16) processes bytes 0
                // to 15, which is 16 bytes.
                doFinal(data, chosenRange.start, chosenRange.endInclusive - chosenRange.start)
            }

    /**
     * Encrypts/Decrypts data with DES-CBC with no padding
     */
    fun des(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray
            = Cipher.getInstance("DES/CBC/NoPadding")
            .apply {
                // DES blocks are 8 bytes, so a longer IV, such as a 16-byte one, is cut to its
                // first 8 bytes. An IV shorter than 8 bytes makes init throw.
                val adjustedIv: ByteArray = if (iv.size > 8) {
                    iv.copyOf(8)
                } else {
                    iv
                }

                init(mode,
                    SecretKeySpec(key, "DES"),
                    IvParameterSpec(adjustedIv))
            }.run {
                doFinal(data)
            }

    /**
     * Encrypts/Decrypts data with DESEde (3DES keying mode 1) with no padding
     */
    fun tripleDes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray
            = Cipher.getInstance("DESede/CBC/NoPadding")
            .apply {
                // This uses the same 8-byte IV truncation as des, and data must be a multiple of 8
                // bytes.
                val adjustedIv: ByteArray = if (iv.size > 8) {
                    iv.copyOf(8)
                } else {
                    iv
                }

                init(mode,
                    SecretKeySpec(key, "DESede"),
                    IvParameterSpec(adjustedIv))
            }.run {
                doFinal(data)
            }

    /**
     * Encrypts/Decrypts data with DESEde (2K3DES, derived from 3DES keying mode 1) with no padding
     */
    fun twoKeyTripleDes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        // Only 16-byte keys are accepted, and the 24-byte DESede key is built from them.
        if (key.size != 16) throw IllegalArgumentException("expecting 16 byte key for 2k3des")

        val key2k3des = ByteArray(24) // k1 k2 k1
        key.copyInto(key2k3des, 0, 0, key.size)
        key.copyInto(key2k3des, 16, 0, 8)

        return tripleDes(mode, key2k3des, iv, data)
    }

    /**
     * Diversifies the site key with the input using an AES-CMAC based derivation.
     */
    @Throws(ReaderError::class)
    fun diversifyKey(input: ByteArray, siteKey: ByteArray): ByteArray {
        // Empty input throws. Input longer than 31 bytes is accepted, but only the first 32 padded
        // bytes reach the result.
        if (input.isEmpty()) throw IllegalArgumentException("input size is empty")

        val const1 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x87.toByte())

        // The message is 0x01, then the input, then 0x80 if room remains, then zeros up to 32
        // bytes. For example, a 7-byte input gives 1+7+1 = 9 bytes plus 23 zeros.
        val paddedUid = arrayListOf<Byte>(0x01)
        for (b in input.asList()) {
            paddedUid.add(b)
        }
        // Exactly 31 input bytes fill all 32 with no 0x80, so the other subkey is chosen below.
        val doFinal80Pad = paddedUid.size < 32
        if (doFinal80Pad) {
            paddedUid.add(0x80.toByte()) // pad
        }
        while (paddedUid.size < 32) {
            paddedUid.add(0x00)
        } // pad

        // Generate sub-keys
        val SubKey1 = aes(Cipher.ENCRYPT_MODE, siteKey, ByteArray(AESBlockSize), ByteArray(AESBlockSize))
        // Each subkey is the previous one shifted left by one bit, then XORed with const1 when the
        // bit shifted out was set.
        val SubKey2 = CMACLeftShift(SubKey1)
                            .run {
                                if ((SubKey1[0].toInt() and 0x80) != 0) XorBuf(this, const1)
                                else this
                            }
        val SubKey3 = CMACLeftShift(SubKey2)
                            .run {
                                if ((SubKey2[0].toInt() and 0x80) != 0) XorBuf(this, const1)
                                else this
                            }

        // The first block is encrypted on its own, and its ciphertext is chained into the second
        // block as in CBC.
        val uidLeft  = paddedUid.toByteArray().copyInto(ByteArray(AESBlockSize), startIndex = 0, endIndex = AESBlockSize)
        val uidLeftEnc = aes(Cipher.ENCRYPT_MODE, siteKey, ByteArray(AESBlockSize), uidLeft)

        val uidRight = paddedUid.toByteArray().copyInto(ByteArray(AESBlockSize), startIndex = AESBlockSize, endIndex = 32)
        val uidRightMod3 = if (doFinal80Pad) XorBuf(uidRight, SubKey3)
                            else             XorBuf(uidRight, SubKey2) // subkey used depends on whether or not 80 padding was added

        // The result is the 16-byte encryption under siteKey of the second block XOR the subkey
        // XOR the first block's ciphertext.
        return XorBuf(uidRightMod3, uidLeftEnc)
                  .run{ aes(Cipher.ENCRYPT_MODE, siteKey, ByteArray(AESBlockSize), this) }
    }

    fun CMACLeftShift(input: ByteArray): ByteArray {
        if (input.size != 16) throw IllegalArgumentException("CMACLeftShift only works on arrays of length 16")

        val output = ByteArray(input.size)
        var overflow = 0
        // Byte 0 is most significant, and its top bit is dropped. For example, byte 15 = 0x80
        // becomes 0x00 and carries 1 into byte 14.
        for (i in 15 downTo 0) { // start with the least significant byte
            output[i] = (overflow or (input[i].toInt() shl 1)).toByte()
            overflow = if ((input[i].toInt() and 0x80) != 0) 0x01 else 0x00
        }
        return output
    }

    /**
     * Only data is checked for 16 bytes, and a shorter with throws on indexing. A new array is
     * returned and data is left unchanged.
     */
    fun XorBuf(data: ByteArray, with: ByteArray): ByteArray {
        if (data.size != 16) throw IllegalArgumentException("XorBuf only works on arrays of length 16")

        return data.copyOf().apply {
            for (i in data.indices) {
                this[i] = (this[i].toInt() xor with[i].toInt()).toByte()
            }
        }
    }

    /**
     * These are compared by exact length and content, so a prefix or an extra byte does not match.
     */
    private val XCardHistoricalBytes        = byteArrayOf(0xC1.toByte(), 0x05, 0x2F, 0x2F, 0x01, 0xBC.toByte(), 0xD6.toByte())
    private val SCardHistoricalBytes        = byteArrayOf(0xC1.toByte(), 0x05, 0x2F, 0x2F, 0x00, 0x35, 0xC7.toByte())
    private val DESFireEV1HistoricalBytes   = byteArrayOf(0x80.toByte())

    private val DebugCardEmulatorHistoricalBytes = byteArrayOf(0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01)

    // Changes have been made to the Cardax DesFire to return this string to indicate that it can be read by the reader.
    private val CardaxDesfireHistoricalBytes = "Cardax Desfire".toByteArray(charset = Charsets.US_ASCII)

    /**
     * Given a set of card types, this method determines whether this relies on historical bytes to correctly identify the
     * card. Specifically varying the historical bytes of some DESFire cards can alter how the read of a card
     * works, but the corresponding values of the card type fields returned from the CardReader have no way of differentiating
     * the 'versions' of the card.
     */
    fun needToCheckHistoricalBytes(cardType: Int): Boolean {
        // Any value with 0x20 set needs the check, whatever else is set.
        if ((cardType and CardType.PIV) != 0) return true

        // Count how many of the ambiguous card type flags are set
        val flags = arrayOf(
                CardType.MIFARE_PLUS_S,
                CardType.MIFARE_PLUS_X,
                CardType.MIFARE_DESFIRE,
                CardType.PIV).toIntArray().toList()
        val combinedCards = flags.filter { flag -> (cardType and flag) != 0 }
        // If at most one of 0x02, 0x04 and 0x08 is set, the type is unambiguous. For example, 0x04
        // gives false, 0x06 gives true and 0x10 gives false.
        if (combinedCards.count() <= 1) return false

        if ((cardType and CardType.ANY_ISO_14443A) == 0) return false

        return true
    }

    // 2: SCard, 4: XCard, 8: DESFire, 16: debug card emulator, 0: unknown
    fun inferCardTypeFromHistoricalBytes(bytes: ByteArray): Int
        = when {
            // The return values reuse the 0x02, 0x04 and 0x08 flags tested by
            // needToCheckHistoricalBytes. Empty or unmatched bytes give 0.
            bytes.contentEquals(SCardHistoricalBytes) -> CardType.MIFARE_PLUS_S
            bytes.contentEquals(XCardHistoricalBytes) -> CardType.MIFARE_PLUS_X
            bytes.contentEquals(DESFireEV1HistoricalBytes) ||
            bytes.contentEquals(CardaxDesfireHistoricalBytes) -> CardType.MIFARE_DESFIRE
            bytes.contentEquals(DebugCardEmulatorHistoricalBytes) -> CardType.CARDAX_DEBUG
            else -> CardType.UNKNOWN
        }
}

/**
 * Lower-case digits indexed by nibble value 0..15. hexStringToByteArray looks input up here after
 * lower-casing it.
 */
private val hexCharTable = "0123456789abcdef".toCharArray()

fun Byte.toHex(): String {
    val res = StringBuilder()
    // Mask before shifting, because a negative byte sign-extends and shr 4 would give a negative
    // index. For example, -1 gives "ff".
    res.append(hexCharTable[(this.toInt() and 0xff) shr 4])
    res.append(hexCharTable[this.toInt() and 0x0f])
    return res.toString()
}

fun ByteArray.toHexString(): String {
    val result = CharArray(this.size * 2)
    this.forEachIndexed { i, b ->
        val value = b.toUnsignedInt()
        result[i * 2] = hexCharTable[value shr 4]
        result[i * 2 + 1] = hexCharTable[value and 0x0f]
    }
    return String(result)
}

fun hexStringToByteArray(string: String): ByteArray {
    // An odd length throws IllegalArgumentException, and an empty string gives an empty array.
    // Input is case-insensitive, so "0aFF" yields 0x0A, 0xFF.
    require(string.length % 2 == 0) { "string must have an even number of characters" }
    val data = ByteArray(string.length / 2)
    for (index in 0..string.lastIndex step 2) {
        val upper: Char = Character.toLowerCase(string[index])
        val lower: Char = Character.toLowerCase(string[index + 1])
        val upperNibble = hexCharTable.indexOf(upper)
        val lowerNibble = hexCharTable.indexOf(lower)
        require(upperNibble != -1 && lowerNibble != -1) {
            "Non-hex character found in string"
        }
        val byte = (upperNibble shl 4) or lowerNibble
        data[index / 2] = byte.toByte()
    }
    return data
}
