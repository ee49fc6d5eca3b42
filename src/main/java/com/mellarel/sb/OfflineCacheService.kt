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

/**
 * Joins with '/'. For example, path "/app" plus "x" gives "/app/x", and "" gives "/x". A path
 * already ending in '/' yields "//".
 */
fun URI.appendingPathComponent(component: String): URI =
    URI(scheme, userInfo, host, port, path?.let { "$it/$component" } ?: component, query, fragment)

/**
 * Removes everything from the last '/' of the path onwards.
 */
fun URI.deletingLastPathComponent(): URI {
    var newPath = path
    if (newPath != null) {
        // For example, "/a/b/c" becomes "/a/b" and "/a" becomes "". A path without '/' is kept.
        val index = newPath.lastIndexOf('/')
        if (index != -1) {
            newPath = newPath.substring(0, index)
        }
    }
    return URI(scheme, userInfo, host, port, newPath, query, fragment)
}

/**
 * Hash the URI using SHA-1 and return the digest as a URL-safe base64-encoded string.
 */
fun URI.sha1Hash(): String =
        Base64.encodeUrlSafe(Hash.sha1(toString().toByteArray(Charsets.UTF_8)))

/**
 * Configures the [OfflineCacheService] with a primary URL.
 *
 * @return An observable sequence of [WebViewCommand] elements which contain the
 *         URL to load into the WebView, and (possibly) a command to check for updates.
 */
fun OfflineCacheService.configure(url: URI,
                                  preferences: Preferences,
                                  http: HttpServerService): Observable<WebViewCommand> {
    // URL of the local HTTP server, with an optional query string
    fun localhostUrl(http: HttpServerService, query: String? = null): URI =
        if (query != null) URI("http://localhost:${http.port}?$query")
        else URI("http://localhost:${http.port}")

    // The body runs again for every subscriber, so each subscription repeats the preference lookup
    // and the server restart.
    return Observable.unsafeCreate { subscriber ->
        val log = DefaultOfflineCacheService.LOG
        // If there's an application cache already installed, load it
        // straight away. Otherwise check whether the URL is cacheable.
        try {
            // An installed version with an existing document root is served at once. Only
            // otherwise is cacheability checked over the network.
            val activeVersion = preferences.offlineCacheActiveVersions[url]
            if (activeVersion != null) {
                val documentRoot = getDocumentRootForCachedSite(url, version = activeVersion)
                if (documentRoot != null) {
                    // The local server must serve this root before any localhost URL is emitted.
                    http.restart(documentRoot)

                    val applicationJson = documentRoot.resolve(DefaultOfflineCacheService.appDefinitionFileName)
                    val applicationDefinition = ApplicationDefinition.decode(applicationJson.readData())

                    val queryParam = appendHostAsQueryParam(preferences.webAppUrl)
                    if (applicationDefinition.localBasePath != null) {
                        // Open the application definition & construct a local url to the site base path
                        subscriber.onNext(WebViewCommand.Load(localhostUrl(http, queryParam).appendingPathComponent("${applicationDefinition.localBasePath}/"), isLocal = true))
                    } else subscriber.onNext(WebViewCommand.Load(localhostUrl(http, queryParam), isLocal = true))

                    subscriber.onCompleted()
                    return@unsafeCreate
                }
            }
        } catch (e: Exception) {
            // Any failure here, including reading or decoding application.json, ends the stream
            // with an error instead of falling through to the cacheability check.
            log.error("http can't restart", e)
            subscriber.onError(e)
            return@unsafeCreate
        }

        val isOfflineCacheableSubscription =
                isOfflineCacheable(url).subscribe({ uri ->
                    if (uri != null) {
                        // No Load is emitted here. The subscriber is expected to run
                        // checkForUpdates itself.
                        subscriber.onNext(WebViewCommand.CheckForUpdatesRequired())
                        subscriber.onCompleted()
                    }
                    else {
                        log.debug("$url loaded and is not cacheable")
                        val queryParam = appendHostAsQueryParam(preferences.webAppUrl)
                        subscriber.onNext(WebViewCommand.Load(appendQueryStringToUrl(url, queryParam), isLocal = false))
                        subscriber.onCompleted()
                    }
                }, { error ->
                    log.error("Error checking if $url is cacheable", error)
                    subscriber.onError(error)
                })
        // Unsubscribing from the returned observable also cancels the pending cacheability check.
        subscriber.add(isOfflineCacheableSubscription)
    }
}
