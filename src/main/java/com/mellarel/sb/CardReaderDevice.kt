package com.mellarel.sb

import com.mellarel.libcardreader.CardDataExtended
import rx.Observable

/**
 * Reads and encodes are delivered as rx Observables, so results and failures arrive
 * asynchronously.
 */
interface CardReaderDevice {
    /** Read any card (provisioned or unprovisioned) that presents itself. */
    fun readUid(): Observable<ByteArray>

    /**
     * Read only a card that is provisioned and is visible within one of the provided sitegroups.
     */
    fun read(allowedSiteGroupIds: List<Int>?): Observable<CardDataExtended>

    fun encodeAddSiteGroup(siteGroupId: Int): Observable<CardDataExtended>
}
