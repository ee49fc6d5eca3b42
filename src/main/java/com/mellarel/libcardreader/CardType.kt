/*
 * Single-bit card type flags that combine with bitwise or into masks, plus a method that turns any
 * mask into readable names.
 */
package com.mellarel.libcardreader

/**
 * Constant used to describe card types and combinations of card types. Not all possible combinations
 * are present in this list.
 */
object CardType {
    const val UNKNOWN = 0x00
    const val MIFARE_CLASSIC = 0x01
    const val MIFARE_PLUS_S = 0x02
    const val MIFARE_PLUS_X = 0x04
    const val MIFARE_DESFIRE = 0x08
    const val CARDAX_DEBUG = 0x10
    const val PIV = 0x20
    /**
     * The flags are not adjacent bits, and WIEGAND_125 and CARDAX_DEBUG belong to none of the
     * masks defined below.
     */
    const val WIEGAND_125 = 0x2000
    const val GALLAGHER_125 = 0x10000
    const val MIFARE_PLUS_S_OR_X = MIFARE_PLUS_S or MIFARE_PLUS_X
    const val HIGH_FREQUENCY = MIFARE_CLASSIC or MIFARE_PLUS_S or MIFARE_PLUS_X or MIFARE_DESFIRE or PIV
    const val LOW_FREQUENCY = GALLAGHER_125
    const val DEFAULT_CARD_TYPES = HIGH_FREQUENCY or LOW_FREQUENCY
    /**
     * Clears only the PIV bit: DEFAULT_CARD_TYPES is 0x1002F, and removing 0x20 gives 0x1000F.
     */
    const val DEFAULT_CARD_TYPES_EXCEPT_PIV = DEFAULT_CARD_TYPES and PIV.inv()
    const val ANY_ISO_14443A = MIFARE_PLUS_S or MIFARE_PLUS_X or MIFARE_DESFIRE or PIV

    /**
     * Tests each known bit in a fixed order and joins the matching names with commas, so
     * MIFARE_PLUS_S_OR_X (0x06) yields "plusS, plusX"; unknown bits are ignored and 0 yields an
     * empty string.
     */
    fun description(traits: Int): String {
        val strings = mutableListOf<String>()
        if (traits and MIFARE_CLASSIC != 0) { strings.add("classic") }
        if (traits and MIFARE_PLUS_S != 0) { strings.add("plusS") }
        if (traits and MIFARE_PLUS_X != 0) { strings.add("plusX") }
        if (traits and MIFARE_DESFIRE != 0) { strings.add("desfire") }
        if (traits and CARDAX_DEBUG != 0) { strings.add("cardaxDebug") }
        if (traits and PIV != 0) { strings.add("piv") }
        if (traits and WIEGAND_125 != 0) { strings.add("wiegand125") }
        if (traits and GALLAGHER_125 != 0) { strings.add("125") }

        return strings.joinToString(", ")
    }
}
