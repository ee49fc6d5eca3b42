package com.mellarel.libcardreader

import rx.Observable
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import javax.crypto.Cipher

/**
 * MIFARE DESFire EV1 over a DesfireReaderAdapter, with AES keys and EV1 secure messaging: reading the site group of
 * an SMB card and adding a site group to one.
 *
 * Card layout and conventions (the simulated card in stubs/ follows them):
 * - Framing: native DESFire commands, `command ‖ parameters` answered by `status ‖ data`; status AF asks for the next
 *   frame, which the reader fetches with a bare AF.
 * - The SMB directory is application SMB_DIR_APPID (0x534D42, "SMB") with AES keys 0 (master), 1 (read), 2 (write).
 *   Its file 0 is a standard data file of 50 bytes, plain communication, read free, written with key 2: byte 0 holds
 *   the number of entries, then 7 bytes an entry: site group id (4 bytes LE) ‖ its application id (3 bytes LE). An
 *   entry more than the file holds is SMB_CARD_FULL. The directory carries no signature, so the
 *   SMB_DIR_SIGNATURE_* codes are not used.
 * - A site group's application gets the id SMB_DIR_APPID + 1 + its entry's index, one AES key (0, master) and key
 *   settings 0x0B. Its file 0 is a standard data file of 4 bytes, enciphered, all access with key 0, holding the site
 *   group id (LE); other content is SMB_SITE_APPLICATION_CORRUPT.
 * - The card lets applications be created without its master key, and a new application's keys are the default
 *   application key (DAK: key 1 of CARD_LEVEL_APPID in the key set).
 * - A card without the SMB directory is refused with INVALID_CARD / CARD_NOT_SUPPORTED.
 * - readCard with null facilityCodes accepts no site group (NonMatchingSiteGroupIdPredicate): a card is read only
 *   within the site groups it is given.
 * - diversifyKey's input is uid ‖ application id (3 bytes LE) ‖ key number.
 */
object Desfire {
    /**
     * A 24-bit DESFire application id.
     */
    data class AppId(val value: Int) {
        fun toInt() = value

        /** The wire form, least significant byte first. */
        internal val bytes: ByteArray get() = le(value, 3)

        override fun toString() = "AppId(%06X)".format(value)

        companion object {
            fun fromInt(value: Int) = AppId(value)
            val CARD_LEVEL_APPID = AppId(0)
            val SMB_DIR_APPID = AppId(0x534D42)
        }
    }

    data class AppIdKeyNumPair(val appId: AppId, val keyNumber: Int)

    class KeyNumKeyDataPair(val keyNumber: Int, val keyData: ByteArray)

    private const val OK = 0x00
    private const val ADDITIONAL_FRAME = 0xAF
    private const val SELECT_APPLICATION = 0x5A
    private const val AUTHENTICATE_AES = 0xAA
    private const val READ_DATA = 0xBD
    private const val WRITE_DATA = 0x3D
    private const val CREATE_APPLICATION = 0xCA
    private const val CREATE_STD_DATA_FILE = 0xCD
    private const val CHANGE_KEY = 0xC4

    private const val DIRECTORY_FILE = 0
    private const val DIRECTORY_WRITE_KEY = 2
    private const val ENTRY_SIZE = 7
    private const val DEFAULT_APPLICATION_KEY = 1
    private const val SITE_KEY_SETTINGS = 0x0B
    private const val SITE_FILE = 0
    private const val SITE_FILE_SIZE = 4
    private const val ENCIPHERED = 0x03

    private val statusCodes = mapOf(
        0x00 to ReaderStatusCode.CARD_OPERATION_OK, 0x0C to ReaderStatusCode.CARD_NO_CHANGES,
        0x0E to ReaderStatusCode.CARD_OUT_OF_EEPROM_ERROR, 0x1C to ReaderStatusCode.CARD_ILLEGAL_COMMAND_CODE,
        0x1E to ReaderStatusCode.CARD_INTEGRITY_ERROR, 0x40 to ReaderStatusCode.CARD_NO_SUCH_KEY,
        0x7E to ReaderStatusCode.CARD_LENGTH_ERROR, 0x9D to ReaderStatusCode.CARD_PERMISSION_DENIED,
        0x9E to ReaderStatusCode.CARD_PARAMETER_ERROR, 0xA0 to ReaderStatusCode.CARD_APPLICATION_NOT_FOUND,
        0xA1 to ReaderStatusCode.CARD_APP_INTEGRITY_ERROR, 0xAE to ReaderStatusCode.CARD_AUTHENTICATION_ERROR,
        0xAF to ReaderStatusCode.CARD_ADDITIONAL_FRAME, 0xBE to ReaderStatusCode.CARD_BOUNDARY_ERROR,
        0xC1 to ReaderStatusCode.CARD_PICC_INTEGRITY_ERROR, 0xCA to ReaderStatusCode.CARD_COMMAND_ABORTED,
        0xCD to ReaderStatusCode.CARD_PICC_DISABLED_ERROR, 0xCE to ReaderStatusCode.CARD_COUNT_ERROR,
        0xDE to ReaderStatusCode.CARD_DUPLICATE_ERROR, 0xEE to ReaderStatusCode.CARD_EEPROM_ERROR,
        0xF0 to ReaderStatusCode.CARD_FILE_NOT_FOUND, 0xF1 to ReaderStatusCode.CARD_FILE_INTEGRITY_ERROR)

    /**
     * Selects an application without a key (an anonymous session); a card status other than OK is thrown as a
     * ReaderError, a transport failure as IOException.
     */
    fun selectApplication(reader: DesfireReaderAdapter, appId: AppId, log: Logging) {
        Session(reader, DesfireSessionRandomUnsupported, { false }, log).select(appId)
    }

    /**
     * Reads the first site group of the SMB directory that facilityCodes accepts and checks it in its application.
     * Emits CardData.Smb, or CardData.Error for a card-level failure, then completes.
     */
    fun readCard(
        reader: DesfireReaderAdapter,
        family: CardFamily?,
        serialNumber: ByteArray,
        keyProvider: ReaderKeyProvider,
        facilityCodes: List<Int>?,
        timing: TimingMonitor,
        log: Logging
    ): Observable<CardDataExtended> = operation(reader, serialNumber, keyProvider, log) { session ->
        timing.checkpoint("beginDesfire")
        // Command Centre (ENTERPRISE) cards are not read here; a null family is found out by the directory read.
        if (family == CardFamily.ENTERPRISE) throw notSupported()
        val accepts: (Int) -> Boolean =
            if (facilityCodes != null) MatchingSiteGroupIdPredicate(facilityCodes) else NonMatchingSiteGroupIdPredicate
        val site = sites(session.readDirectory()).firstOrNull { accepts(it.siteGroupId) }
            ?: throw ReaderError.StatusCode(ReaderError.Code.SMB_READ_ERROR, ReaderStatusCode.SMB_NO_MATCHING_APPLICATION)
        timing.checkpoint("read SMB directory")
        keyProvider.getDiversifiedSmbDesfireKeys(serialNumber, listOf(SmbKeyRequest.SiteSpecific(site.appId))).map { keys ->
            session.select(site.appId)
            session.authenticate(keys, site.appId, 0)
            val data = session.readEnciphered(SITE_FILE, SITE_FILE_SIZE)
            timing.checkpoint("read site application")
            if (le(data, 0, 4) != site.siteGroupId) {
                throw ReaderError.StatusCode(ReaderError.Code.SMB_READ_ERROR, ReaderStatusCode.SMB_SITE_APPLICATION_CORRUPT)
            }
            smbCard(serialNumber, site.siteGroupId, false)
        }
    }

    /**
     * Adds a site group to an SMB card: its application (created with the DAK, whose key 0 then becomes the site
     * master key), its file, and its directory entry. A site group the card already holds is a success with
     * encodeSiteGroupAlreadyExists.
     */
    fun encodeAddSmbSiteApp(
        reader: DesfireReaderAdapter,
        serialNumber: ByteArray,
        siteGroupId: Int,
        keyProvider: ReaderKeyProvider,
        timing: TimingMonitor,
        log: Logging
    ): Observable<CardDataExtended> = operation(reader, serialNumber, keyProvider, log) { session ->
        timing.checkpoint("beginDesfireEncode")
        val directory = session.readDirectory()
        val sites = sites(directory)
        if (sites.any { it.siteGroupId == siteGroupId }) {
            return@operation Observable.just(smbCard(serialNumber, siteGroupId, true))
        }
        val entry = 1 + ENTRY_SIZE * sites.size
        if (entry + ENTRY_SIZE > directory.size) {
            throw ReaderError.StatusCode(ReaderError.Code.SMB_ENCODING_ERROR, ReaderStatusCode.SMB_CARD_FULL)
        }
        val appId = AppId(AppId.SMB_DIR_APPID.value + 1 + sites.size)
        // One request for all keys: the app's provider serves one at a time, and never the card master key.
        keyProvider.getDiversifiedSmbDesfireKeys(serialNumber,
            listOf(SmbKeyRequest.SmbDirectoryAndDAK(), SmbKeyRequest.SiteSpecific(appId))).map { keys ->
            session.select(AppId.CARD_LEVEL_APPID)
            session.command(bytes(CREATE_APPLICATION) + appId.bytes + bytes(SITE_KEY_SETTINGS, 0x80 or 1))
            session.select(appId)
            session.authenticate(keys, AppId.CARD_LEVEL_APPID, DEFAULT_APPLICATION_KEY, cardKeyNumber = 0)
            session.changeAuthenticatedKey(0, candidates(keys, appId, 0).first())
            session.authenticate(keys, appId, 0)
            session.command(bytes(CREATE_STD_DATA_FILE, SITE_FILE, ENCIPHERED, 0, 0) + le(SITE_FILE_SIZE, 3))
            session.writeEnciphered(SITE_FILE, le(siteGroupId, 4))
            timing.checkpoint("created site application")
            session.select(AppId.SMB_DIR_APPID)
            session.authenticate(keys, AppId.SMB_DIR_APPID, DIRECTORY_WRITE_KEY)
            directory[0] = (sites.size + 1).toByte()
            (le(siteGroupId, 4) + appId.bytes).copyInto(directory, entry)
            session.command(bytes(WRITE_DATA, DIRECTORY_FILE) + le(0, 3) + le(directory.size, 3) + directory)
            timing.checkpoint("wrote SMB directory")
            smbCard(serialNumber, siteGroupId, false)
        }
    }

    /**
     * The AES key of one card, application and key number: AN10922 diversification of seed.
     */
    fun diversifyKey(seed: ByteArray, uid: ByteArray, keyNumber: Int, appId: AppId): ByteArray =
        ReaderUtil.diversifyKey(uid + appId.bytes + keyNumber.toByte(), seed)

    /**
     * AES-CMAC (RFC 4493) chained from iv, as EV1 secure messaging uses it: the whole 16-byte value.
     */
    internal fun cmac(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        val k1 = subkey(ReaderUtil.aes(Cipher.ENCRYPT_MODE, key, ByteArray(16), ByteArray(16)))
        val whole = data.isNotEmpty() && data.size % 16 == 0
        val blocks = if (whole) data.copyOf() else (data + 0x80.toByte()).copyOf(padded(data.size + 1))
        val last = blocks.size - 16
        ReaderUtil.XorBuf(blocks.copyOfRange(last, blocks.size), if (whole) k1 else subkey(k1)).copyInto(blocks, last)
        return ReaderUtil.aes(Cipher.ENCRYPT_MODE, key, iv, blocks).copyOfRange(last, blocks.size)
    }

    /**
     * DESFire's CRC32: IEEE polynomial, preset FFFFFFFF, no final inversion, least significant byte first.
     */
    internal fun crc32(data: ByteArray) = le((CRC32().apply { update(data) }.value xor 0xFFFFFFFFL).toInt(), 4)

    private fun subkey(k: ByteArray) =
        ReaderUtil.CMACLeftShift(k).also { if (k[0] < 0) it[15] = (it[15].toInt() xor 0x87).toByte() }

    /**
     * Runs body on subscription. Card-level ReaderErrors come out as CardData.Error items (as in Mifare and PIV),
     * other failures as onError; unsubscribing stops the exchanges with the card.
     */
    private fun operation(
        reader: DesfireReaderAdapter,
        serialNumber: ByteArray,
        keyProvider: ReaderKeyProvider,
        log: Logging,
        body: (Session) -> Observable<CardDataExtended>
    ) = Observable.unsafeCreate<CardDataExtended> { subscriber ->
        Observable.defer { body(Session(reader, keyProvider::generateRandomData, subscriber::isUnsubscribed, log)) }
            .onErrorResumeNext { e ->
                if (e is ReaderError) Observable.just(CardDataExtended(serialNumber, CardData.Error(e), CardType.MIFARE_DESFIRE, CardTraits()))
                else Observable.error(e)
            }
            .unsafeSubscribe(subscriber)
    }

    private fun smbCard(serialNumber: ByteArray, siteGroupId: Int, alreadyExists: Boolean) =
        CardDataExtended(serialNumber, CardData.Smb(SmbCardData(siteGroupId, alreadyExists)), CardType.MIFARE_DESFIRE, CardTraits())

    private fun notSupported() = ReaderError.StatusCode(ReaderError.Code.INVALID_CARD, ReaderStatusCode.CARD_NOT_SUPPORTED)

    private fun cardError(status: ReaderStatusCode) = ReaderError.StatusCode(ReaderError.Code.DESFIRE_PROTOCOL_ERROR, status)

    /**
     * The keys of the key set for one application and key number, in their order.
     */
    private fun candidates(keys: ReaderDesfireKeySet, appId: AppId, keyNumber: Int) =
        keys.candidateKeys[appId].orEmpty().filter { it.keyNumber == keyNumber }.map { it.keyData }
            .ifEmpty { throw ReaderError.NoKeyForCard(KeyType.desfire) }

    /**
     * A site group of the SMB directory and its application.
     */
    private class Site(val siteGroupId: Int, val appId: AppId)

    private fun sites(directory: ByteArray) = (0 until directory[0].toUnsignedInt()).map {
        val entry = 1 + ENTRY_SIZE * it
        Site(le(directory, entry, 4), AppId(le(directory, entry + 4, 3)))
    }

    /**
     * Selects the SMB directory and reads its file.
     */
    private fun Session.readDirectory(): ByteArray {
        try {
            select(AppId.SMB_DIR_APPID)
        } catch (e: ReaderError) {
            throw notSupported()
        }
        val directory = command(bytes(READ_DATA, DIRECTORY_FILE) + le(0, 6))
        if (directory.isEmpty() || 1 + ENTRY_SIZE * directory[0].toUnsignedInt() > directory.size) {
            throw ReaderError(ReaderError.Code.SMB_READ_ERROR, "SMB directory corrupt")
        }
        return directory
    }

    /**
     * One conversation with the card. After an AES authentication it holds the session key and the IV that each
     * command and answer moves on; selecting an application ends the authentication.
     */
    private class Session(
        val reader: DesfireReaderAdapter,
        val random: (Int) -> ByteArray,
        val cancelled: () -> Boolean,
        val log: Logging
    ) {
        var key: ByteArray? = null
        var iv = ByteArray(16)

        /** One frame each way; the answer starts with the card's status. */
        fun transceive(frame: ByteArray): ByteArray {
            if (cancelled()) throw CancellationException("card operation unsubscribed")
            log.verbose("desfire > ${frame.toHexString()}")
            val answer = reader.exchangeDesfire(frame)
            log.verbose("desfire < ${answer.toHexString()}")
            if (answer.isEmpty()) throw cardError(ReaderStatusCode.NO_STATUS_CODE_FROM_CARD)
            return answer
        }

        fun fail(status: Byte): Nothing =
            throw cardError(statusCodes[status.toUnsignedInt()] ?: ReaderStatusCode.NO_STATUS_CODE_FROM_CARD)

        /** A command and its additional frames: the data of all answers. */
        fun exchange(command: ByteArray): ByteArray {
            var answer = transceive(command)
            var data = answer.copyOfRange(1, answer.size)
            while (answer[0] == ADDITIONAL_FRAME.toByte()) {
                answer = transceive(bytes(ADDITIONAL_FRAME))
                data += answer.copyOfRange(1, answer.size)
            }
            if (answer[0] != OK.toByte()) fail(answer[0])
            return data
        }

        /** A command in plain communication: once authenticated, its CMAC moves the IV and the answer's is checked. */
        fun command(command: ByteArray): ByteArray {
            val key = key ?: return exchange(command)
            iv = cmac(key, iv, command)
            return checkMac(key, exchange(command))
        }

        /** The answer's data, whose last 8 bytes are the CMAC of data ‖ status. */
        fun checkMac(key: ByteArray, answer: ByteArray): ByteArray {
            if (answer.size < 8) throw cardError(ReaderStatusCode.CARD_INTEGRITY_ERROR)
            val data = answer.copyOf(answer.size - 8)
            iv = cmac(key, iv, data + OK.toByte())
            if (!iv.copyOf(8).contentEquals(answer.copyOfRange(data.size, answer.size))) {
                throw cardError(ReaderStatusCode.CARD_INTEGRITY_ERROR)
            }
            return data
        }

        fun select(appId: AppId) {
            key = null
            exchange(bytes(SELECT_APPLICATION) + appId.bytes)
        }

        /**
         * Authenticates to key cardKeyNumber of the selected application with the candidates of (appId, keyNumber)
         * in turn; a candidate the card refuses passes to the next, and the last one's error stands.
         */
        fun authenticate(keys: ReaderDesfireKeySet, appId: AppId, keyNumber: Int, cardKeyNumber: Int = keyNumber) {
            val all = candidates(keys, appId, keyNumber)
            for (candidate in all.dropLast(1)) {
                try {
                    return authenticate(cardKeyNumber, candidate)
                } catch (e: ReaderError.StatusCode) {
                    if (e.readerStatusCode != ReaderStatusCode.CARD_AUTHENTICATION_ERROR) throw e
                }
            }
            authenticate(cardKeyNumber, all.last())
        }

        /** AuthenticateAES (EV1): RndA and RndB are exchanged enciphered, each side checking the other's rotated. */
        fun authenticate(keyNumber: Int, candidate: ByteArray) {
            key = null
            val first = transceive(bytes(AUTHENTICATE_AES, keyNumber))
            if (first[0] != ADDITIONAL_FRAME.toByte() || first.size != 17) fail(first[0])
            val encryptedRndB = first.copyOfRange(1, 17)
            val rndB = ReaderUtil.aes(Cipher.DECRYPT_MODE, candidate, ByteArray(16), encryptedRndB)
            val rndA = random(16)
            val token = ReaderUtil.aes(Cipher.ENCRYPT_MODE, candidate, encryptedRndB, rndA + rotate(rndB))
            val answer = exchange(bytes(ADDITIONAL_FRAME) + token)
            if (answer.size != 16 ||
                !ReaderUtil.aes(Cipher.DECRYPT_MODE, candidate, token.copyOfRange(16, 32), answer).contentEquals(rotate(rndA))) {
                throw cardError(ReaderStatusCode.CARD_AUTHENTICATION_ERROR)
            }
            key = rndA.copyOfRange(0, 4) + rndB.copyOfRange(0, 4) + rndA.copyOfRange(12, 16) + rndB.copyOfRange(12, 16)
            iv = ByteArray(16)
        }

        /** ReadData of an enciphered file: E(data ‖ CRC32(data ‖ status) ‖ zero padding). */
        fun readEnciphered(fileNumber: Int, length: Int): ByteArray {
            val key = key!!
            val command = bytes(READ_DATA, fileNumber) + le(0, 3) + le(length, 3)
            iv = cmac(key, iv, command)
            val cipher = exchange(command)
            if (cipher.size != padded(length + 4)) throw cardError(ReaderStatusCode.CARD_INTEGRITY_ERROR)
            val plain = ReaderUtil.aes(Cipher.DECRYPT_MODE, key, iv, cipher)
            iv = cipher.copyOfRange(cipher.size - 16, cipher.size)
            val data = plain.copyOf(length)
            if (!plain.copyOfRange(length, length + 4).contentEquals(crc32(data + OK.toByte()))) {
                throw cardError(ReaderStatusCode.CARD_INTEGRITY_ERROR)
            }
            return data
        }

        /** A command whose data goes enciphered after its header; the IV moves on to the last cipher block. */
        fun sendEnciphered(header: ByteArray, data: ByteArray): ByteArray {
            val cipher = ReaderUtil.aes(Cipher.ENCRYPT_MODE, key!!, iv, data.copyOf(padded(data.size)))
            iv = cipher.copyOfRange(cipher.size - 16, cipher.size)
            return exchange(header + cipher)
        }

        /** WriteData to an enciphered file: E(data ‖ CRC32(header ‖ data) ‖ zero padding). */
        fun writeEnciphered(fileNumber: Int, data: ByteArray) {
            val header = bytes(WRITE_DATA, fileNumber) + le(0, 3) + le(data.size, 3)
            checkMac(key!!, sendEnciphered(header, data + crc32(header + data)))
        }

        /** ChangeKey of the key this session authenticated with (AES, version 0), which ends the authentication. */
        fun changeAuthenticatedKey(keyNumber: Int, newKey: ByteArray) {
            val header = bytes(CHANGE_KEY, keyNumber)
            val data = newKey + 0.toByte()
            sendEnciphered(header, data + crc32(header + data))
            key = null
        }
    }

    private fun padded(size: Int) = (size + 15) / 16 * 16

    private fun rotate(data: ByteArray) = data.copyOfRange(1, data.size) + data[0]

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun le(value: Int, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }

    private fun le(data: ByteArray, offset: Int, size: Int) =
        (0 until size).fold(0) { value, i -> value or (data[offset + i].toUnsignedInt() shl (8 * i)) }
}
