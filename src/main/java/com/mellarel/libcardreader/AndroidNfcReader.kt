/*
 * Gives any ReaderInterfaceMifare a high-frequency read that starts a fresh timing monitor and
 * streams the result of Mifare.readClassicCard.
 */
package com.mellarel.libcardreader

import rx.Observable

fun ReaderInterfaceMifare.readHighFrequency(serialNumber: ByteArray, keyProvider: ReaderKeyProvider, facilityCodes: List<Int>?, allowSectorScan: Boolean, log: Logging, logTiming: Boolean = false): Observable<CardDataExtended> {
    return Observable.unsafeCreate<CardDataExtended> { subscriber ->
        val timingMonitor = TimingMonitor("cardTimings", logTiming, log)
        timingMonitor.checkpoint("initial")

        // The subscriber goes straight to the classic-card observable, which emits the card data
        // or the error itself.
        Mifare.readClassicCard(this@readHighFrequency, serialNumber, keyProvider, facilityCodes, allowSectorScan, timingMonitor, log).subscribe(subscriber)
    }
}
