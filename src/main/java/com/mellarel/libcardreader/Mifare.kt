/*
 * Reads an access-control number from a MIFARE Classic card and supplies the checksum and key
 * helpers that this read relies on. readClassicCard first calls getCardaxSectors to authenticate
 * sector 0 and parse the MAD, then optionally the first CAD sector, to learn which sectors hold
 * the data. If that lookup fails, it falls back to fixed sectors. It then tries each candidate
 * sector in turn until one authenticates, reads and decodes. A single CardTraits instance is
 * passed through these calls and collects flags describing how far the read got, and it is
 * returned with the result.
 */
package com.mellarel.libcardreader

import rx.Observable

object Mifare {
    /* Mifare (MF) card memory layout constants.
    The MAD (management data) is held in sector 0, and in sector 16 for MAD2.
    The GPB (address byte) is byte 9 of the MAD sector.
     */
    const val MIFARE_CARD_DATA_BLOCK_SIZE = 16
    const val MIFARE_CAD_SIZE_IN_BYTES = 48

    const val MAD1_SECTOR = 0
    const val NUM_ENTRIES_IN_MAD1_SECTOR = 15
    const val MAD2_SECTOR = 16
    const val NUM_ENTRIES_IN_MAD2_SECTOR = 23
    const val GPB_BYTE_INDEX = 9
    const val NUM_4_BLOCK_SECTORS = 48
    const val MIFARE_FIRST_16_BLOCK_SECTOR = 32
    const val MIFARE_BLOCKS_PER_SECTOR = 4
    const val MIFARE_BLOCKS_PER_16_BLOCK_SECTOR = 48
    const val MIFARE_BLOCK_SIZE = 16
    const val MIFARE_SECTOR_SIZE = MIFARE_BLOCK_SIZE * MIFARE_BLOCKS_PER_SECTOR

    /**
     * MAD application codes and the access-control byte that each MAD entry must carry before
     * findCardaxAppsInMAD counts it.
     */
    const val CARDAX_CAD_CODE = 0x11
    const val CARDAX_CODE = 0x12
    const val ACCESS_CONTROL = 0x48

    /**
     * CAD sector layout: bytes 0-1 hold a big-endian CRC16, bytes 2-3 hold the type marker, and
     * packed facility entries start at byte 4.
     */
    private const val CAD_TYPE_OFFSET = 2
    private const val CAD_TYPE_ACCESS_CONTROL: Byte = 0
    private const val CAD_ACL_OFFSET = 4

    /**
     * Collects the sectors that the MAD assigns to one application code; sectorCount is kept equal
     * to sectorList.size by findCardaxAppsInMAD.
     */
    data class MadAppEntry
        (var applicationCode: Int = 0,
         var sectorList : MutableList<Int> = ArrayList<Int>(),
         var sectorCount : Int = 0){

        companion object {
            /**
             * Caps how many sectors findCardaxAppsInMAD records for each application code; further
             * matching entries are ignored.
             */
            const val MAX_SECTORS  = 12
        }
    }
    /**
     * Result of the MAD parse: CAD sectors in the first field, cardax data sectors in the second.
     */
    data class MadCadEntries(val cad : MadAppEntry, val cardax : MadAppEntry);

    /**
     * Thin wrapper that passes the key first and the sector second, the reverse of its own
     * parameter order.
     */
    private fun authenticate(reader: ReaderInterfaceMifare, sector : Int, sectorKey : ByteArray){
        reader.mifareMutualAuthSector(sectorKey, sector)
    }

    /** read a mifare classic or plus card
     *  @param reader interface
     *  @param serialNumber of the card
     *  @param keyProvider get static keys for the card
     *  @param facilityCodes to match in the CAD, or null to accept any
     *  @param allowSectorScan when the MAD/CAD can't be read try sectors 15 down to 1
     *  @param timing performance monitoring
     *  @param log logging
     *  @return card data
     */
    fun readClassicCard(
        reader: ReaderInterfaceMifare,
        serialNumber: ByteArray,
        keyProvider: ReaderKeyProvider,
        facilityCodes: List<Int>?,
        allowSectorScan: Boolean,
        timing: TimingMonitor,
        log : Logging): Observable<CardDataExtended> {
        // The whole read runs synchronously inside the subscribe call and emits exactly one
        // CardDataExtended, either decoded data or an error, so callers can take the single item.
        return Observable.unsafeCreate { s ->
            timing.checkpoint("beginMifare")

            // Shared with getCardaxSectors so that MAD/CAD flags set there end up in the emitted
            // result.
            val cardTraits = CardTraits(CardTraits.NONE)
            lateinit var cardaxSectors: List<Int>
            try {
                // read the MAD and CAD to find the cardax sectors
                var madCadKey = keyProvider.getStaticKey(KeyType.classicMADCAD)
                if (madCadKey == null) {
                    throw ReaderError.NoKeyForCard(KeyType.classicMADCAD)
                }
                cardaxSectors = getCardaxSectors(
                    reader = reader,
                    madCadKey = madCadKey,
                    facilityCodes = facilityCodes,
                    traits = cardTraits,
                    log = log
                )
            }catch (e : Exception){
                // A facility mismatch means the CAD was read and matched nothing, so it ends the
                // read at once; any other MAD/CAD failure falls through to fixed sectors instead.
                if (e is ReaderError && e.code == ReaderError.Code.CAD_FACILITY_CODE_NO_MATCH ){
                    s.onNext(CardDataExtended(serialNumber, CardData.Error(e), CardType.MIFARE_CLASSIC, cardTraits))
                    s.onCompleted()
                    return@unsafeCreate
                }
                // Fallback order is 15 down to 1 when scanning is allowed, otherwise only sector
                // 15 is tried.
                if (allowSectorScan) {
                    cardaxSectors = scanDownFromSector15()
                }
                else{
                    cardaxSectors = listOf<Int>(15)
                }
            }
            timing.checkpoint("got cardax sectors")

            val classicKey = keyProvider.getStaticKey(KeyType.classic)!!

            // Build set of candidates (keys) for each sector
            val keyMap = mutableMapOf<Int, List<ByteArray>>()
            // Each sector gets the single classic key as its only candidate; the loop below still
            // supports several keys per sector.
            cardaxSectors.forEach{ keyMap.put(it, listOf<ByteArray>(classicKey))}
            val keyCandidates = ReaderMifareKeySet(cardaxSectors, keyMap)

            Observable.just(keyCandidates)
                    .flatMap { keySet ->
                        val keyType = KeyType.classic
                        // Holds the most recent failure across all sectors and keys, so the final
                        // error describes the last thing that went wrong.
                        var lastError : Throwable? = null
                        keySet.sectors.forEach { sector ->
                            var stage = "authenticate"
                            try {
                                // Try each possible key and remember the last error
                                val candidateKeys = keySet.candidateKeys[sector]
                                var authenticated = false
                                if (candidateKeys != null && candidateKeys.isNotEmpty()) {
                                    for (candidateKeyValue in candidateKeys) {
                                        try {
                                            authenticate(reader, sector, candidateKeyValue)
                                            authenticated = true
                                            break
                                        } catch (e: Exception) {
                                            lastError = e
                                            log.debug("can't authenticate sector, try next key if any. Error " + e)
                                            timing.checkpoint("failed-auth")
                                        }
                                    }
                                } else {
                                    lastError = ReaderError.NoKeyForCard(keyType)
                                }
                                if (!authenticated) {
                                    // Acts as continue: the sector is skipped and lastError keeps
                                    // the last authentication failure.
                                    return@forEach // continue to next sector iteration
                                }
                                timing.checkpoint("authenticated sector " + sector)
                                stage = "read"

                                // Reads the first block of the sector; with four blocks per
                                // sector, sector 15 maps to block 60.
                                val dataBytes = reader.mifareReadBlock(sector * Mifare.MIFARE_BLOCKS_PER_SECTOR)
                                timing.checkpoint("read sector " + sector)
                                stage = "decode"

                                val tirisCardValue = TirisCard.decode(dataBytes)
                                cardTraits.insert(CardTraits.CARDAX_DATA_READABLE)
                                timing.checkpoint("decoded cardax data")

                                // The first sector that authenticates, reads and decodes ends the
                                // loop; later sectors are not tried.
                                return@flatMap Observable.just(CardDataExtended(serialNumber, CardData.Decimal(tirisCardValue), CardType.MIFARE_CLASSIC, cardTraits))
                            } catch (e: Exception) {
                                timing.checkpoint("$stage failed")
                                log.debug("$stage error $e)")
                                lastError = e
                            }
                        }
                        // Reached only when no sector succeeded. If no sector was ever attempted,
                        // no error is recorded and CARD_APPLICATION_NOT_FOUND is reported.
                        return@flatMap Observable.just(CardDataExtended(serialNumber, CardData.Error(lastError ?: ReaderError(ReaderError.Code.CARD_APPLICATION_NOT_FOUND)), CardType.MIFARE_CLASSIC, cardTraits))
                    }
                    .subscribe(s)
        }
    }

    /**
     * Descending order used when the MAD/CAD lookup fails and scanning is allowed.
     */
    private fun scanDownFromSector15() :List<Int>{
        return listOf<Int>(15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1)
    }


    /**
     * In the returned pair, the first field holds the CAD sectors (app code 0x11) and the second
     * the cardax sectors (0x12).
     */
    private fun findCardaxAppsInMAD(data: ByteArray) : Mifare.MadCadEntries {
        // Needs byte 16, the stored MAD CRC, before anything else can be checked.
        if( data.size < 17 ) {
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_MAD, ReaderStatusCode.MAD_TOO_SHORT)
        }
        val storedCrc =(data[16]).toByte()
        if( data.size < 48) {
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_MAD, ReaderStatusCode.MAD_CORRUPT)
        }
        // The CRC covers bytes 17 to 47, the info byte plus the entry area, and must match byte
        // 16.
        val computedCrc  = Mifare.crc8(data,IntRange(17, 47)).toByte()
        if (storedCrc != computedCrc) {
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_MAD, ReaderStatusCode.MAD_CORRUPT)
        }

        var cad = MadAppEntry()
        var cardax = MadAppEntry()

        // Entry i sits at bytes 18+2i (application code) and 19+2i (access byte) and describes
        // sector i+1; for example, entry 0 at bytes 18-19 maps to sector 1. The loop stops when
        // byteIndex+2 reaches the array size.
        var byteIndex = 18
        for ( madSectorIndex in IntRange( 0, Mifare.NUM_ENTRIES_IN_MAD1_SECTOR - 1)) {
            if ( byteIndex + 2 >= data.size ) {
                break;
            }
            val appCode = data[byteIndex++]
            val entryAC = data[byteIndex++]
            // we have a cad or cardax application on this sector ?
            if( entryAC == Mifare.ACCESS_CONTROL.toByte()) {
                // A sector can be added to both lists only if its code matched both constants,
                // which cannot happen, so each entry lands in at most one list.
                if ( appCode == Mifare.CARDAX_CAD_CODE.toByte() && cad.sectorCount < Mifare.MadAppEntry.MAX_SECTORS) {
                    cad.sectorList.add(madSectorIndex + 1) // MAD sector is sector number zero so we add 1 for actual sector
                    cad.sectorCount += 1
                }
                if( appCode == Mifare.CARDAX_CODE.toByte() && cardax.sectorCount < Mifare.MadAppEntry.MAX_SECTORS) {
                    cardax.sectorList.add(madSectorIndex + 1) // MAD sector is sector number zero so we add 1 for actual sector
                    cardax.sectorCount += 1
                }
            }
        }
        return Mifare.MadCadEntries( cad, cardax)
    }

    /**
     * MSB-first CRC-8 with initial value 0xC7 and polynomial 0x1D over the given index range, or
     * the whole array when the range is null. Bits above bit 7 pile up in crc because the shift is
     * not masked. They never reach the low eight bits, so toByte returns the correct checksum.
     */
    fun crc8(data: ByteArray, range: IntRange? = null) : Byte{
        var crc = 0xC7; //Init crc value default
        for (i in range ?: data.indices) {
            crc = crc xor data[i].toUnsignedInt()
            for (j in IntRange(0, 7)) {
                val msb =  crc and 0x80
                if ( msb != 0) {
                    crc = (crc shl 1) xor 0x1d;
                } else {
                    crc = (crc shl 1)
                }
            }
        }
        return crc.toByte()
    }



    /**
     * LSB-first CRC-16 with initial value 0xFFFF, xoring 0x1021 after each shift when the low bit
     * was set. The value never exceeds 16 bits, so it is compared directly with the big-endian CRC
     * in CAD bytes 0-1.
     */
    fun crc16(data: ByteArray, range : IntRange? = null) : Int{
        var crc = 0xffff; //Init crc value default
        for (i in range ?: data.indices) {
            crc = crc xor data[i].toUnsignedInt()
            for (j in IntRange(0, 7)) {
                val lsb =  crc and 1
                if ( lsb != 0) {
                    crc = (crc shr 1) xor 0x1021;
                } else {
                    crc = (crc shr 1)
                }
            }
        }
        return crc
    }




    /**
     * Returns the sectors to try for cardax data, or throws a ReaderError. Every failure while
     * reading or parsing the MAD becomes MIFARE_INVALID_MAD, and every failure while reading the
     * CAD becomes MIFARE_INVALID_CAD. CAD_FACILITY_CODE_NO_MATCH is thrown outside both try
     * blocks, so it reaches readClassicCard unwrapped.
     */
    fun getCardaxSectors(
        reader: ReaderInterfaceMifare,
        madCadKey : ByteArray,
        facilityCodes: List<Int>?,
        traits: CardTraits,
        log : Logging
    ): List<Int> {

        var cadSectors : List<Int>
        var cardaxSectors : List<Int>

        try{
            reader.mifareMutualAuthSector(madCadKey, MAD1_SECTOR, 0)
            val sector0Contents = reader.mifareReadSector(MAD1_SECTOR, log)
            val madADs = findCardaxAppsInMAD( sector0Contents)
            cadSectors = madADs.cad.sectorList
            cardaxSectors = madADs.cardax.sectorList
            traits.insert(CardTraits.MAD_DATA_READABLE)
            log.verbose("MAD indicates CAD count=" + madADs.cad.sectorCount +" locations="+madADs.cad.sectorList + ", CARDAX count=" + madADs.cardax.sectorCount +" locations="+madADs.cardax.sectorList )
            if (madADs.cad.sectorCount > 0)
                traits.insert(CardTraits.MAD_REFERENCES_CAD)
            if (madADs.cardax.sectorCount > 0)
                traits.insert(CardTraits.MAD_REFERENCES_CARDAX_DATA)

        }
        catch(e : Exception){
            log.warn( "can't read MAD, error " + e)
            throw ReaderError(ReaderError.Code.MIFARE_INVALID_MAD, e.message)
        }

        // Without a CAD, a non-empty MAD cardax list is returned as is, without any facility
        // filtering.
        if (cadSectors.isEmpty()){
            if( cardaxSectors.isEmpty()) {
                log.warn( "CAD not present and MAD did not indicate any cardax sectors")
                throw ReaderError(ReaderError.Code.MIFARE_INVALID_CAD, "CAD not present and MAD did not indicate any cardax sectors")
            }
            else{
                return cardaxSectors // sectors from the MAD, not validated by a CAD
            }
        }

        // Only the first CAD sector listed in the MAD is used.
        var cadSector = cadSectors.first()
        try {
            // A separate authentication is needed because the earlier one covered sector 0 only.
            reader.mifareMutualAuthSector(madCadKey, cadSector, 0) // reauth the CAD sector using the MAD/CAD key
            log.verbose("authed against CAD at sector " + cadSector)
            val cadData = reader.mifareReadSector(cadSector, log)
            cardaxSectors = getCardaxSectorsFromCAD(cadData, facilityCodes, log)
            traits.insert(CardTraits.CAD_DATA_READABLE)
        }
        catch(e : Exception) {
            log.warn( "can't read CAD, error " + e)
            throw ReaderError(ReaderError.Code.MIFARE_INVALID_CAD, e.message)
        }
        // An empty list here also results when facilityCodes is null and every CAD entry has a
        // zero site code or sector, and it is still reported as a facility mismatch.
        if (cardaxSectors.isEmpty()){
            throw ReaderError(ReaderError.Code.CAD_FACILITY_CODE_NO_MATCH)
        }
        traits.insert(CardTraits.CAD_REFERENCES_CARDAX_DATA_WITH_KNOWN_FACILITY)
        return cardaxSectors
    }

    /**
     * Parses one 64-byte CAD sector into the card sectors of matching facility entries. Order
     * follows the CAD, and duplicates are kept.
     */
    fun getCardaxSectorsFromCAD(bytes: ByteArray, facilityCodes: List<Int>?, log : Logging): List<Int> {
        if ( bytes.size != Mifare.MIFARE_SECTOR_SIZE ) {
            log.error("cadData.length was ${bytes.size} instead of ${Mifare.MIFARE_SECTOR_SIZE})")
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_CAD, ReaderStatusCode.CAD_CORRUPT)
        }

        // Big-endian CRC from bytes 0-1, checked against crc16 over bytes 2 to 47.
        val cadCRC = ((bytes[0].toUnsignedInt().shl(8)) or (bytes[1].toUnsignedInt()))
        if( bytes.size < Mifare.MIFARE_CAD_SIZE_IN_BYTES ) {
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_CAD, ReaderStatusCode.CAD_CORRUPT)
        }
        if( cadCRC != Mifare.crc16(bytes,IntRange(  Mifare.CAD_TYPE_OFFSET, Mifare.MIFARE_CAD_SIZE_IN_BYTES-1))) {
            log.error( "cadData failed crc")
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_CAD, ReaderStatusCode.CAD_CORRUPT)
        }

        if( bytes[Mifare.CAD_TYPE_OFFSET] != 0.toByte() // these 2 bytes are magic so they are hardcoded
            || bytes[Mifare.CAD_TYPE_OFFSET + 1] != 1.toByte()) {
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_CAD, ReaderStatusCode.CAD_INDICATES_NOT_ACCESS_CONTROL_CARD)
        }
        var cardaxSectors = mutableListOf<Int>()
        var cadOffset = Mifare.CAD_ACL_OFFSET

        // Twelve entries alternate between two packings, and each pair takes 7 bytes, so the
        // entries span bytes 4 to 45.
        var iterations = 12 // max number of icd records
        var which = 0
        var siteCode :Int
        var cardSector :Int
        var siteRegion :Int
        // entries alternate between a 3.5 byte layout (even) and a layout starting on the low nibble (odd)
        while (iterations > 0) {
            iterations --
            if (which % 2 == 0) {
                // Even entry, 3.5 bytes. For bytes 12 34 56 78, region = 1, siteCode = 0x2<<12 |
                // 0x34<<4 | 0x5 = 0x2345, and cardSector = 0x6<<4 | 0x7 = 0x67. The offset
                // advances by only 3 because the low nibble of the fourth byte belongs to the next
                // entry.
                val byte00 = bytes[cadOffset].toUnsignedInt() and 0x00F0
                val byte01 = bytes[cadOffset].toUnsignedInt() and 0x0000F
                val byte02 = bytes[cadOffset + 1].toUnsignedInt()
                val byte03 = bytes[cadOffset + 2].toUnsignedInt() and 0x00F0
                val byte04 = bytes[cadOffset + 2].toUnsignedInt() and 0x000F
                val byte05 = bytes[cadOffset + 3].toUnsignedInt() and 0x00F0
                siteRegion = byte00 shr 4
                siteCode = (byte01 shl 12) or (byte02 shl 4) or (byte03 shr 4)
                cardSector = (byte04 shl 4) or (byte05 shr 4)
                cadOffset += 3
                which += 1

            } else {
                // Odd entry, starting at that shared byte: region is its low nibble, siteCode
                // comes from the next two bytes, and the sector is the byte after them, so the
                // offset advances by 4.
                val byte00 = bytes[cadOffset].toUnsignedInt() and 0x00000F
                val byte01 = bytes[cadOffset + 1].toUnsignedInt()
                val byte02 = bytes[cadOffset + 2].toUnsignedInt()
                val byte03 = bytes[cadOffset + 3].toUnsignedInt()
                siteRegion = byte00
                siteCode = (byte01 shl 8) or byte02
                cardSector = byte03
                cadOffset += 4
                which += 1
            }
            // Entries with a zero site code or zero sector count as empty and are skipped.
            if (siteCode != 0 && cardSector != 0) {
                // Regions are shown as letters, with 0 as A and 1 as B.
                log.debug( "CAD indicates entry for region=${((65 + siteRegion).toChar())}, facility=$siteCode at sector $cardSector")
                if (facilityCodes != null) {
                    // facilityCodes must hold region<<16 | siteCode; the example entry above
                    // matches 0x12345.
                    var regionAndFacilityCode = siteCode or (siteRegion shl 16)
                    if (facilityCodes.contains(regionAndFacilityCode)) {
                        log.debug("CAD matched entry for region=${((65 + siteRegion).toChar())} facility=$siteCode at sector $cardSector")
                        cardaxSectors.add(cardSector)
                    }
                } else {
                    cardaxSectors.add(cardSector)
                }
            }
        }
        return cardaxSectors
    }

    /**
     * Builds the diversification input from the serial number followed by the sector key address
     * in little-endian order. For sector 3, the address is 0x4006, so the bytes 0x06 and 0x40 are
     * appended. It then returns ReaderUtil.diversifyKey of that input with siteKey.
     */
    fun diversifyPlusKey(siteKey: ByteArray,serialNumber: ByteArray, sectorNumber: Int): ByteArray {

        val sectorKeyAddress = (0x4000 + (sectorNumber *2))
        val hv = (serialNumber + byteArrayOf((sectorKeyAddress and 0xFF).toByte(), (sectorKeyAddress shr 8).toByte()))
        return ReaderUtil.diversifyKey(hv,siteKey)
    }

}
