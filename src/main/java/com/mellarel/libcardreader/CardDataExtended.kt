package com.mellarel.libcardreader

/**
 * Pairs a card's decoded data with how it was read and its traits.
 */
class CardDataExtended(
    /**
     * The card serial number, if available.
     */
    val cardSerialNumber: ByteArray?,

    /**
     * The card data object.
     */
    val card: CardData,

    /**
     * How the card was read, expressed as one of CardType.*.
     */
    val type: Int,

    /**
     * Additional information about the card.
     */
    val traits: CardTraits
)
