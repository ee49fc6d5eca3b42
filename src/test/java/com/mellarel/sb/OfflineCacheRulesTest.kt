/*
 * Tests the offline cache against a network client that answers from the pages map. A URL that is
 * in the map gets status 200 and its text; any other URL gets status 500 and no body.
 * isOfflineCacheable reads the index page and gives the definition URL it names, or null.
 * checkForUpdates fetches the definition and its files and reports the outcome on cache.event,
 * which this test collects into events. update() publishes a one-file version whose sha256 matches
 * the file's content and then runs a check against the given installed version.
 */
package com.mellarel.sb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rx.Observable
import java.net.URI

/** The offline cache's rules for index pages, definitions and forced installs, against pages served from a map. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OfflineCacheRulesTest {
    private val pages = mutableMapOf<String, String>()
    private val context = RuntimeEnvironment.getApplication()
    private val cache = DefaultOfflineCacheService(AndroidFileService(context), object : NetworkClient {
        override fun <TRequest : Encodable, TResponse> request(url: URI, method: HttpMethod, body: TRequest?, decoder: Decoder<TResponse>, flags: Int) =
            backgroundRequest(url, method, body, decoder, flags)

        override fun <TRequest : Encodable, TResponse> backgroundRequest(url: URI, method: HttpMethod, body: TRequest?, decoder: Decoder<TResponse>, flags: Int) =
            dataRequest(url, method, null, null).map { HttpResponse(url, it.statusCode, it.headers, it.body, it.body?.let(decoder::decode)) }

        override fun dataRequest(url: URI, method: HttpMethod, body: ByteArray?, additionalHttpHeaders: Map<String, String>?) =
            Observable.just(HttpResponseBase(url, if (pages.containsKey("$url")) 200 else 500, mapOf(), pages["$url"]?.toByteArray()))

        override fun backgroundDataRequest(url: URI, method: HttpMethod, body: ByteArray?, additionalHttpHeaders: Map<String, String>?) =
            dataRequest(url, method, body, additionalHttpHeaders)
    }, DefaultPreferences(context), {})
    /**
     * Subscribes at construction, so every event from every check in a test is recorded in order.
     */
    private val events = mutableListOf<OfflineCacheEvent>().also { list -> cache.event.subscribe { list += it } }
    private val keyUrl = URI("https://h/fido/index.html")

    private fun definitionUrlOf(index: String): URI? {
        pages["$keyUrl"] = index
        return cache.isOfflineCacheable(keyUrl).toBlocking().single()
    }

    /** Publishes a version with one file at https://h/fido/ and checks for it against the installed version. */
    private fun update(version: String, current: String?, extra: String = "", name: String = "a.js") {
        pages["$keyUrl"] = "<html data-offline-application=\"application.json\">"
        pages["https://h/fido/$name"] = "code $version"
        val sha256 = Base64.encode(Hash.sha256("code $version".toByteArray()))
        // extra is inserted after the files array, inside the definition object.
        pages["https://h/fido/application.json"] = """{"version":"$version","files":[{"name":"$name","sha256":"$sha256"}]$extra}"""
        cache.checkForUpdates(keyUrl, current)
    }

    @Test
    fun theIndexPageNamesItsDefinitionOnTheHtmlLine() {
        assertEquals(URI("https://h/fido/app/application.json"), definitionUrlOf("<!DOCTYPE html>\n<html lang=\"en\" data-offline-application=\"app/application.json?v=1\">"))
        assertEquals(URI("https://cdn/x/application.json"), definitionUrlOf("<html data-offline-application=\"https://cdn/x/application.json\">"))
        // The attribute sits on the line after the one that opens the html tag, so it is not found
        // and the result is null.
        assertNull(definitionUrlOf("<html lang=\"en\"\n  data-offline-application=\"application.json\">"))
        pages.clear()
        // With no pages, the index request gets status 500, and that has to surface as
        // InvalidServerResponse rather than a null URL.
        assertTrue(cache.isOfflineCacheable(keyUrl).materialize().toBlocking().single().throwable is OfflineCacheException.InvalidServerResponse)
    }

    @Test
    fun aDefinitionWithAPathOutsideTheCacheFailsTheUpdateCheckAndWritesNothing() {
        update("1", null, name = "../evil.js")
        assertTrue(events.last() is OfflineCacheEvent.UpdateCheckFailed)
        assertFalse(context.noBackupFilesDir.resolve("www").walk().any { it.isFile })
    }

    @Test
    fun anUpdateIsForcedOnlyWhenItsForceTimestampIsAfterTheInstalledIssuedTimestamp() {
        update("1", null, ",\"issuedTimestamp\":\"2024-01-01T00:00:00.000Z\"")
        assertTrue(events.last() is OfflineCacheEvent.UpdateComplete)
        // The force timestamp is the same instant as the installed version's issued timestamp, so
        // the update completes without forcing.
        update("2", "1", ",\"forceInstallTimestamp\":\"2024-01-01T00:00:00.000Z\"")
        assertTrue(events.last() is OfflineCacheEvent.UpdateComplete)
        // The force timestamp is one millisecond later than the installed issued timestamp, so the
        // update is forced. The installed version is still given as 1, so the comparison is
        // against version 1's issued timestamp.
        update("3", "1", ",\"forceInstallTimestamp\":\"2024-01-01T00:00:00.001Z\"")
        assertTrue(events.last() is OfflineCacheEvent.UpdateCompleteForceInstall)
        // Version 3's document root holds its own file content, so the forced install wrote the
        // new files.
        assertEquals("code 3", String(cache.getDocumentRootForCachedSite(keyUrl, "3")!!.resolve("a.js").readData()))
    }
}
