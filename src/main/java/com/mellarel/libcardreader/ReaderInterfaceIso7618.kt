package com.mellarel.libcardreader

import java.io.IOException

interface ReaderInterfaceIso7618 {

    /**
     * The reply comes back as data plus the status bytes sw1 and sw2.
     */
    @Throws(IOException::class)
    fun iso7618Exchange(apdu: ByteArray): ReaderIso7618Response
}
