package com.mellarel.libcardreader

import java.io.IOException

/**
 * Implementations talk to the card, and both calls may throw ReaderError or IOException. When
 * keyType is omitted, it defaults to 0, which is key type A.
 */
interface ReaderInterfaceMifare {

    /**
     * Authenticates with the sector containing the given block.
     *
     * @param key
     *      -> The key to use for the sector.
     *
     * @param blockNumber
     *      -> The block to authenticate with.
     *
     * @param keyType
     *      -> 0: To use key type A
     *      -> 1: To use key type B
     */
    @Throws(ReaderError::class, IOException::class)
    fun mifareMutualAuth(key: ByteArray, blockNumber: Int, keyType: Int = 0)

    /**
     * @param blockIndex
     *      -> Block number from which data is to be read
     *
     * @return : Block data a Byte array of block size
     *
     * The function returns a specific block number valued byteArray
     * --> Could be used to retrieve certain data from within a secured sector.
     */
    @Throws(ReaderError::class, IOException::class)
    fun mifareReadBlock(blockIndex: Int): ByteArray
}
