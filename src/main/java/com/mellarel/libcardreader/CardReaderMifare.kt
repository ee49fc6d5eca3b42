package com.mellarel.libcardreader

import java.io.IOException

/**
 * Authenticates a sector through its first block, so sector 3 uses block 12.
 */
@Throws(ReaderError::class, IOException::class)
fun ReaderInterfaceMifare.mifareMutualAuthSector(
    key: ByteArray,
    sectorNumber: Int,
    keyType: Int = 0
) = mifareMutualAuth(key, sectorNumber * Mifare.MIFARE_BLOCKS_PER_SECTOR, keyType)

@Throws(ReaderError::class, IOException::class)
fun ReaderInterfaceMifare.mifareReadSector(
    sector: Int,
    log: Logging
    ): ByteArray {
    // A sector consists of four blocks of 16 bytes each.
    val blockIndexStart = sector * Mifare.MIFARE_BLOCKS_PER_SECTOR

    // Four 16-byte blocks fill these 64 bytes. A failing block read aborts the whole sector with
    // no partial result.
    val sectorData = ByteArray(Mifare.MIFARE_SECTOR_SIZE)
    for (i in 0 until Mifare.MIFARE_BLOCKS_PER_SECTOR) {
        // Can throw an exception, which will be handled by the caller.
        val readResult = mifareReadBlock(blockIndexStart + i)
        readResult.copyInto(sectorData, i * Mifare.MIFARE_BLOCK_SIZE)
    }

    return sectorData
}
