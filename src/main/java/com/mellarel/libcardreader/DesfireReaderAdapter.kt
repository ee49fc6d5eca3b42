package com.mellarel.libcardreader

/**
 * Raw request and response exchange; implementations supply the actual transport.
 */
interface DesfireReaderAdapter {

    /**
     * Exchange data with a DESFire card.
     *
     * @param data The data to exchange.
     */
    fun exchangeDesfire(data: ByteArray): ByteArray
}
