package com.mellarel.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/**
 * Stands in for the WebView's page, which Robolectric's WebView does not load and whose JavaScript it does not run:
 * a loaded URL is fetched (http) and reported with the page-load and error callbacks the app's WebViewClient gets; every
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

    @field:RealObject
    private lateinit var page: WebView

    private val handler = Handler(Looper.getMainLooper())

    @Implementation
    fun getHandler(): Handler = handler

    @Implementation
    override fun loadUrl(url: String) {
        loads += url
        super.loadUrl(url)
        if (!url.startsWith("http")) {
            out?.invoke("[webview] $url")
            performSuccessfulPageLoadClientCallbacks()
            return
        }
        val status = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            val status = connection.responseCode
            val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) } ?: ""
            out?.invoke("[webview] GET $url -> $status, ${body.length} bytes " + (Regex("<title>(.*)</title>").find(body)?.groupValues?.get(1) ?: ""))
            status
        } catch (e: Exception) {
            out?.invoke("[webview] GET $url -> failed: $e")
            null
        }
        // As a WebView reports them: a failed connection is a navigation error, an HTTP error status an HTTP error;
        // either way the (error) page then finishes.
        val view = page
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = webViewClient ?: return
        client.onPageStarted(view, url, null)
        if (status == null) {
            client.onReceivedError(view, request, object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
            })
        } else if (status >= 400) {
            client.onReceivedHttpError(view, request, WebResourceResponse("text/html", "utf-8", status, "Error", emptyMap(), null))
        }
        client.onPageFinished(view, url)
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

}
