package com.mellarel.libcardreader

import rx.Observable

/**
 * Contract for a card reader backend that detects a card family and reads card data, with both
 * results returned as rx Observables.
 */
interface ReaderAdapter {
    fun detectFamily(log: Logging): Observable<CardFamily>
    fun read(serialNumber: ByteArray, keyProvider: ReaderKeyProvider, family: CardFamily?, forceCardType: Int?, facilityCodes: List<Int>?, enabledCardTypes: Int, log: Logging, logTiming: Boolean = false): Observable<CardDataExtended>
}
