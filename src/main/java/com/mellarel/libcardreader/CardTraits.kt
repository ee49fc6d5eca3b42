package com.mellarel.libcardreader

/**
 * A bit set built from the flags below. `value` is mutable, so every holder of a shared instance
 * sees changes made by `insert`.
 */
data class CardTraits(var value: Int = NONE) {
    companion object {
        /**
         * The Mad (application directory) is readable.
         */
        const val MAD_DATA_READABLE: Int = 0x01        // Mad data.
        /**
         * The Mad (application directory) contains a reference to the
         * Cardax Application Directory.
         */
        const val MAD_REFERENCES_CAD: Int = 0x02        // Mad contains info about a Cad.
        /**
         * The Mad (application directory) contains a reference to the
         * Cardax data.
         */
        const val MAD_REFERENCES_CARDAX_DATA: Int = 0x04        // Mad contains info about Cardax data.
        /**
         * The Cad (Cardax Application Directory) file is readable.
         */
        const val CAD_DATA_READABLE: Int = 0x08        // Cad file is readable
        /**
         * The Cad references Cardax data with a known facility code.
         */
        const val CAD_REFERENCES_CARDAX_DATA_WITH_KNOWN_FACILITY: Int = 0x10        // Cad contains info about Cardax data - with facility code.
        /**
         * The Cardax data file is readable. The contents do not need to be valid.
         */
        const val CARDAX_DATA_READABLE: Int = 0x20        // Cardax data file is readable. The contents do not need to be valid.
        /**
         * The Cardax data is the card serial number.
         */
        const val CARDAX_DATA_IS_CARD_SERIAL_NUMBER: Int = 0x40        // Cardax data is the card serial number.
        /**
         * The none traits
         */
        const val NONE: Int = 0
    }

    /**
     * ORs bits in place, so inserting NONE or an already-set flag leaves `value` unchanged.
     */
    fun insert(value: Int) {
        this.value = this.value or value
    }

    /**
     * Returns a new instance with the extra bits and leaves this one untouched.
     */
    fun inserting(value: Int): CardTraits {
        val result = CardTraits(this.value)
        result.insert(value)
        return result
    }

    /**
     * True if any bit of `flag` is set, so a multi-bit mask needs only one match. NONE always
     * gives false.
     */
    fun hasFlag(flag: Int): Boolean {
        return (flag and value) != NONE
    }

    /**
     * Fulfills equality contract based on [value].
     */
    override fun equals(other: Any?): Boolean {
        // Equal exactly when the bit values match. Anything that is not CardTraits is unequal.
        return ((other as? CardTraits) ?: return false).value == value
    }

    override fun hashCode(): Int {
        // Depends only on `value`, so it stays consistent with `equals`.
        return value.hashCode() xor 0x31
    }

    /**
     * Lists names in ascending bit order, comma-separated. NONE and bits above 0x40 contribute
     * nothing, so NONE gives an empty string.
     */
    override fun toString(): String {
        val strings = mutableListOf<String>()
        if ((MAD_DATA_READABLE and value) != 0) {
            strings.add("madDataReadable")
        }
        if ((MAD_REFERENCES_CAD and value) != 0) {
            strings.add("madReferencesCAD")
        }
        if ((MAD_REFERENCES_CARDAX_DATA and value) != 0) {
            strings.add("madReferencesCardaxData")
        }
        if ((CAD_DATA_READABLE and value) != 0) {
            strings.add("cadDataReadable")
        }
        if ((CAD_REFERENCES_CARDAX_DATA_WITH_KNOWN_FACILITY and value) != 0) {
            strings.add("cadReferencesCardaxDataWithKnownFacility")
        }
        if ((CARDAX_DATA_READABLE and value) != 0) {
            strings.add("cardaxDataReadable")
        }
        if ((CARDAX_DATA_IS_CARD_SERIAL_NUMBER and value) != 0) {
            strings.add("cardaxDataIsCardSerialNumber")
        }
        return strings.joinToString(", ")
    }
}
