/*
 * Turns card results that hold an error into a failed Rx stream, so read errors reach onError
 * rather than onNext.
 */
package com.mellarel.sb

import com.mellarel.libcardreader.CardData
import com.mellarel.libcardreader.CardDataExtended
import rx.Observable

internal fun CardDataExtended.unwrapErrorCards(): Observable<CardDataExtended> {
    val card = this.card
    return when (card) {
        is CardData.Error -> Observable.error(card.error)
        else -> Observable.just(this)
    }
}
