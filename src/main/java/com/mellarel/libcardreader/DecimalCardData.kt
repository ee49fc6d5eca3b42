package com.mellarel.libcardreader

/**
 * Holds decimal card data.
 *
 * @param number         Card number.
 * @param facilityCode   Identifies the facility.
 * @param regionCode     Identifies the region.
 * @param issueNumber    The card issue number.
 */
data class DecimalCardData(
    val number: Long,
    val facilityCode: Int,
    val regionCode: Int,
    val issueNumber: Int
)
