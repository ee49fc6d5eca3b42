package com.mellarel.libcardreader

/**
 * Lower-case digits indexed by nibble value 0..15. hexStringToByteArray looks input up here after
 * lower-casing it.
 */
private val hexCharTable = "0123456789abcdef".toCharArray()

fun Byte.toHex(): String {
    val res = StringBuilder()
    // Mask before shifting, because a negative byte sign-extends and shr 4 would give a negative
    // index. For example, -1 gives "ff".
    res.append(hexCharTable[(this.toInt() and 0xff) shr 4])
    res.append(hexCharTable[this.toInt() and 0x0f])
    return res.toString()
}

fun ByteArray.toHexString(): String {
    val result = CharArray(this.size * 2)
    this.forEachIndexed { i, b ->
        val value = b.toUnsignedInt()
        result[i * 2] = hexCharTable[value shr 4]
        result[i * 2 + 1] = hexCharTable[value and 0x0f]
    }
    return String(result)
}

fun hexStringToByteArray(string: String): ByteArray {
    // An odd length throws IllegalArgumentException, and an empty string gives an empty array.
    // Input is case-insensitive, so "0aFF" yields 0x0A, 0xFF.
    require(string.length % 2 == 0) { "string must have an even number of characters" }
    val data = ByteArray(string.length / 2)
    for (index in 0..string.lastIndex step 2) {
        val upper: Char = Character.toLowerCase(string[index])
        val lower: Char = Character.toLowerCase(string[index + 1])
        val upperNibble = hexCharTable.indexOf(upper)
        val lowerNibble = hexCharTable.indexOf(lower)
        require(upperNibble != -1 && lowerNibble != -1) {
            "Non-hex character found in string"
        }
        val byte = (upperNibble shl 4) or lowerNibble
        data[index / 2] = byte.toByte()
    }
    return data
}
