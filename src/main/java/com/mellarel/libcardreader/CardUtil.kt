/*
 * Reads serial-number bytes as a little-endian number: bytes 01 02 yield 0x0201.
 */
package com.mellarel.libcardreader

object CardUtil {
    fun csnAsDecimalCardNumber(csn: ByteArray): Long {
        val indices = 0 until csn.size
        return indices.map { csn[it].toUnsignedLong() shl 8 * it }
                      .fold(0L) { acc, x -> acc or x }
    }
}
