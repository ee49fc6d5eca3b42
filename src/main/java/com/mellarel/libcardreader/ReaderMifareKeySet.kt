/*
 * Lists sector numbers, plus a list of candidate key byte arrays for each sector.
 */
package com.mellarel.libcardreader

data class ReaderMifareKeySet(
    val sectors: List<Int>,
    val candidateKeys: Map<Int, List<ByteArray> /*keys*/>
)
