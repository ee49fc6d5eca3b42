/*
 * Tag bytes of the CHUID fields that the PIV walkers look for.
 */
package com.mellarel.libcardreader

internal object PivDataTags {
    const val CHUID_TAG_FASCN = 0x30;
    const val CHUID_TAG_GUID = 0x34;
    const val CHUID_TAG_RFU_EXPIRATION = 0x35;
}
