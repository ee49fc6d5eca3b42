/*
 * Exchanges raw ISO 14443-A bytes with a card and returns its reply bytes.
 */
package com.mellarel.libcardreader

import java.io.IOException

interface ReaderInterfaceIso14443a {

    @Throws(ReaderError::class, IOException::class)
    fun iso14443aExchange(data: ByteArray): ByteArray
}
