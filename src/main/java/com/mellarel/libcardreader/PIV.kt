/*
 * Reads a PIV card's CHUID over an ISO 7816 reader and turns it into PivCardData. readCard
 * optionally selects the application, fetches the CHUID through exchangeChained, and hands the
 * bytes to extractFASCNAndExpiry. exchangeChained gathers response chunks and can stop early once
 * hasFASCNAndExpiry reports that the buffered bytes already hold the needed fields. Both CHUID
 * walkers step through the 0x53 container field by field with parseCardTLVHeader and decode the
 * FASC-N with expandFascn32. An Exception during a read ends up in a CardData.Error result rather
 * than propagating.
 */
package com.mellarel.libcardreader

import java.util.UUID

/**
 * PIV provides card reading functionality over a ReaderInterfaceIso7816.
 */
internal object PIV {
    /**
     * A FASC-N field holds 25 bytes, 200 bits; expandFascn32 rejects any other length with
     * PivError.
     */
    const val FASCN_ENCODED_LEN = 25

    /**
     * Result of parseCardTLVHeader: tagNumber is the first tag byte only, headerLength is the
     * offset of the value (tag plus length bytes), and isValueAvailable is false when the declared
     * value runs past the data.
     */
    data class CardTlvHeader(val tagNumber: Int, val headerLength: Int, val valueLength: Int, val isValueAvailable: Boolean)

    /**
     * An expanded FASC-N starting with these digits sets isPivI, which makes the GUID field
     * required in the CHUID walkers and makes PivCardData skip the dashed FASC-N format.
     */
    const val PIVI_FASCN32_PREFIX = "99999999999999"
    const val PIVI_FASCN40_PREFIX = ""

    const val CARD_CAPABILITY_NONE = 0
    const val CARD_CAPABILITY_EXTENDED_LENGTH_APDU = 1

    const val maxPivObjectSize = 3840

    /**
     * Reading a PIV card involves querying the card's CHUID and parsing
     * that data.
     */
    fun readCard(reader: ReaderInterfaceIso7816, serialNumber: ByteArray, capabilities: Int, selectApplication: Boolean, forceChuid: Boolean, fascnOnly: Boolean, timing: TimingMonitor, log: Logging): CardDataExtended {
        timing.checkpoint("beginPiv capabilities=${capabilities}")
        // Any Exception from selection, the exchange or parsing is returned as a CardData.Error
        // with the same serial number and card type, so callers get a result either way.
        return try {
            if (selectApplication) {
                selectApplication(reader, log)
                timing.checkpoint("selected application")
            }

            // Only the CHUID path is handled; without forceChuid a FatalError is thrown.
            if (!forceChuid) {
                throw FatalError("cak authentication not implemented")
            }

            val chuid = readCHUID(reader, capabilities, fascnOnly, log)
            timing.checkpoint("read CHUID")

            val pivCardData = extractFASCNAndExpiry(chuid)

            log.debug("read PIV card CHUID: fascn= ${pivCardData.fascn}")
            CardDataExtended(serialNumber, CardData.Piv(pivCardData), CardType.PIV, CardTraits())
        } catch (error: Exception) {
            return CardDataExtended(serialNumber, CardData.Error(error), CardType.PIV, CardTraits())
        }
    }

    fun selectApplication(reader: ReaderInterfaceIso7816, log: Logging) {
        log.verbose("pivSelectApplication response was ${exchangeChained(reader, byteArrayOf(), byteArrayOf(), log).toHexString()}")
    }

    fun readCHUID(reader: ReaderInterfaceIso7816, capabilities: Int, fascnOnly: Boolean, log: Logging): ByteArray {
        val getDataCommand = byteArrayOf()
        val getCHUIDRequest = byteArrayOf()
        if (fascnOnly) {
            // hasFASCNAndExpiry lets exchangeChained stop before the whole object is transferred
            // once FASC-N, expiry and, for PIV-I, GUID are buffered.
            return exchangeChained(reader, getDataCommand, getCHUIDRequest, log, this::hasFASCNAndExpiry)
        } else {
            TODO("implement exchange")
        }
    }

    /**
     * Sends the header, a one-byte Lc of request.size, the request and Le 0x00, then collects
     * response chunks. SW1 0x90 ends the transfer, 0x61 asks for another chunk through an empty
     * command, and any other SW1 on a follow-up chunk throws DataObjectMissing. If enoughCallback
     * returns true on the buffer so far, it returns early without reading further chunks.
     */
    fun exchangeChained(reader: ReaderInterfaceIso7816, header: ByteArray, request: ByteArray, log: Logging, enoughCallback: ((ByteArray) -> Boolean)? = null): ByteArray {
        var finished = false
        var dataBuffer = ByteArray(0)
        // request.size.toByte() keeps only the low 8 bits, so a request must stay within 255 bytes
        // for its length to be encoded as sent.
        var (response, sw1, sw2) = reader.iso7816Exchange(header + byteArrayOf(request.size.toByte()) + request + byteArrayOf(0x00))
        dataBuffer += response
        if (sw1 == 0x90.toByte()) {
            return dataBuffer
        }
        // The first response alone may already hold the needed fields, for example when SW1 is
        // 0x61 but the CHUID header and fields arrived in it.
        if (enoughCallback != null && enoughCallback(dataBuffer)) {
            return dataBuffer
        }
        do {
            val (chunk, chunkSw1, chunkSw2) = reader.iso7816Exchange(byteArrayOf())
            if (chunkSw1 == 0x90.toByte()) {
                finished = true
            } else if (chunkSw1 == 0x61.toByte()) {
                sw2 = chunkSw2
            } else {
                // Data object does not exist in card
                throw PivReadError.DataObjectMissing()
            }
            // Chunks are appended in arrival order, including the final one that came with 0x90.
            dataBuffer += chunk
            // The callback is skipped on the final chunk because the loop ends there anyway.
            if (!finished && enoughCallback != null && enoughCallback(dataBuffer)) {
                break
            }
        } while (!finished)
        return dataBuffer
    }

    /**
     * Returns true once the buffer, read from its start, holds a 0x53 container header followed by
     * complete FASC-N and expiry fields and, when the FASC-N has the PIV-I prefix, a GUID field. A
     * truncated field or an undecodable FASC-N gives false, so the check can run on partial data.
     */
    fun hasFASCNAndExpiry(buffer: ByteArray): Boolean {
        val fascnCardTLVFields = mutableSetOf<Int>()
        var isPivI = false

        val chuid0 = parseCardTLVHeader(buffer)
        // 0x53 is the CHUID container tag
        if (chuid0 != null && chuid0.tagNumber == 0x53) {
            var indexInChuid = chuid0.headerLength
            do {
                // Each field is parsed from a slice starting at indexInChuid, so its headerLength
                // is relative to that field's first byte.
                val currentField = parseCardTLVHeader(buffer.sliceArray(indexInChuid until buffer.size))
                if (currentField == null || !currentField.isValueAvailable) {
                    return false
                }
                val fieldStartInChuid = indexInChuid + currentField.headerLength
                if (currentField.tagNumber == PivDataTags.CHUID_TAG_FASCN) {
                    val fascn32 = buffer.sliceArray(fieldStartInChuid until fieldStartInChuid + currentField.valueLength)
                    // A FASC-N that is not 25 bytes throws inside expandFascn32, and that is
                    // reported here as false rather than thrown.
                    val startsWithPivIPrefix = try {
                        expandFascn32(fascn32).startsWith(PIV.PIVI_FASCN32_PREFIX)
                    } catch (error: Exception) {
                        return false
                    }
                    fascnCardTLVFields.add(PivDataTags.CHUID_TAG_FASCN)
                    if (startsWithPivIPrefix) {
                        isPivI = true
                    }
                }
                if (currentField.tagNumber == PivDataTags.CHUID_TAG_GUID) {
                    fascnCardTLVFields.add(PivDataTags.CHUID_TAG_GUID)
                }
                if (currentField.tagNumber == PivDataTags.CHUID_TAG_RFU_EXPIRATION) {
                    fascnCardTLVFields.add(PivDataTags.CHUID_TAG_RFU_EXPIRATION)
                }
                indexInChuid = fieldStartInChuid + currentField.valueLength
            } while (!(fascnCardTLVFields.contains(PivDataTags.CHUID_TAG_FASCN) &&
                            fascnCardTLVFields.contains(PivDataTags.CHUID_TAG_RFU_EXPIRATION) &&
                            (!isPivI ||
                                    fascnCardTLVFields.contains(PivDataTags.CHUID_TAG_GUID))))
            return true
        }
        return false
    }

    /**
     * Parses a BER-TLV tag and length at startIndex. For example, 53 82 01 00 gives tag 0x53, two
     * length bytes encoding 256 and headerLength 4, with isValueAvailable false unless at least
     * 260 bytes are present.
     */
    fun parseCardTLVHeader(data: ByteArray, startIndex: Int = 0): CardTlvHeader? {
        val dataLength = data.size
        if (dataLength == 0) {
            return null
        }
        var tagLength: Int
        val tag0 = data[startIndex]
        // A first tag byte whose low five bits are all set starts a multi-byte tag, and following
        // bytes continue it while bit 8 is set; for example, 5F 1F gives tagLength 2.
        if ((tag0.toInt() and 0x1F) != 0x1F) {
            tagLength = 1
        } else {
            tagLength = 0
            do {
                tagLength++
                if (tagLength >= dataLength) {
                    return null
                }
            } while ((data[startIndex + tagLength].toInt() and 0x80) != 0)
            tagLength++
        }
        if (tagLength >= dataLength) {
            return null
        }
        // Short form: with bit 8 clear, this byte is the length. Long form: its low 7 bits count
        // the big-endian length bytes that follow.
        val valueLengthStart = data[startIndex + tagLength].toInt()
        val valueLength: Int
        var valueStart: Int
        if ((valueLengthStart and 0x80) == 0) {
            valueStart = tagLength + 1
            valueLength = valueLengthStart
            // A value cut short still yields a header flagged unavailable, while a header cut off
            // before its length bytes complete returns null.
            if (valueStart + valueLength > dataLength) {
                return CardTlvHeader(tag0.toInt(), valueStart, valueLength, false)
            }
        } else {
            val valueLengthLength = valueLengthStart.and(0x7F)
            valueStart = tagLength + 1
            var t = 0
            for (i in 0 until valueLengthLength) {
                if (valueStart >= dataLength) {
                    return null
                }
                t = t.shl(8) or (data[startIndex + valueStart].toInt() and 0xFF)
                valueStart++
            }
            valueLength = t
            if (valueStart + valueLength > dataLength) {
                return CardTlvHeader(tag0.toInt(), valueStart, valueLength, false)
            }
        }
        return CardTlvHeader(tag0.toInt(), valueStart, valueLength, true)
    }

    fun expandFascn32(fascn25: ByteArray): String {
        if (fascn25.size != FASCN_ENCODED_LEN) {
            throw PivError("FASC-N must be exactly ${FASCN_ENCODED_LEN} bytes. Got ${fascn25.size}")
        }

        // reverse the bit order within each byte so that every 5-bit character reads least significant bit first
        val bits = BitArray(fascn25)
        // Swapping positions i and 7-i for i from 0 to 3 mirrors each 8-bit group, so a group
        // 10000000 becomes 00000001.
        for (byteStart in 0 until bits.size step 8) {
            for (i in 0 until 4) {
                val low = byteStart + i
                val saved = bits.get(low)
                val high = 7 - i + byteStart
                bits.set(low, bits.get(high))
                bits.set(high, saved)
            }
        }

        // decode the 5-bit characters (4 data bits and a parity bit), skipping the start sentinel
        // and field separators; the last 10 bits (end sentinel and LRC) are not decoded
        val bitCount = bits.size - 10
        // 200 bits minus the trailing 10 leave 190 bits, read as 38 five-bit characters; the bit
        // at position k within a character adds 1 shl k.
        var fascn = ""
        var bitIndex = 0
        var character = 0
        while (bitIndex < bitCount) {
            character = character or ((if (bits.get(bitIndex)) 1 else 0) shl (bitIndex % 5))
            bitIndex++
            if (bitIndex % 5 == 0) {
                // The two skipped codes are compared with the parity bit included; for kept
                // characters, and 0x0F drops the parity bit before the value is appended in
                // decimal.
                if (character != 0b1011 && character != 0b1101) {
                    fascn += character and 0x0F
                }
                character = 0
            }
        }
        return fascn
    }

    /**
     * Walks the CHUID the same way as hasFASCNAndExpiry but keeps the values, stopping once
     * FASC-N, expiry and, for PIV-I, GUID are found, so later fields are never read. It throws
     * PivError if the container tag is not 0x53 or if a field is cut off before then.
     */
    fun extractFASCNAndExpiry(buffer: ByteArray, startIndex: Int = 0): PivCardData {
        var isPivI = false
        var fascnStr: String? = null
        var expiry: ByteArray? = null
        var guidBytes: ByteArray? = null

        val chuid0 = parseCardTLVHeader(buffer)
        // 0x53 is the CHUID container tag
        if (chuid0 != null && chuid0.tagNumber == 0x53) {
            var indexInChuid = startIndex + chuid0.headerLength
            do {
                val currentField = parseCardTLVHeader(buffer.sliceArray(indexInChuid until buffer.size))
                if (currentField == null || !currentField.isValueAvailable) {
                    throw PivError("invalid PIV TLV structure (terminated too early)")
                }
                val fieldStartInChuid = indexInChuid + currentField.headerLength
                if (currentField.tagNumber == PivDataTags.CHUID_TAG_FASCN) {
                    val fascn32 = buffer.sliceArray(fieldStartInChuid until fieldStartInChuid + currentField.valueLength)
                    fascnStr = expandFascn32(fascn32)
                    if (fascnStr.startsWith(PIV.PIVI_FASCN32_PREFIX)) {
                        isPivI = true
                    }
                }
                if (currentField.tagNumber == PivDataTags.CHUID_TAG_GUID) {
                    guidBytes = buffer.sliceArray(fieldStartInChuid until fieldStartInChuid + currentField.valueLength)
                }
                if (currentField.tagNumber == PivDataTags.CHUID_TAG_RFU_EXPIRATION) {
                    expiry = buffer.sliceArray(fieldStartInChuid until fieldStartInChuid + currentField.valueLength)
                }
                indexInChuid = fieldStartInChuid + currentField.valueLength
            } while (fascnStr == null || expiry == null || (isPivI && guidBytes == null))
            val uuid: UUID
            // A 16-byte GUID is read big-endian, bytes 0 to 7 into the high long and 8 to 15 into
            // the low long. Any other size, or no GUID, yields emptyUuid.
            if (guidBytes != null && guidBytes.size == 16) {
                var msb = 0.toLong()
                var lsb = 0.toLong()
                for (i in 0 until 8) {
                    msb = (msb shl 8) or (guidBytes[i].toLong() and 255)
                }
                for (i in 8 until 16) {
                    lsb = (lsb shl 8) or (guidBytes[i].toLong() and 255)
                }
                uuid = UUID(msb, lsb)
            } else {
                uuid = PivCardData.emptyUuid
            }
            // fascnStr and expiry are non-null here because the loop exits only once both are set.
            return PivCardData(fascnStr, uuid, expiry)
        } else {
            throw PivError("invalid PIV TLV Wrapper")
        }
    }
}
