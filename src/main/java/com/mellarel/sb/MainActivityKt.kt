@file:JvmName("MainActivityKt")

package com.mellarel.sb

import android.graphics.Color

/**
 * Accepts a legal hex format (#xxxxxx or #xxx).
 * @return Integer color value
 * @throws FatalError if the hexStr is in an invalid format
 */
fun intFromHexString(hexStr: String): Int {
    return when {
        // Short form doubles each digit, so #f0a becomes #ff00aa.
        hexStr.length == 4 -> Color.parseColor("#" + hexStr[1] + hexStr[1] + hexStr[2] + hexStr[2] + hexStr[3] + hexStr[3])
        // Only the length is checked here; the digits are validated by Color.parseColor.
        hexStr.length == 7 -> Color.parseColor(hexStr)
        else -> throw FatalError("Invalid format encountered parsing hex string. Must be #xxx or #xxxxxx")
    }
}
