package com.mellarel.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/**
 * Stands in for the WebView's page, which Robolectric's WebView does not load and whose JavaScript it does not run:
 * a loaded URL is fetched (http) and reported with the page-load callbacks the app's WebViewClient gets; every
 * script the app evaluates is recorded and, for the start, printed (the long injected bridge script by its first
 * line). A script's result is given back only when the run answers it (Phone.answer). Its handler is the UI thread's, as
 * a WebView's is.
 */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    companion object {
        /** The scripts evaluated into the page and the URLs loaded, oldest first. */
        val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val loads: MutableList<String> = Collections.synchronizedList(mutableListOf())

        /** The result callbacks of evaluated scripts that the run has not answered, the latest for each script, oldest first. */
        val unanswered: MutableMap<String, ValueCallback<String>> = Collections.synchronizedMap(LinkedHashMap())

        /** Where the page reports what happens (the start prints it); none by default. */
        @Volatile
        var out: ((String) -> Unit)? = null
    }

    private val handler = Handler(Looper.getMainLooper())

    @Implementation
    fun getHandler(): Handler = handler

    @Implementation
    override fun loadUrl(url: String) {
        loads += url
        out?.invoke("[webview] " + if (url.startsWith("http")) "GET $url -> ${fetch(url)}" else url)
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        if (callback != null) {
            unanswered.remove(script)
            unanswered[script] = callback
        }
        out?.invoke("[js] " + if (script.length > 2000) script.lineSequence().first() + " … (${script.length} chars)" else script.trim())
    }

    private fun fetch(url: String): String =
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            val status = connection.responseCode
            val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) } ?: ""
            "$status, ${body.length} bytes " + (Regex("<title>(.*)</title>").find(body)?.groupValues?.get(1) ?: "")
        } catch (e: Exception) {
            "failed: $e"
        }
}
