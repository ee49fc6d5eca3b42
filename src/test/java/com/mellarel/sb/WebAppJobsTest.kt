/*
 * Drives the web app shell from launch: start builds a Phone pointed at the fido key URL and waits
 * until the WebView loads the web app from the local server on port 8963. Each test then acts
 * through page messages, WebView client callbacks or views. call waits for the script that settles
 * a given promise id and returns all of it, while post only waits half a second for side effects.
 * phone.webAppHost.publish changes what the host offers, so the update, force and retry tests
 * publish before the app checks again.
 */
package com.mellarel.sb

import android.net.Uri
import android.view.View
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import com.mellarel.stubs.AppRunner
import com.mellarel.stubs.PageWebView
import com.mellarel.stubs.Phone
import com.mellarel.stubs.SentryEndpoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.net.URL

/** The jobs of the web app shell, each from the launcher through the page's bridge, against the web app host stand-in. */
@RunWith(AppRunner::class)
@Config(shadows = [PageWebView::class])
class WebAppJobsTest {
    /**
     * Set by start, which every test calls first; stop closes it.
     */
    private lateinit var phone: Phone
    private val keyUrl = "http://localhost:8081/fido/index.html"
    /**
     * The last URL PageWebView recorded, or empty before any load, so startsWith checks fail
     * instead of throwing.
     */
    private val loaded get() = PageWebView.loads.lastOrNull() ?: ""

    /** Launches the app and waits until the WebView shows the installed web app. */
    private fun start(wrongHash: Boolean = false): Phone {
        // With wrongHash the install is expected to fail, so there is no load to wait for.
        phone = Phone(keyUrl, wrongHash)
        // Up to 30 s, since the first load comes only after the web app files are in place.
        if (!wrongHash) assertTrue(phone.idleUntil(30000) { loaded.startsWith("http://localhost:8963/fido/") })
        return phone
    }

    @After
    fun stop() = phone.close()

    private fun scripts() = PageWebView.scripts.toTypedArray().toList()

    /** Posts a page message and gives the script that settles its promise. */
    private fun call(method: String, args: String = "", id: String = method): String {
        // The id tells apart calls to the same method: the search covers all recorded scripts, so
        // reusing an id within one test would match the earlier answer.
        phone.post("""{"method":"$method","promiseId":"$id"$args}""").get()
        var answer: String? = null
        assertTrue(phone.idleUntil { answer = scripts().firstOrNull { it.startsWith("GallagherNative.__resolvePromise(\"$id\"") }; answer != null })
        return answer!!
    }

    private fun post(method: String, args: String = "") {
        // Every post uses promise id 1; its answer is never read, only its effects after 500 ms.
        phone.post("""{"method":"$method","promiseId":"1"$args}""").get()
        phone.idleUntil(500) { false }
    }

    @Test
    fun appServesTheInstalledWebAppFromLocalhost() {
        start()
        // The key URL's host rides along as a query parameter on the local page URL.
        assertEquals("http://localhost:8963/fido/?host=localhost:8081", loaded)
        // Fetching the local URL reads the page from the app's own server; its text names the
        // installed version.
        assertTrue(String(URL(loaded).readBytes()).contains("Mobile Access 1.0.0"))
        val installed = phone.activity.noBackupFilesDir.resolve("www").walk().filter { it.name == "app.js" }.single()
        // Files sit under the version and then the key URL's path, as in 1.0.0/fido/js/app.js.
        assertTrue(installed.path.contains("/1.0.0/fido/js/"))
        assertTrue(phone.idleUntil { scripts().any { it.contains("page-side half of the GallagherNative bridge") } })
    }

    @Test
    fun checkForUpdatesDownloadsTheNewerVersionAndTellsThePage() {
        start().ready()
        // The page reports ready first, so a normal update is left for the page to activate.
        phone.webAppHost.publish("1.0.1")
        post("localCacheCheckForUpdates", ",\"keyUrl\":\"$keyUrl\"")
        // The page hears of the update through onLocalCacheEvent: an updateComplete naming 1.0.1,
        // and a per-file completion whose path is escaped as a JSON string.
        assertTrue(phone.idleUntil { scripts().any { it.contains("\"type\":\"updateComplete\"") && it.contains("1.0.1") } })
        assertTrue(scripts().any { it.contains("onLocalCacheEvent({") && it.contains("\"type\":\"fileDownloadComplete\",\"file\":\"js\\/app.js\"") })
        // The page is ready, so the page decides when to activate it.
        assertTrue(call("localCacheGetActiveVersion", ",\"keyUrl\":\"$keyUrl\"").contains("\"1.0.0\""))
    }

    @Test
    fun aForcedVersionIsActivatedWithoutThePageAndReportedToSentry() {
        // Collects what the app reports to Sentry; it is stopped in finally so a failed assertion
        // does not leave it running.
        val sentry = SentryEndpoint().apply { start(5000, true) }
        try {
            start().ready()
            val loads = PageWebView.loads.size
            // A forced version is activated even though the page is ready, and it reloads without
            // any updateComplete event.
            phone.webAppHost.publish("1.0.1", force = true)
            post("localCacheCheckForUpdates", ",\"keyUrl\":\"$keyUrl\"")
            assertTrue(phone.idleUntil { PageWebView.loads.size > loads && loaded.startsWith("http://localhost:8963/fido/") })
            assertTrue(String(URL(loaded).readBytes()).contains("Mobile Access 1.0.1"))
            assertTrue(scripts().none { it.contains("\"type\":\"updateComplete") })
            assertTrue(phone.idleUntil { "Force Install of Javascript app" in sentry.messages })
        } finally {
            sentry.stop()
        }
    }

    @Test
    fun localCacheActivateVersionServesACachedVersionAndRejectsOthers() {
        start()
        val loads = PageWebView.loads.size
        // Activating the cached 1.0.0 resolves with null and reloads the page.
        assertEquals("GallagherNative.__resolvePromise(\"a\", null)", call("localCacheActivateVersion", ",\"keyUrl\":\"$keyUrl\",\"version\":\"1.0.0\"", "a"))
        assertTrue(phone.idleUntil { PageWebView.loads.size > loads })
        // A version not in the cache is rejected: the promise gets a null value plus an error
        // object whose message starts with Can't activate.
        val rejected = call("localCacheActivateVersion", ",\"keyUrl\":\"$keyUrl\",\"version\":\"9.9\"", "b")
        assertTrue(rejected, rejected.contains("\"b\", null, {") && rejected.contains("\"message\": \"Can't activate"))
    }

    @Test
    fun localCachePurgeRemovesTheInstalledCopy() {
        start()
        assertEquals("GallagherNative.__resolvePromise(\"a\", true)", call("localCachePurge", ",\"keyUrl\":\"$keyUrl\"", "a"))
        assertEquals("GallagherNative.__resolvePromise(\"b\", null)", call("localCacheGetActiveVersion", ",\"keyUrl\":\"$keyUrl\"", "b"))
        assertTrue(phone.activity.noBackupFilesDir.resolve("www").walk().none { it.isFile })
    }

    @Test
    fun localCacheRestartLoadsTheWebAppAgain() {
        start()
        val loads = PageWebView.loads.size
        post("localCacheRestart", ",\"keyUrl\":\"$keyUrl\"")
        // Restart adds a new load of the web app from the local server.
        assertTrue(phone.idleUntil { PageWebView.loads.size > loads && loaded.startsWith("http://localhost:8963/") })
    }

    @Test
    fun aFileWithAWrongHashFailsTheInstallAndRetryOnceTheHostIsGoodLoadsTheWebApp() {
        start(wrongHash = true)
        val error = phone.activity.findViewById<TextView>(R.id.error_text_view)
        assertTrue(phone.idleUntil(30000) { error.text == "Update Failed" })
        assertEquals(View.VISIBLE, phone.activity.findViewById<View>(R.id.retry_button).visibility)
        assertEquals(View.VISIBLE, phone.activity.findViewById<View>(R.id.share_logs_button).visibility)
        assertTrue(phone.activity.noBackupFilesDir.resolve("www").walk().none { it.name == "app.js" || it.name == ".completed" })

        // Publishing 1.0.0 again gives the host a good copy, so the retry tap can install and load
        // it.
        phone.webAppHost.publish("1.0.0")
        phone.activity.findViewById<View>(R.id.retry_button).performClick()
        assertTrue(phone.idleUntil { loaded.startsWith("http://localhost:8963/fido/") })
    }

    @Test
    fun aFailedSubresourceBeforeThePageIsReadyLeavesThePageLoaded() {
        start()
        val loads = PageWebView.loads.size
        // A request that is not for the main frame, as a font would be.
        val subresource = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://fonts.example/font.woff2")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The subresource's network error and HTTP error go straight to the client; the unchanged
        // load count shows that neither made the shell reload.
        val client = shadowOf(phone.webView).webViewClient
        client.onReceivedError(phone.webView, subresource, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        client.onReceivedHttpError(phone.webView, subresource, WebResourceResponse("text/plain", "utf-8", 503, "Unavailable", emptyMap(), null))
        phone.idleUntil(500) { false }
        assertEquals(loads, PageWebView.loads.size)
    }

    @Test
    fun anUncaughtExceptionStillReachesThePlatformHandler() {
        start()
        // An exception thrown on another thread must still reach the platform's handler, which
        // logs it under AndroidRuntime, so any handler the app installs has to pass it on.
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
        assertTrue(ShadowLog.getLogsForTag("AndroidRuntime").any { it.throwable?.message == "boom" })
    }

    @Test
    fun pageLogMessagesReachTheLog() {
        start()
        post("logInfo", ",\"message\":\"page says hi\"")
        post("logError", ",\"message\":\"page failed\"")
        // Page logs use the tag js; the text after the first "] " is the message, kept in posting
        // order.
        assertEquals(listOf("page says hi", "page failed"), ShadowLog.getLogsForTag("js").map { it.msg.substringAfter("] ").trim() })
    }

    @Test
    fun persistentUrlIsStoredAndAnswered() {
        start()
        post("setPersistentUrl", ",\"persistentUrl\":\"http://localhost:8081/customer/index.html\"")
        // The stored URL comes back as a JSON string in the resolve script.
        assertEquals("GallagherNative.__resolvePromise(\"a\", \"http://localhost:8081/customer/index.html\")", call("getPersistentUrl", id = "a"))
    }

    @Test
    fun setUnsafeAreaColorRecoloursTheStatusBar() {
        start()
        // #369 is the short form of #336699, checked below with full alpha; the dark theme sets
        // light status-bar icons to show on it.
        post("setUnsafeAreaColor", ",\"color\":\"#369\",\"theme\":\"dark\"")
        assertEquals(0xFF336699.toInt(), phone.activity.window.statusBarColor)
        val appearance = phone.activity.window.decorView.windowInsetsController!!.systemBarsAppearance
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, appearance and APPEARANCE_LIGHT_STATUS_BARS)
    }

    @Test
    fun getDeviceIdGivesOneStableId() {
        start()
        val first = call("getDeviceId", id = "a").substringAfter(", ")
        // The answer is a quoted 36-character string of lowercase hex digits and dashes, and a
        // second call returns the same one.
        assertTrue(Regex("\"[0-9a-f-]{36}\"\\)").matches(first))
        assertEquals(first, call("getDeviceId", id = "b").substringAfter(", "))
    }

    @Test
    fun getVersionInfoDescribesAppAndPlatform() {
        start()
        val info = call("getVersionInfo")
        // Each field is matched as text, with the spacing the resolve script uses.
        listOf("\"platform\": \"Android\"", "\"appVersion\": \"0.15.012\"", "\"platformVersion\": \"35\"").forEach { assertTrue(info, info.contains(it)) }
    }

    @Test
    fun setNativeScrollEnabledTurnsTheScrollBarsOff() {
        start()
        post("setNativeScrollEnabled", ",\"enabled\":false")
        // Both scroll bars must be off, not just one.
        assertFalse(phone.webView.isVerticalScrollBarEnabled || phone.webView.isHorizontalScrollBarEnabled)
    }

    @Test
    fun goOfflineBlanksThePageAndLoadsTheWebAppAgain() {
        start()
        post("goOffline")
        // about:blank is loaded, and after it the web app again from the local server.
        assertTrue(phone.idleUntil { loaded.startsWith("http://localhost:8963/") && "about:blank" in PageWebView.loads })
    }

    @Test
    fun aMessageWithoutARequiredArgumentFailsOnTheBridge() {
        start()
        // A missing required argument fails on the post's future, whose cause is a FatalError.
        val failure = runCatching { phone.post("""{"method":"logInfo","promiseId":"1"}""").get() }.exceptionOrNull()
        assertTrue(failure?.cause is FatalError)
    }

    @Test
    fun anUnknownMethodAndAMessageWithoutPromiseIdAreIgnored() {
        start()
        val before = scripts().size
        // An unknown method, and a known one sent without a promiseId, add no script at all, not
        // even a rejection.
        phone.post("""{"method":"noSuchMethod","promiseId":"1"}""").get()
        phone.post("""{"method":"getDeviceId"}""").get()
        phone.idleUntil(500) { false }
        assertEquals(before, scripts().size)
    }
}
