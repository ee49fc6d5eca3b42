/*
 * Sends one ISO 7816 APDU and returns the response data with status words SW1 and SW2.
 */
package com.mellarel.libcardreader

import java.io.IOException

interface ReaderInterfaceIso7816 {

    @Throws(IOException::class)
    fun iso7816Exchange(apdu: ByteArray): ReaderIso7816Response
}
