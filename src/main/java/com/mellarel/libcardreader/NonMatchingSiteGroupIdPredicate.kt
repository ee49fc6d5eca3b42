/*
 * Rejects every site group ID: invoke always returns false.
 */
package com.mellarel.libcardreader

internal object NonMatchingSiteGroupIdPredicate: (Int) -> Boolean {
    override fun invoke(siteGroupId: Int) = false
}
