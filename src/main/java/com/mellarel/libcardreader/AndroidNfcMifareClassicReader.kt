/*
 * Adapts an Android MifareClassic tag to ReaderInterfaceMifare by turning block-based
 * authentication into the sector-based calls of the Android API.
 */
package com.mellarel.libcardreader

import android.nfc.tech.MifareClassic
import java.io.IOException

class AndroidNfcMifareClassicReader(val mifare: MifareClassic, val log: Logging) : ReaderInterfaceMifare {
    @Throws(ReaderError::class, IOException::class)
    override fun mifareMutualAuth(key: ByteArray, blockNumber: Int, keyType: Int) {
        // The sector is the block number divided by Mifare.MIFARE_BLOCKS_PER_SECTOR. keyType 0
        // selects key A and any other value selects key B. A false return from Android becomes
        // MIFARE_PROTOCOL_ERROR.
        if(keyType==0) {
            if(!mifare.authenticateSectorWithKeyA(blockNumber / Mifare.MIFARE_BLOCKS_PER_SECTOR, key)) {
                throw ReaderError(ReaderError.Code.MIFARE_PROTOCOL_ERROR)
            }
        } else {
            if(!mifare.authenticateSectorWithKeyB(blockNumber / Mifare.MIFARE_BLOCKS_PER_SECTOR, key)) {
                throw ReaderError(ReaderError.Code.MIFARE_PROTOCOL_ERROR)
            }
        }
    }

    @Throws(IOException::class)
    override fun mifareReadBlock(blockIndex: Int): ByteArray = mifare.readBlock(blockIndex)
}
