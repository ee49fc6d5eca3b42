/*
 * Wraps an Android IsoDep tag so the ISO 14443-A, ISO 7816 and DESFire reader interfaces all send
 * raw frames through isoDep.transceive. inferCardType decides which protocol a card speaks: a
 * forced type wins, otherwise the historical bytes may be parsed, with a fallback based on the
 * enabled types. detectFamily uses that decision to probe for an SMB application. read uses it to
 * hand the card to the Desfire or PIV reader and emits the resulting CardDataExtended through an
 * Observable.
 */
package com.mellarel.libcardreader

import android.nfc.tech.IsoDep
import rx.Observable
import java.io.IOException

class AndroidNfcIsoDepReader(val isoDep: IsoDep, val log: Logging) : ReaderInterfaceIso14443a, ReaderInterfaceIso7816, ReaderAdapter, DesfireReaderAdapter {
    override fun exchangeDesfire(data: ByteArray): ByteArray = isoDep.transceive(data)

    override fun detectFamily(log: Logging) =
        Observable.defer {
            // A null forced type makes inferCardType look at the card itself, so every card type
            // is considered here.
            when(inferCardType(null, CardType.DEFAULT_CARD_TYPES)) {
                CardType.MIFARE_DESFIRE -> {
                    try {
                        Desfire.selectApplication(this, Desfire.AppId.SMB_DIR_APPID, log)
                        Observable.just(CardFamily.SMB)
                    } catch(ex: ReaderError) {
                        Observable.just(CardFamily.ENTERPRISE)
                    }
                }
                else -> Observable.just(CardFamily.ENTERPRISE)
            }
        }

    override fun read(
        serialNumber: ByteArray,
        keyProvider: ReaderKeyProvider,
        family: CardFamily?,
        forceCardType: Int?,
        facilityCodes: List<Int>?,
        enabledCardTypes: Int,
        log: Logging,
        logTiming: Boolean
    ) =
        Observable.unsafeCreate<CardDataExtended> { subscriber ->
            val timingMonitor = TimingMonitor("cardTimings", logTiming, log)
            timingMonitor.checkpoint("initial")
            val cardType = inferCardType(forceCardType, enabledCardTypes)
            // Extended-length APDUs are requested only for PIV cards, and only when the Android
            // tag reports support for them.
            val extendedApduSupported = cardType == CardType.PIV && isoDep.isExtendedLengthApduSupported
            // Only card types that are enabled are read
            when(enabledCardTypes and cardType) {
                CardType.MIFARE_DESFIRE -> {
                    // The Desfire observable emits onNext, onCompleted or onError itself; adding
                    // its subscription to the subscriber lets unsubscribing from read also cancel
                    // the DESFire read.
                    subscriber.add(Desfire.readCard(this, family, serialNumber, keyProvider, facilityCodes, timingMonitor, log).subscribe(subscriber))
                }
                CardType.PIV -> {
                    // PIV.readCard runs synchronously and returns one result, so it is emitted
                    // once and the stream completes at once.
                    subscriber.onNext(PIV.readCard(this, serialNumber, capabilities = if (extendedApduSupported) PIV.CARD_CAPABILITY_EXTENDED_LENGTH_APDU else PIV.CARD_CAPABILITY_NONE, selectApplication = true, forceChuid = true, fascnOnly = true, timing = timingMonitor, log = log))
                    subscriber.onCompleted()
                }
                else -> {
                    // Reached when the masked value matches neither constant, for example a card
                    // inferred as PIV while only DESFire is enabled, because the AND then yields
                    // 0.
                    subscriber.onError(ReaderError(ReaderError.Code.INVALID_CARD))
                }
            }
        }

    @Throws(IOException::class)
    override fun iso14443aExchange(data: ByteArray): ByteArray = isoDep.transceive(data)

    fun getHistoricalBytes(): ByteArray = isoDep.historicalBytes

    @Throws(ReaderError::class, IOException::class)
    override fun iso7816Exchange(apdu: ByteArray): ReaderIso7816Response {
        log.debug("AndroidNfcIso7816Exchange sending command=${apdu.toHexString()}")
        val data = isoDep.transceive(apdu)
        // Any ISO 7816 response must end in the two status bytes SW1 and SW2, so a shorter reply
        // cannot be parsed.
        if(data.size < 2) {
            throw ReaderError(ReaderError.Code.PIV_PROTOCOL_ERROR)
        }
        // The last two bytes become the status words and the rest becomes the body; for example
        // [0x01, 0x90, 0x00] gives data [0x01], sw1 0x90 and sw2 0x00, and a 2-byte reply gives an
        // empty body.
        val resp = ReaderIso7816Response(data.sliceArray(0..(data.size - 3)), data[data.size - 2], data[data.size - 1])
        log.debug("AndroidNfcIso7816Exchange returning sw1=${resp.sw1.toUnsignedInt()}, sw2=${resp.sw2.toUnsignedInt()}, responseData=${resp.responseData.toHexString()}")
        return resp
    }

    private fun inferCardType(forceCardType: Int?, enabledCardTypes: Int)
            = if(forceCardType != null) {
        log.verbose("forced card type as $forceCardType")
        forceCardType
    } else if(ReaderUtil.needToCheckHistoricalBytes(40)) try {
        val historicalBytes = getHistoricalBytes()
        val inferred = ReaderUtil.inferCardTypeFromHistoricalBytes(historicalBytes)
        log.verbose("inferred card type from ATS as [${inferred}]")
        // A result of 0 means the historical bytes matched no known type, so enabledCardTypes
        // decides the guess: PIV if enabled, otherwise DESFire.
        if(inferred != 0) {
            inferred
        } else {
            if(enabledCardTypes and CardType.PIV != 0) {
                log.verbose("piv enabled; assuming PIV card")
                CardType.PIV
            } else {
                log.verbose("piv not enabled; assuming desfire card")
                CardType.MIFARE_DESFIRE
            }
        }
    } catch (ex: Exception) {
        // Bytes that cannot be read give no answer either.
        if(enabledCardTypes and CardType.PIV != 0) CardType.PIV else CardType.MIFARE_DESFIRE
    } else {
        40
    }
}
