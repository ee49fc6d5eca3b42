/*
 * Accepts a site group ID only if the given list contains it.
 */
package com.mellarel.libcardreader

internal class MatchingSiteGroupIdPredicate(private val siteGroupIdentifiers: List<Int>): (Int) -> Boolean {
    override fun invoke(siteGroupId: Int) = siteGroupId in siteGroupIdentifiers
}
