/*
 * Holds the outcome of a card read: an error or one of three decoded card-data kinds.
 */
package com.mellarel.libcardreader

sealed class CardData {
    data class Error(val error: Throwable) : CardData()
    data class Decimal(val data: DecimalCardData) : CardData()
    data class Piv(val data: PivCardData) : CardData()
    data class Smb(val data: SmbCardData) : CardData()
}
