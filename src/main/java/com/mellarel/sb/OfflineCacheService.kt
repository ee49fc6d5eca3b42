package com.mellarel.sb

import java.net.URI

import rx.Observable

/**
 * An [OfflineCacheService] handles the installation of HTML resources into
 * a WebView's application cache.
 */
interface OfflineCacheService {
    // Emits a URI if the given URL can be cached offline, or null if it can't.
    fun isOfflineCacheable(keyUrl: URI): Observable<URI?>
    // Purge all cache data on disk.
    fun purgeAll()

    /**
     * Unlike purgeAll, takes the keyUrl that events and cached versions are keyed by.
     */
    fun purge(keyUrl: URI)
    // Given a URI that we want to load into a WebView, we check to see if a new
    // version of the HTML resources is available.
    fun checkForUpdates(keyUrl: URI, currentVersion: String?)
    // Returns a document root (a local directory containing all of the HTML
    // files for the specified version) for a cached web site, or null if there
    // is none.
    fun getDocumentRootForCachedSite(keyUrl: URI, version: String): File?
    // Fired as the check for updates and cache installation progress.
    val event: Observable<OfflineCacheEvent>
}
