package com.mellarel.libcardreader

/**
 * The region and facility codes of DecimalCardData combined into a single value.
 */
val DecimalCardData.regionAndFacilityCode: Int
    get() = (regionCode shl 16) or facilityCode
