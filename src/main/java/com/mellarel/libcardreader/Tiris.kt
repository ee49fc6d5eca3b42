/*
 * Widen a signed byte to 0..255; for example, -1 becomes 255.
 */
package com.mellarel.libcardreader

fun Byte.toUnsignedInt(): Int = this.toInt() and 0xff

fun Byte.toUnsignedLong(): Long = this.toLong() and 0xff
