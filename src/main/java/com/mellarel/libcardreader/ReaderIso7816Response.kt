/*
 * Holds an APDU reply; the component operators let callers destructure it as (data, sw1, sw2).
 */
package com.mellarel.libcardreader

class ReaderIso7816Response(val responseData: ByteArray, val sw1: Byte, val sw2: Byte) {

    operator fun component1(): ByteArray = responseData

    operator fun component2(): Byte = sw1

    operator fun component3(): Byte = sw2
}
