/*
 * Immutable value pairing an Int site identifier with a Boolean flag.
 */
package com.mellarel.libcardreader

data class SmbCardData(
    val siteIdentifier: Int,
    val encodeSiteGroupAlreadyExists: Boolean
)
