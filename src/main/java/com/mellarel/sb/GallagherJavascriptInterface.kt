/*
 * Connects a web app running in a WebView to native services: the mobile access SDK, an NFC card
 * reader, push notification tokens and a local offline cache served by an on-device HTTP server.
 * The page calls in through JavaScript-exposed methods, mostly __postMessage, which dispatches on
 * a method name and answers by evaluating __resolvePromise with the caller's promiseId. Native
 * results and SDK callbacks go back out as evaluated script, but most events wait until both the
 * scripts-loaded and ready flags are set, and webAppReadyAndLoaded then replays what was buffered.
 * One lock object guards those flags and buffers.
 */
package com.mellarel.sb

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.nfc.NfcAdapter
import android.nfc.TagLostException
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.mellarel.libcardreader.CardData
import com.mellarel.libcardreader.CardDataExtended
import com.mellarel.libcardreader.Desfire
import com.mellarel.libcardreader.ReaderDesfireKeySet
import com.mellarel.libcardreader.ReaderError
import com.mellarel.libcardreader.ReaderKeyProvider
import com.mellarel.libcardreader.ReaderMifareKeySet
import com.mellarel.libcardreader.SmbCardData
import com.mellarel.libcardreader.SmbKeyRequest
import com.mellarel.security.mobileaccess.AccessListener
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.BluetoothConnectionSensitivity
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.DeleteOption
import com.mellarel.security.mobileaccess.ExtraData
import com.mellarel.security.mobileaccess.MobileAccessProvider
import com.mellarel.security.mobileaccess.MobileAccessState
import com.mellarel.security.mobileaccess.MobileCredential
import com.mellarel.security.mobileaccess.MobileCredentialAuthType
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAction
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.ReaderUpdateType
import com.mellarel.security.mobileaccess.RegistrationError
import com.mellarel.security.mobileaccess.SdkStateListener
import com.mellarel.security.mobileaccess.SecondFactorAuthenticationType
import com.mellarel.security.mobileaccess.SecondFactorAuthenticationTypeSelector
import com.mellarel.security.mobileaccess.SendNotificationTokenResult
import com.mellarel.security.mobileaccess.SmsCodeVerifier
import com.mellarel.security.mobileaccess.SmsRegistrationListener
import com.mellarel.security.mobileaccess.SmsVerificationError
import com.mellarel.security.mobileaccess.SmsVerificationResultListener
import com.google.firebase.messaging.FirebaseMessaging

import io.sentry.Sentry

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.security.SecureRandom
import java.util.UUID

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscriber
import rx.Subscription

/**
 * Acts as the SDK's state, automatic access and reader update listener and as the card reader's
 * key provider. The init block registers it with the SDK before any web view is attached, so SDK
 * callbacks can arrive early; while the web app is not ready they only record state or return
 * without doing anything.
 */
class GallagherJavascriptInterface(
    preferences: Preferences,
    httpService: HttpServerService,
    fileService: FileService,
    cacheService: OfflineCacheService
) : SdkStateListener, AutomaticAccessListener,
    ReaderUpdateListener, ReaderKeyProvider {

    private val mPreferences: Preferences = preferences
    private val mHttpService: HttpServerService = httpService
    private val mFile: FileService = fileService
    private val mCache: OfflineCacheService = cacheService

    /**
     * Main-thread handler used to move SDK calls, cache work and web view calls off the thread
     * that JavaScript bridge methods arrive on.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())

    /**
     * Last scanning flag reported by onStateChanged; it is recorded even while the web app is not
     * ready, so isScanning and the replay in webAppReadyAndLoaded can report it.
     */
    private var mIsScanning: Boolean = false
    /**
     * Last SDK state collection from onStateChanged, replayed to the page as a snapshot once it
     * becomes ready and loaded.
     */
    private var mSdkStates: Collection<MobileAccessState> = mutableListOf()
    /**
     * Set by webAppReady; decides whether webAppReadyAndLoaded takes the buffered token, push and
     * URL items or leaves them in place for a later ready call.
     */
    private var mProcessBufferedItems: Boolean = false
    /**
     * Each of these single-slot buffers holds only the latest item, so a second push notification
     * that arrives before readiness overwrites the first.
     */
    private var mBufferedNotificationTokenUploadedCredentials: List<MobileCredential>? = null
    private var mBufferedNotification: PushNotification? = null
    private var mBufferedUrlOpen: String? = null
    /**
     * Unlike the single-slot buffers, offline cache events accumulate here while no web view is
     * attached and are all drained by webAppReadyAndLoaded.
     */
    private var mBufferedOfflineCacheEvents: MutableList<OfflineCacheEvent> = mutableListOf()

    private var mWebView: WebView? = null
    /**
     * Page events are only delivered when this flag and mWebAppIsReady are both true; the page
     * sets each one through its own bridge call, in either order.
     */
    private var mWebAppScriptsLoaded: Boolean = false
    private var mWebAppIsReady: Boolean = false

    /**
     * Receives readiness changes, offline mode requests, theme updates, recovery and debug
     * requests; every use is null-safe, so with no listener these calls do nothing.
     */
    var listener: GallagherJavascriptInterfaceListener? = null

    private val mMobileAccess = MobileAccessProvider.getInstance()

    /**
     * Cached push token, filled by getFirebaseToken at construction or by onNotificationToken; the
     * token getters and the upload after registration read it.
     */
    private var mFirebaseToken: String? = null

    /**
     * Attaching a view installs the WebViewClient and WebChromeClient and starts any URL that
     * loadUrl buffered while no view was attached; passing null marks the web app as not ready.
     */
    fun setWebView(webView: WebView?) {
        mWebView = webView
        if (mWebView != null) {
            webView!!.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)

                    LOG.debug("onPageStarted [{}]", url)

                    // Page started loading hence the web app will no longer be ready
                    synchronized(lock) {
                        // Both flags are cleared under the lock because bridge methods read them
                        // from other threads; a new page must report both scripts-loaded and ready
                        // again before events flow.
                        mWebAppIsReady = false
                        mWebAppScriptsLoaded = false

                        // Scrollbars are turned back on for every new page, so a page that hid
                        // them through setNativeScrollEnabled has to do so again after each load.
                        setNativeScrollEnabled(true)
                    }
                }

                // Use of shouldInterceptRequest to filter out favicon.ico
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // Requests whose last path segment is favicon.ico get an empty image/png
                    // response and never reach the network or the local server; every other
                    // request takes the default handling.
                    var resourceResponse: WebResourceResponse? = null

                    when (request?.url?.lastPathSegment) {
                        "favicon.ico" -> {
                            resourceResponse = WebResourceResponse(
                                "image/png",
                                null,
                                ByteArrayInputStream(byteArrayOf())
                            )
                        }
                        else -> {
                            resourceResponse = super.shouldInterceptRequest(view, request)
                        }
                    }

                    return resourceResponse
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                    // A tel URI opens the dialer with that number, URLs found in the allowed
                    // outside links open in an external activity, and returning true stops the
                    // WebView from loading them itself.
                    val uri = Uri.parse(url)

                    when (uri.scheme) {

                        "tel" -> {
                            val intent = Intent(Intent.ACTION_DIAL)
                            intent.data = uri
                            mWebView?.context?.startActivity(intent)
                            return true
                        }

                        else ->
                            if (PreferenceDefaults.ALLOWED_OUTSIDE_LINKS.contains(uri.toString())) {
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                mWebView?.context?.startActivity(intent)
                                return true
                            }
                    }

                    // Returning false lets the WebView load the URL itself.
                    return false
                }

                @Deprecated("Deprecated in Java")
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)

                    // For android version >= Marshmallow, we instead use the override which calls for WebResourceRequest && WebResourceError
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and above the WebResourceRequest overload below also receives
                        // the error, so this older overload returns here.
                        return
                    }

                    LOG.warn("Got a webview navigation error (code:$errorCode, $description)")

                    // If we have a navigation error but the web app was previously ready,
                    // we will just try to keep going
                    if (mWebAppIsReady) {
                        // Once the web app has reported ready, a navigation error leaves the page
                        // as it is.
                        return
                    }

                    val load = mLastLoadCommand

                    // For errors on a local site we ignore and just reload the url
                    if (load != null && load.isLocal) {
                        LOG.debug("Ignored as we are on a local cached site; reloading")
                        // A local load is reloaded from the remembered load command instead of
                        // switching to offline mode; a remote or missing load command leads to
                        // goOffline.
                        retryLastCommand()
                    } else {
                        goOffline()
                        return
                    }
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    webResourceError: WebResourceError
                ) {
                    // Same decision as the older overload: only a main-frame failure before
                    // readiness causes a reload or offline mode.
                    super.onReceivedError(view, request, webResourceError)

                    LOG.debug(
                        "Got a webview navigation error (code:{}, {})",
                        webResourceError.errorCode,
                        webResourceError.description
                    )

                    // Unlike the older overload, this one is called for failed subresources as
                    // well; only a failed main frame before readiness leads to a reload or offline
                    // mode.
                    if (mWebAppIsReady || !request.isForMainFrame) {
                        return
                    }

                    val load = mLastLoadCommand

                    if (load != null && load.isLocal) {
                        LOG.debug("Ignored as we are on a local cached site; reloading")
                        retryLastCommand()
                    } else {
                        goOffline()
                        return
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)

                    // A 404 is logged at info level and any other status at warn; logging happens
                    // for every response, including subresources and pages already running.
                    if (errorResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        LOG.info("onReceivedHttpError(errorResponse = { statusCode: ${errorResponse.statusCode}, reasonPhrase: ${errorResponse.reasonPhrase}, url: ${request.url} })")
                    } else {
                        LOG.warn("onReceivedHttpError(errorResponse = { statusCode: ${errorResponse.statusCode}, reasonPhrase: ${errorResponse.reasonPhrase}, url: ${request.url} })")
                    }

                    // Do nothing if we were already loaded, or for a subresource
                    if (mWebAppIsReady || !request.isForMainFrame) {
                        return
                    }

                    // Only 5xx statuses act here. For example, a 404 or 403 on the main frame
                    // before readiness is logged and nothing else happens.
                    when (errorResponse.statusCode) {
                        in 500..599 -> {
                            val load = mLastLoadCommand

                            // If this past configure was local, we assume that the 5xx is spurious
                            if (load != null && load.isLocal) {
                                LOG.warn("spurious 5xx error from localhost; reloading")
                                retryLastCommand()
                            } else {
                                // It's a remote server (or we never got configured)
                                goOffline()
                            }
                        }
                    }
                }

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    sslError: SslError
                ) {
                    super.onReceivedSslError(view, handler, sslError)

                    LOG.warn("onReceivedSslError(sslError = $sslError)")

                    // Never continue past a certificate error. If the web app
                    // is not loaded yet we fall back to the offline mode.
                    handler.cancel()
                    // After readiness the cancelled request just fails and the running page stays;
                    // before readiness the blank page and offline mode take over.
                    if (!mWebAppIsReady) {
                        goOffline()
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    LOG.debug("onPageFinished [{}]", url)
                    // Delegates to the class-level onPageFinished, which injects the native script
                    // into each finished page.
                    this@GallagherJavascriptInterface.onPageFinished()
                    super.onPageFinished(view, url)
                }
            }

            // A default chrome client, installed so the WebView has one.
            webView.webChromeClient = object : WebChromeClient() {}

            // Remember that the web view is being used
            // If there's an url to load, kick that off
            val u = mBufferedLoadUrl

            // The buffered URL is cleared before the post, so it loads once, and the post makes
            // the load run after setWebView has returned.
            if (u != null) {
                mBufferedLoadUrl = null
                mMainHandler.post {
                    loadUrl(u)
                }
            }
        } else {
            // we unloaded the web view, so the web app is now definitely not ready
            webAppNotReady()
        }
    }

    /** Called when the web view finished loading a page; injects GallagherNative.js
     */
    fun onPageFinished() {

        // With no view attached there is nowhere to inject the script.
        if (mWebView == null) {
            return
        }

        if (mNativeJs == null) {

            // The script asset is read and decoded as UTF-8 on the first call only, and the cached
            // text is reused on later page loads.
            mNativeJs = mFile.resourceAssets.resolve("GallagherNative.js").readData().toString(
                Charsets.UTF_8
            )
        }

        // Injected on every finished page, including the blank page that goOffline loads.
        evaluateJavaScript(mWebView!!, mNativeJs!!)
    }

    /**
     * The literal is inserted as a raw JavaScript expression, so callers pass things such as
     * "null", "true" or JSON text; with no web view the answer is dropped and the promise stays
     * pending.
     */
    private fun resolvePromiseWithLiteral(id: String, literal: String) {
        val webView = mWebView ?: return

        evaluateJavaScript(
            webView,
            "GallagherNative.__resolvePromise(\"$id\", $literal)"
        )
    }

    private fun resolvePromiseWithString(id: String, string: String) {
        // Wraps the value in double quotes; for example abc is sent as the JavaScript string
        // "abc".
        resolvePromiseWithLiteral(id, "\"$string\"")
    }

    private fun resolvePromise(id: String, data: JSONObject) {

        // Serialises the object and passes it as a JavaScript literal.
        resolvePromiseWithLiteral(id, data.toString(0))
    }

    private fun resolvePromise(id: String, data: JSONArray) {

        resolvePromiseWithLiteral(id, data.toString(0))
    }

    /**
     * Passes null as the result and the error as the third argument. A null error also arrives as
     * null, because the Kotlin template prints a null value as the text null.
     */
    private fun rejectPromise(id: String, error: JSONObject?) {
        if (mWebView == null) {
            return
        }

        evaluateJavaScript(
            mWebView!!,
            "GallagherNative.__resolvePromise(\"$id\", null, ${error?.toString(0)})"
        )
    }

    // region web app readiness

    @JavascriptInterface
    fun webAppReady() {
        // The no-argument form takes the buffered token, push and URL items.
        webAppReady(true)
    }

    @JavascriptInterface
    fun webAppReady(processBufferedItems: Boolean) {
        // Bridge calls arrive off the main thread, so the flag update and any delivery are posted
        // to the web view's handler.
        val webView = mWebView ?: return

        webView.handler.post {
            val url = webView.url
            LOG.debug("webAppReady from [$url]")

            // Record whether buffered items are to be processed once
            // the web app is both ready and loaded

            val wasReady: Boolean
            val nowReady: Boolean

            synchronized(lock) {
                mProcessBufferedItems = processBufferedItems
                // Example: scripts-loaded is false, so ready=true gives wasReady false and
                // nowReady false; a later webAppScriptsLoaded then gives nowReady true and
                // delivery starts there. A repeated ready call finds wasReady already true and
                // does nothing.
                wasReady = mWebAppScriptsLoaded && mWebAppIsReady
                mWebAppIsReady = true
                nowReady = mWebAppScriptsLoaded && mWebAppIsReady
            }

            // Fires only on the transition into ready-and-loaded, not on every call.
            if (nowReady && !wasReady) {
                webAppReadyAndLoaded()
            }
        }
    }

    @JavascriptInterface
    fun webAppScriptsLoaded() {
        val webView = mWebView ?: return

        webView.handler.post {

            LOG.debug("webAppScriptsLoaded from [{}]", webView.url)
            val wasReady: Boolean
            val nowReady: Boolean

            synchronized(lock) {
                wasReady = mWebAppScriptsLoaded && mWebAppIsReady
                // The mirror of webAppReady: whichever flag is set second triggers
                // webAppReadyAndLoaded.
                mWebAppScriptsLoaded = true
                nowReady = mWebAppScriptsLoaded && mWebAppIsReady
            }

            if (nowReady && !wasReady) {
                webAppReadyAndLoaded()
            }
        }
    }

    /**
     * Declared above the init block on purpose; Kotlin runs property initialisers and init in
     * source order, so moving it below init would leave it null when the cache subscription and
     * SDK callbacks first use it.
     */
    private val lock = Any()

    /**
     * Runs once per readiness transition: it snapshots the buffers and state under the lock, then
     * calls into the page outside the lock. The order is the native-ready event, a probe for the
     * foreground hook, the buffered token, push and URL items, notification settings, scanning
     * state and then offline cache events.
     */
    private fun webAppReadyAndLoaded() {
        if (mWebView == null) {
            return
        }

        // The listener learns of readiness before any buffered item is delivered.
        listener?.webAppReady(true)

        LOG.debug("webAppReadyAndLoaded from [{}]", mWebView?.url)

        var mobileCredentials: List<MobileCredential>? = null
        var pushNotification: PushNotification? = null
        var urlOpen: String? = null
        var bufferedOfflineCacheEvents: List<OfflineCacheEvent> = mutableListOf()
        var isScanning: Boolean
        var mobileAccessStates: List<MobileAccessState>

        synchronized(lock) {

            // Take the buffered items only when asked to process them
            if (mProcessBufferedItems) {

                // Process any pending notification tokens
                mobileCredentials = mBufferedNotificationTokenUploadedCredentials

                // Process any pending push notifications
                pushNotification = mBufferedNotification

                // Process any pending urlopen notifications
                urlOpen = mBufferedUrlOpen

                // Mark buffer items as processed
                mBufferedNotificationTokenUploadedCredentials = null
                mBufferedNotification = null
                mBufferedUrlOpen = null
            }

            // Process any offline events
            bufferedOfflineCacheEvents = mBufferedOfflineCacheEvents

            // Offline events are drained whether or not buffered items are to be processed;
            // swapping in a new list means events that arrive during delivery go into the fresh
            // buffer.
            mBufferedOfflineCacheEvents = mutableListOf()

            // Snapshot the scanning state to pass on to the web view
            isScanning = mIsScanning
            // A copy, so SDK updates after this point cannot change the snapshot being replayed.
            mobileAccessStates = mSdkStates.toMutableList()
        }

        // Inform that the SDK is ready
        mWebView!!.evaluateJavascript(
            """
if(GallagherNative.__check("__raiseOnNativeReady", "function")) {
    GallagherNative.__raiseOnNativeReady();
}
"""
        ) { }

        // evaluateJavaScript returns JSON-encoded results, so a hooked function yields
        // "\"function\"" and a missing one "\"undefined\"" including the quotes; an empty result
        // also counts as not hooked.
        evaluateJavaScript(
            mWebView!!,
            "typeof GallagherNative.onAppEnteredForeground"
        ) { result ->
            mOnAppEnteredForegroundHooked =
                result.isNotEmpty() && result != "\"undefined\""
        }

        // Notify
        if (mobileCredentials != null) {
            // Delivered only if mProcessBufferedItems allowed the buffer to be taken.
            notifyJavascriptAboutNotificationTokenUploaded(mobileCredentials!!)
        }

        if (pushNotification != null) {
            notifyJavascriptAboutNotification(pushNotification!!)
        }

        if (urlOpen != null) {
            notifyJavascriptAboutUrlOpen(urlOpen!!)
        }

        // Sends current notification permissions; the page side skips the handler if the values
        // match what it last saw.
        refreshNotificationsEnabled()

        // Replays the snapshot through the listener method itself; both flags are now set, so it
        // passes straight through to the page.
        onStateChanged(isScanning, mobileAccessStates)

        // The web app is now ready, so each event goes to the page, except a force install, which
        // still activates natively.
        bufferedOfflineCacheEvents.forEach { evt ->
            sendOfflineCacheEvent(evt)
        }
    }

    /**
     * Clears only the ready flag; scripts-loaded stays set, so a later webAppReady alone restores
     * delivery.
     */
    @JavascriptInterface
    fun webAppNotReady() {
        LOG.debug("webAppNotReady")
        synchronized(lock) {
            mWebAppIsReady = false
        }
        listener?.webAppReady(false)
    }

    /**
     * Called from init. On success the token is only cached; uploading happens later through
     * onNotificationToken, uploadNotificationToken or a completed registration. On failure the
     * page is told, on the main thread, through the shared locator's interface.
     */
    private fun getFirebaseToken() {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                LOG.info("Received firebase token")
                mFirebaseToken = token
            }
            .addOnFailureListener { exception ->
                val h = Handler(Looper.getMainLooper())
                val sl = ServiceLocator.sharedLocator
                LOG.error(
                    "Failed to register for push notifications. " + exception.localizedMessage,
                    exception
                )
                h.post { sl.jsInterface.onNotificationTokenFailed() }
            }
    }

    /**
     * platformVersion is the SDK integer as a string, for example "33", while brand, device and
     * model come from the Build fields.
     */
    private fun getVersionInfo(promiseId: String) {

        val version = JSONObject()
        version.put("platform", "Android")
        version.put("appVersion", BuildConfig.VERSION_NAME)
        version.put("mobileConnectSdkVersion", "16.01.071")
        version.put("platformVersion", Build.VERSION.SDK_INT.toString())
        version.put("brand", Build.MANUFACTURER)
        version.put("device", Build.DEVICE)
        version.put("deviceModel", Build.MODEL)

        resolvePromise(promiseId, version)
    }

    /**
     * Changes only whether scrollbars are drawn, not whether the page can scroll.
     */
    private fun setNativeScrollEnabled(enabled: Boolean) {
        if (mWebView == null) return

        mWebView!!.isHorizontalScrollBarEnabled = enabled
        mWebView!!.isVerticalScrollBarEnabled = enabled
    }

    // endregion

    // region background/foreground
    private var mOnAppEnteredForegroundHooked = false

    /**
     * When the page had hooked the foreground event, the hook is checked again: if present it is
     * called, and if missing the local cache is restarted, which reloads the web app.
     */
    fun appEnteredForeground() {

        if (mWebView == null) {
            return
        }

        if (mOnAppEnteredForegroundHooked) {
            // Ensure that we still have the onAppEnteredForeground function hooked
            evaluateJavaScript(
                mWebView!!,
                "typeof GallagherNative.onAppEnteredForeground"
            ) { result ->
                if (result.isNotEmpty() && result != "\"undefined\"") {
                    val view = mWebView
                    if (view != null) {
                        evaluateJavaScript(
                            view,
                            """
    if(GallagherNative.__check("onAppEnteredForeground", "function")) {
        GallagherNative.onAppEnteredForeground();
    }
    """
                        )
                    }
                } else {
                    // If the foreground hook is lost we restart the local cache
                    LOG.info("Javascript has likely no longer hooked the onAppEnteredForeground function. Restarting the local cache")
                    localCacheRestart()
                }
            }

            // Cleared at once because the probe answers asynchronously; it stays false until the
            // next readiness probe, so a second foreground before then does nothing.
            mOnAppEnteredForegroundHooked = false
        }
    }

    /**
     * Does nothing unless the foreground hook was seen, so a page without it stays marked ready
     * while in the background.
     */
    fun appEnteredBackground() {

        if (mWebView == null) {
            return
        }

        if (mOnAppEnteredForegroundHooked) {

            // Change to the not ready state so that notifications etc
            // are buffered
            webAppNotReady()

            // Let the web app know that we went to the background
            evaluateJavaScript(
                mWebView!!, """
if(GallagherNative.__check("onAppEnteredBackground", "function")) {
    GallagherNative.onAppEnteredBackground();
}
"""
            )
        }
    }

    // endregion

    private fun sendOfflineCacheEvent(evt: OfflineCacheEvent) {
        // Runs under the lock so the buffer and ready flag are read consistently with
        // webAppReadyAndLoaded, which drains the same buffer.
        synchronized(lock) {

            if (mWebView == null) {
                // Buffered only while no web view is attached; webAppReadyAndLoaded delivers these
                // later.
                mBufferedOfflineCacheEvents.add(evt)
                return
            }

            if (evt is OfflineCacheEvent.UpdateCompleteForceInstall) {

                LOG.info("Update complete - Force installing Javascript app")

                Sentry.capture("Force Install of Javascript app")

                // A force install bypasses readiness: the version is activated, the server
                // restarted and the app reloaded even if the page is running.
                localCacheActivateVersionNative(
                    evt.keyUrl,
                    evt.version
                )
            } else if (mWebAppIsReady) {

                // A ready page receives every other event as a wrapped object, if it defines the
                // handler.
                evaluateJavaScript(
                    mWebView!!,
                    """
if(GallagherNative.__check("onLocalCacheEvent", "function")) {
    GallagherNative.onLocalCacheEvent(${evt.wrap()});
}
"""
                )
            } else {
                // Before readiness events are handled natively: a completed update is activated
                // right away, each failure type goes to the listener with a fixed message, and
                // anything else is only logged. For example, a configuration error from loadUrl
                // shows "Configuration Failed".
                when (evt) {
                    is OfflineCacheEvent.UpdateComplete -> {
                        localCacheActivateVersionNative(evt.keyUrl, evt.version)
                    }

                    is OfflineCacheEvent.ConfigurationFailed -> {
                        listener?.offlineCacheErrorEventReceived("Configuration Failed")
                    }

                    is OfflineCacheEvent.UpdateCheckFailed -> {
                        listener?.offlineCacheErrorEventReceived("Update Check Failed")
                    }

                    is OfflineCacheEvent.FileDownloadFailed -> {
                        listener?.offlineCacheErrorEventReceived("File Download Failed")
                    }

                    is OfflineCacheEvent.UpdateFailed -> {
                        listener?.offlineCacheErrorEventReceived("Update Failed")
                    }

                    else -> {
                        LOG.info("Offline cache event received - $evt")
                    }
                }
            }
        }
    }

    // region Persistent URL
    private fun getPersistentUrl(promiseId: String) {
        // Resolves with the stored web app URL that localCacheRestart uses by default.
        resolvePromiseWithString(promiseId, mPreferences.webAppUrl)
    }

    private fun setPersistentUrl(persistentUrl: String) {
        // Only stores the URL; the message gets no reply and nothing reloads until the next
        // restart.
        mPreferences.webAppUrl = persistentUrl
    }

    private fun updateTheme(unsafeAreaColor: String, theme: String) {
        // Stored and announced on the main thread so the listener can restyle its views there.
        mMainHandler.post {
            mPreferences.unsafeAreaBackgroundColor = unsafeAreaColor
            mPreferences.titlebarTheme = theme

            this.listener?.updateTheme()
        }
    }

    private fun getDeviceId(promiseId: String) {

        // A UUID is created and stored on the first call; every later call returns that same
        // stored value.
        val retVal: String? = mPreferences.deviceId

        if (retVal != null) {
            resolvePromiseWithString(promiseId, retVal)
        } else {
            val id = UUID.randomUUID().toString()
            mPreferences.deviceId = id
            resolvePromiseWithString(promiseId, id)
        }
    }
    // endregion

    // region Local Cache
    /** Restarts the local cache */

    fun localCacheRestart(keyUrl: URI? = null) {
        // Restarts by going through loadUrl, so the cache is configured again and issues a fresh
        // load command; the default is the stored web app URL, and a malformed stored value throws
        // URISyntaxException here.
        loadUrl(keyUrl ?: URI(mPreferences.webAppUrl))
    }

    /**
     * Returns null both for a keyUrl that does not parse and for one with no recorded active
     * version.
     */
    private fun localCacheGetActiveVersionNative(keyUrl: String): String? {

        val url: URI
        try {
            url = URI(keyUrl)
        } catch (ex: URISyntaxException) {
            LOG.error("localCacheGetActiveVersionNative aborted: Can't parse url of $keyUrl", ex)
            return null
        }

        return mPreferences.offlineCacheActiveVersions[url]
    }

    private fun localCacheGetActiveVersion(promiseId: String, keyUrl: String) {

        val url: URI
        try {
            url = URI(keyUrl)
        } catch (ex: URISyntaxException) {
            LOG.error("localCacheGetActiveVersion aborted: Can't parse url of $keyUrl", ex)
            return
        }

        // Versions are looked up in the map keyed by the parsed URI, and a missing entry resolves
        // as JavaScript null.
        val version = mPreferences.offlineCacheActiveVersions[url]
        if (version != null) {
            resolvePromiseWithString(promiseId, version)
        } else {
            resolvePromiseWithLiteral(promiseId, "null")
        }
    }

    private fun localCacheCheckForUpdates(keyUrl: String) {
        val url: URI
        try {
            url = URI(keyUrl)
        } catch (ex: URISyntaxException) {
            LOG.error("localCacheCheckForUpdates aborted: Can't parse url of $keyUrl", ex)
            return
        }

        // The check runs on the main thread and is given the currently active version, or null
        // when none is recorded.
        mMainHandler.post {
            mCache.checkForUpdates(url, localCacheGetActiveVersionNative(keyUrl))
        }
    }

    /**
     * Native activation used by cache events: if the version is cached, it becomes active, the
     * HTTP server restarts on its document root and the app reloads; if it is not cached, only an
     * error is logged.
     */
    private fun localCacheActivateVersionNative(keyUrl: URI, version: String) {
        mMainHandler.post {
            try {

                val file = mCache.getDocumentRootForCachedSite(keyUrl, version)
                if (file == null) {
                    LOG.error("Can't activate $keyUrl version:$version as it is not cached")
                } else {

                    // The stored map is copied, changed and assigned back so the preferences
                    // setter receives a whole new map.
                    val current = mPreferences.offlineCacheActiveVersions.toMutableMap()
                    current[keyUrl] = version
                    mPreferences.offlineCacheActiveVersions = current

                    mHttpService.restart(file)
                    localCacheRestart(keyUrl)
                }
            } catch (e: Exception) {
                LOG.error("Cache restart failed", e)
            }
        }
    }

    /**
     * Same steps as the native activation, but with a promise. A bad URL or uncached version
     * rejects it, and success resolves with null after the server restart and before the optional
     * reload.
     */
    private fun localCacheActivateVersion(
        promiseId: String,
        keyUrl: String,
        version: String,
        restartCache: Boolean
    ) {
        val url: URI
        try {
            url = URI(keyUrl)
        } catch (ex: URISyntaxException) {
            rejectPromise(promiseId, Exception("Can't parse URL [$keyUrl]", ex).wrap())
            return
        }

        mMainHandler.post {

            try {
                val file = mCache.getDocumentRootForCachedSite(url, version)
                if (file == null) {
                    rejectPromise(
                        promiseId,
                        Exception("Can't activate [$keyUrl] version:$version as it is not cached").wrap()
                    )
                    return@post
                }

                val current = mPreferences.offlineCacheActiveVersions.toMutableMap()
                current[url] = version
                mPreferences.offlineCacheActiveVersions = current

                mHttpService.restart(file)
                resolvePromiseWithLiteral(promiseId, "null")

                if (restartCache) {
                    // restartCache comes from the page and defaults to true in the dispatcher;
                    // false leaves the current page loaded while the server already serves the new
                    // version.
                    localCacheRestart(url)
                }

            } catch (e: Exception) {
                LOG.error("Cache restart failed", e)
                rejectPromise(promiseId, e.wrap())
            }
        }
    }

    /** Retry loading the site completely from scratch by stopping the local
     * http server and restarting the local cache. */
    fun retryLoadingFromScratch() {

        // Stopping the server first means the reload that localCacheRestart starts uses a server
        // that configure brings up again.
        mHttpService.stop()

        localCacheRestart()
    }

    /**
     * A null keyUrl, or one that does not parse, purges every cached site; the promise resolves
     * with true in both branches.
     */
    private fun localCachePurge(promiseId: String, keyUrl: String?) {

        var uri: URI? = null
        if (keyUrl != null) {
            try {
                uri = URI(keyUrl)
            } catch (_: Exception) {
            }
        }

        if (uri != null) {
            mCache.purge(uri)
        } else {
            mCache.purgeAll()
        }
        resolvePromiseWithLiteral(promiseId, "true")
    }

    // endregion

    // region Loading Url
    fun loadUrl(url: URI) {

        // The view is read once so the posted callback uses the view that existed when the load
        // was asked for.
        val webView = this.mWebView
        if (webView == null) {
            // Only the newest URL is kept; setWebView loads it when a view is attached.
            mBufferedLoadUrl = url
            return
        }

        mMainHandler.post {
            // Configuration runs on the main thread and emits commands, either a page load or a
            // note on whether an update check is needed.
            mCache.configure(
                url,
                mPreferences,
                mHttpService
            )
                .subscribe(
                    { command ->
                        when (command) {
                            is WebViewCommand.Load -> {
                                // Web app is no longer ready as we are now loading
                                // a different web site
                                mWebAppIsReady = false

                                // Save the command in case we need to run it again
                                // due to a navigation error
                                mLastLoadCommand = command

                                // Run the load command in the webview
                                webView.loadUrl(command.url.toString())
                            }
                            is WebViewCommand.CheckForUpdatesRequired -> {
                                // The update check always uses the stored web app URL, not the url
                                // passed to loadUrl.
                                if (command.checkForUpdatesRequired) {
                                    localCacheCheckForUpdates(mPreferences.webAppUrl)
                                }
                            }
                            else ->
                                throw FatalError("Unhandled WebViewCommand child class")
                        }
                    },
                    { error ->
                        // Report that configuring the offline cache failed
                        sendOfflineCacheEvent(OfflineCacheEvent.ConfigurationFailed(url, error))
                        // The error is also sent as a ConfigurationFailed event, which, before
                        // readiness, reaches the listener as an offline cache error.
                        LOG.error(
                            "Error configuring local cache for url $url. App will not function",
                            error
                        )
                    }
                )
        }
    }

    /** Last load command of url */
    private var mLastLoadCommand: WebViewCommand.Load? = null

    /**
     * Used to store URL's loaded before the webview was attached
     */
    private var mBufferedLoadUrl: URI? = null

    /**
     * Reloads the remembered URL in the view directly, without configuring the cache again.
     */
    private fun retryLastCommand() {
        if (mWebView == null) {
            return
        }

        val load = mLastLoadCommand

        if (load != null) {
            mWebView!!.loadUrl(load.url.toString())
        }
    }

    // endregion

    // region misc functions
    fun onHandleReturnHistoryIndex(completion: (String) -> Unit) {
        // The completion gets the JSON-encoded result of the evaluated script; with no view
        // attached it is never called.
        if (mWebView == null) {
            return
        }

        evaluateJavaScript(
            mWebView!!,
            "if(typeof GallagherNative.onHandleReturnHistory !== 'undefined') { GallagherNative.onHandleReturnHistory() }"
        ) { result ->
            completion(result)
        }
    }

    /**
     * Forwards the hardware back button to the page when it defines a handler; nothing comes back
     * to native code.
     */
    fun onHandlePhysicalBackButton() {
        if (mWebView == null) {
            return
        }
        evaluateJavaScript(
            mWebView!!,
            "if(typeof GallagherNative.onHandlePhysicalBackButton !== 'undefined') { GallagherNative.onHandlePhysicalBackButton() }"
        )
    }

    // endregion

    // region Read card functions
    /**
     * The NFC card reader device, created lazily from the web view's activity.
     * It is null when the device has no NFC adapter.
     */
    private val mCardReader: CardReaderDevice? by lazy {
        // Evaluated on first access, which needs a web view attached because its context is the
        // activity; a device without NFC gives null, and that null is kept for later calls.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(mWebView!!.context as Activity)
        when (nfcAdapter) {
            null -> null
            else -> AndroidNfcReaderDevice(
                this,
                nfcAdapter,
                mWebView!!.context as Activity
            )
        }
    }

    /**
     * nfcCapable is whether an adapter exists and nfcEnabled whether it is switched on; with no
     * adapter both are false.
     */
    private fun queryCardReadingCapabilities(promiseId: String) {

        val nfcAdapter = NfcAdapter.getDefaultAdapter(mWebView!!.context)

        val hasNfc = nfcAdapter != null
        val isNfcEnabled = (nfcAdapter?.isEnabled ?: false)

        resolvePromise(
            promiseId, JSONObject().put("nfcCapable", hasNfc).put("nfcEnabled", isNfcEnabled)
        )
    }

    /**
     * If we have an operation running. When that operation has finished or been stopped or
     * errored, this will be set to null.
     */
    private var mCardReaderSubscription: Subscription? = null

    /**
     * Rejects at once with deviceNotSupported when there is no reader; otherwise reads on the
     * reader's schedule and answers on the main thread.
     */
    private fun readCard(promiseId: String, siteIdentifier: Int?, uidOnly: Boolean) {
        if (mCardReader == null) {
            rejectPromise(
                promiseId, JSONObject()
                    .put(
                        "message",
                        "This device is not capable of reading or encoding NFC tags"
                    )
                    .put("code", "deviceNotSupported")
            )
            return
        }

        // The dispatcher turns a missing site identifier into null; a value such as 42 becomes the
        // one-item list [42].
        val siteIdentifiers = when (siteIdentifier) {
            null -> null
            else -> listOf(siteIdentifier)
        }

        if (uidOnly) {
            // UID-only mode resolves with the card UID as Base64 and skips any site data.
            mCardReaderSubscription =
                mCardReader!!.readUid().observeOn(AndroidMainThreadScheduler.instance())
                    .subscribe({ uid ->
                        resolvePromise(promiseId, JSONObject().put("uid", Base64.encode(uid)))
                    }, {
                        rejectPromiseWithCardError(promiseId, it)
                    })
        } else {
            mCardReaderSubscription =
                mCardReader!!.read(siteIdentifiers).observeOn(AndroidMainThreadScheduler.instance())
                    .subscribe({
                        LOG.debug("readCard#done")
                        // Only card data of the Smb kind is resolved; any other card type rejects
                        // with unsupportedCardType.
                        when (it.card) {
                            is CardData.Smb -> {
                                resolvePromiseWithCard(
                                    false, promiseId, it, (it.card as CardData.Smb).data
                                )
                            }
                            else -> {
                                LOG.error("Got unexpected card type! $it)")

                                rejectPromise(
                                    promiseId,
                                    JSONObject().put("message", "Unsupported card type")
                                        .put("code", "unsupportedCardType")
                                )
                            }
                        }
                    }, {
                        rejectPromiseWithCardError(promiseId, it)
                    })
        }
    }

    /**
     * Unsubscribing ends the running read or encode; the pending promise for that operation gets
     * no answer from here.
     */
    private fun stopCard() {
        LOG.debug("stopCard")
        mCardReaderSubscription?.unsubscribe()
        mCardReaderSubscription = null
    }

    /**
     * Same device check and result handling as readCard, but the result also states whether the
     * site group was already on the card.
     */
    private fun encodeCardAddSiteGroup(promiseId: String, siteGroupToAdd: Int) {

        if (mCardReader == null) {
            rejectPromise(
                promiseId, JSONObject()
                    .put(
                        "message",
                        "This device is not capable of reading or encoding NFC tags"
                    )
                    .put("code", "deviceNotSupported")
            )
            return
        }
        mCardReaderSubscription = mCardReader!!.encodeAddSiteGroup(siteGroupToAdd)
            .observeOn(AndroidMainThreadScheduler.instance()).subscribe({
                LOG.debug("encodeCard#done")

                when (it.card) {
                    is CardData.Smb -> {
                        resolvePromiseWithCard(
                            true,
                            promiseId,
                            it,
                            (it.card as CardData.Smb).data
                        )
                    }
                    else -> {
                        LOG.error("Got unexpected card type! $it)")

                        rejectPromise(
                            promiseId,
                            JSONObject().put("message", "Unsupported card type")
                                .put("code", "unsupportedCardType")
                        )
                    }
                }
            }, {
                rejectPromiseWithCardError(promiseId, it)
            })
    }

    private fun rejectPromiseWithCardError(promiseId: String, error: Throwable) {
        // A lost tag maps to the fixed code tagConnectionLost; other errors are passed to the page
        // through their wrap() form.
        if (error is TagLostException) {
            rejectPromise(
                promiseId,
                JSONObject().put("code", "tagConnectionLost").put("message", "Tag Connection Lost")
            )
        } else if (error is ReaderError.StatusCode) {
            rejectPromise(promiseId, error.wrap())
        } else if (error is ReaderError) {
            rejectPromise(promiseId, error.wrap())
        } else {
            rejectPromise(promiseId, error.wrap())
        }
    }

    private fun resolvePromiseWithCard(
        isEncode: Boolean,
        promiseId: String,
        card: CardDataExtended,
        smbCard: SmbCardData
    ) {

        // An absent serial number gives an empty uid string rather than null; the site identifier
        // comes from the SMB data.
        val json = JSONObject()
            .put(
                "uid",
                if (null != card.cardSerialNumber) Base64.encode(card.cardSerialNumber!!) else ""
            )
            .put("siteIdentifier", smbCard.siteIdentifier)

        if (isEncode) {
            json.put("encodeSiteGroupAlreadyExists", smbCard.encodeSiteGroupAlreadyExists)
        }

        resolvePromiseWithLiteral(promiseId, json.toString())
    }

    /** We don't support static keys */
    override fun getStaticKey(type: String): ByteArray {
        // Static keys, Command Centre diversified keys and Mifare Plus keys are not supplied by
        // this provider; any call to those methods throws.
        throw FatalError("SMB does not use static keys; this should not be called")
    }

    /** We don't support Command Centre diversified keys */
    override fun getDiversifiedDesfireKeys(
        serialNumber: ByteArray,
        appIds: List<Desfire.AppIdKeyNumPair>
    ): Observable<ReaderDesfireKeySet> {
        throw FatalError("SMB does not support reading Command Centre cards")
    }


    /**
     * This function asks the webapp to get the diversified SMB keys; it does
     * it by calling into the webapp with the card uid and app ids and waiting
     * for it to call __readCard_getDiversifiedKeys{Succeeded,Failed}
     */
    override fun getDiversifiedSmbDesfireKeys(
        serialNumber: ByteArray,
        requests: List<SmbKeyRequest>
    ): Observable<ReaderDesfireKeySet> {
        // Deferred until subscription: it builds the app id list, stores the subscriber in a
        // single field and asks the page for keys. The page answers through __postMessage with the
        // diversified keys succeeded or failed method, which clears the field and completes or
        // fails the stored subscriber, so only one key request can be outstanding at a time.
        return Observable.unsafeCreate(Observable.OnSubscribe<ReaderDesfireKeySet> { subscriber ->

            if (mWebView == null) {
                subscriber.onError(FatalError("getDiversifiedSmbDesfireKeys called with null mWebView"))
                return@OnSubscribe
            }

            val buildAppIds = JSONArray()

            // Example: a site-specific request for some app id plus a directory-and-DAK request
            // gives appIds [that id, the SMB directory id]; a card master request throws instead.
            requests.forEach { request ->
                if (request is SmbKeyRequest.SiteSpecific) {
                    buildAppIds.put(request.appId.toInt())
                } else if (request is SmbKeyRequest.SmbDirectoryAndDAK) {
                    buildAppIds.put(Desfire.AppId.SMB_DIR_APPID.toInt())
                } else if (request is SmbKeyRequest.SmbDirectoryAndCardMaster) {
                    // We can only request read/write access from the cloud
                    throw FatalError("Can't ask for the CMK via the cloud")
                }
            }

            val request = JSONObject()

            // The request sent to the page is {"uid": Base64 serial, "appIds": [...]}.
            request.put("uid", Base64.encode(serialNumber))
            request.put("appIds", buildAppIds)

            // Save so when the callback kicks in we'll know who to answer
            getDiversifiedSmbDesfireKeysSubscriber = subscriber

            // Ask the web app for the keys; the answer comes back through __postMessage
            evaluateJavaScript(
                mWebView!!,
                "GallagherNative.__readCard_getDiversifiedKeysCallbackThunk($request)"
            )
        })
    }

    /**
     * Subscriber waiting for the web app to supply the diversified SMB keys
     */
    private var getDiversifiedSmbDesfireKeysSubscriber: Subscriber<in ReaderDesfireKeySet>? = null

    /** we don't support Mifare plus */
    override fun getDiversifiedMifarePlusKeys(
        serialNumber: ByteArray,
        sectorNumbers: List<Int>
    ): Observable<ReaderMifareKeySet> {
        throw FatalError("SMB does not support reading Mifare Plus cards")
    }

    /**
     * A fresh SecureRandom fills a new array of the requested length; a length of 0 gives an empty
     * array.
     */
    override fun generateRandomData(length: Int): ByteArray {
        return ByteArray(length).also {
            SecureRandom().nextBytes(it)
        }
    }

    // endregion

    // region URI Links
    private fun openExternalLink(extURL: String) {
        // Check that it's a valid link
        if (!URLUtil.isNetworkUrl(extURL)) {
            // Only http and https URLs pass the isNetworkUrl check; anything else is logged and
            // nothing is opened.
            LOG.warn("Not a valid link '$extURL'.", extURL)
            return
        }

        // If valid then let's browse to the link
        val uri = Uri.parse(extURL)
        // Hands the link to whichever activity handles ACTION_VIEW for it, using the web view's
        // context.
        val intent = Intent(Intent.ACTION_VIEW, uri)

        mWebView?.context?.startActivity(intent)
    }

    private fun openThirdPartyApp(appLink: String) {
        // Check that it's a valid link, doesn't need to be http(s)
        if (!isValidAppLink(appLink)) {
            // Unlike openExternalLink, the link may use any scheme that isValidAppLink accepts.
            LOG.warn("Not a valid link '$appLink'.", appLink)
            return
        }

        // If valid then let's browse to the link
        val uri = Uri.parse(appLink)
        val intent = Intent(Intent.ACTION_VIEW, uri)

        mWebView?.context?.startActivity(intent)
    }
    // endregion

    // region Go offline
    /** We were unable to load the web app and want to go offline.
     * We will reset the webview as such and notify the listener that
     * we require offline mode functionality. */
    private fun goOffline() {
        // Posted to the main thread: the page is blanked, the web app marked not ready and the
        // listener asked to show offline mode.
        mMainHandler.post {
            mWebView?.loadUrl("about:blank")
            webAppNotReady()
            listener?.onOfflineModeRequested()
        }
    }
    // endregion

    private fun queryRecoveryAction(promiseId: String, key: String) {
        // Without a listener the promise resolves with the INVALID action's string value.
        this.listener?.also {
            val recoveryAction = it.queryRecoveryAction(key)
            resolvePromiseWithString(promiseId, recoveryAction.stringValue())
        } ?: run {
            resolvePromiseWithString(promiseId, RecoveryAction.INVALID.stringValue())
        }
    }

    private fun attemptRecovery(key: String) {
        this.listener?.attemptRecovery(key)
    }

    private fun enableDebugBar() {
        // Posted so the listener changes its UI on the main thread.
        mMainHandler.post {
            this@GallagherJavascriptInterface.listener?.enableDebugBar()
        }
    }

    private fun shareLogFiles() {
        // Unlike enableDebugBar, this calls the listener directly on the bridge thread.
        this@GallagherJavascriptInterface.listener?.shareLogFiles()
    }

    // region MobileAccess functions
    private fun isScanning(promiseId: String) {
        // Reports the cached value from onStateChanged rather than asking the SDK.
        mMainHandler.post {
            resolvePromiseWithLiteral(promiseId, mIsScanning.toString())
        }
    }

    private fun setScanning(enabled: Boolean) {
        // The result shows up later through onStateChanged rather than through a reply.
        mMainHandler.post { mMobileAccess.setScanning(enabled) }
    }

    private fun isAutomaticAccessEnabled(promiseId: String) {
        // Unlike isScanning, this asks the SDK directly on the main thread.
        mMainHandler.post {
            resolvePromiseWithLiteral(
                promiseId,
                mMobileAccess.getAutomaticAccessEnabled().toString()
            )
        }
    }

    private fun setAutomaticAccessEnabled(enabled: Boolean) {
        mMainHandler.post { mMobileAccess.setAutomaticAccessEnabled(enabled) }
    }

    private fun setBluetoothBackgroundScanMode(scanMode: String) {

        var bluetoothScanMode: BluetoothScanMode

        // Names from the page map to SDK scan modes; any unknown name falls back to
        // FOREGROUND_ONLY, the same as the dispatcher default.
        when (scanMode) {
            "balanced" -> bluetoothScanMode = BluetoothScanMode.BACKGROUND_BALANCED
            "lowPower" -> bluetoothScanMode = BluetoothScanMode.BACKGROUND_LOW_POWER
            "foregroundOnly" -> bluetoothScanMode = BluetoothScanMode.FOREGROUND_ONLY
            "opportunistic" -> bluetoothScanMode = BluetoothScanMode.BACKGROUND_OPPORTUNISTIC
            "screenOn" -> bluetoothScanMode = BluetoothScanMode.BACKGROUND_SCREEN_ON
            "lowLatency" -> bluetoothScanMode = BluetoothScanMode.BACKGROUND_LOW_LATENCY
            else -> bluetoothScanMode = BluetoothScanMode.FOREGROUND_ONLY
        }

        mMainHandler.post { mMobileAccess.setBluetoothBackgroundScanMode(bluetoothScanMode) }
    }

    private fun setBluetoothConnectionSensitivity(sensitivity: String) {
        var connectionSensitivity: BluetoothConnectionSensitivity

        // Unknown names fall back to NORMAL.
        when (sensitivity) {
            "normal" -> connectionSensitivity = BluetoothConnectionSensitivity.NORMAL
            "low" -> connectionSensitivity = BluetoothConnectionSensitivity.LOW
            "veryLow" -> connectionSensitivity = BluetoothConnectionSensitivity.VERY_LOW
            else -> connectionSensitivity = BluetoothConnectionSensitivity.NORMAL
        }

        mMainHandler.post { mMobileAccess.setBluetoothConnectionSensitivity(connectionSensitivity) }
    }

    private fun setIsNfcPreferred(isNfcPreferred: Boolean) {
        mMainHandler.post { mMobileAccess.setIsNfcPreferred(isNfcPreferred) }
    }

    /**
     * Has no promise; progress is reported through page functions keyed by delegateId. The web
     * view is captured when the call is made, so callbacks go to that view.
     */
    private fun requestAccess(
        reader: JSONObject,
        delegateId: String
    ) {
        val webView = mWebView ?: return

        // Missing id or name fields get fixed placeholder values instead of failing.
        val id = reader.optString("id", "invalid id")
        val name = reader.optString("name", "unknown name")

        val readerObj = ReaderWrapper(id, name)

        mMainHandler.post {
            mMobileAccess.requestAccess(readerObj, object : AccessListener {
                override fun onAccessStarted(reader: Reader) {
                    evaluateJavaScript(
                        webView,
                        "GallagherNative.__onReaderAccessStarted('$delegateId', ${reader.wrap()})"
                    )
                }

                override fun onAccessCompleted(
                    reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?
                ) {
                    val resultValue = accessResult?.wrap()?.toString()
                    val errorValue = error?.wrap()?.toString()

                    evaluateJavaScript(
                        webView,
                        "GallagherNative.__onReaderAccessCompleted('$delegateId', ${reader.wrap()}, ${resultValue.orNullLiteral()}, ${errorValue.orNullLiteral()})"
                    )
                }
            })
        }
    }

    private fun requestReaderAction(promiseId: String, reader: JSONObject, action: JSONObject) {

        val id = reader.optString("id", "invalid id")
        val name = reader.optString("name", "unknown name")
        val readerObj = ReaderWrapper(id, name)

        // A missing id becomes 0, and toByte keeps only the low 8 bits, so 300 becomes 44.
        val actionId = action.optInt("id", 0)
        val actionName = action.optString("name", "unknown name")

        val actionObj = ReaderAction(actionId.toByte(), actionName)

        mMainHandler.post {

            // The SDK's callback either rejects with the connection error or resolves with the
            // reader and action it reports.
            mMobileAccess.requestReaderAction(readerObj, actionObj)
            { _reader: Reader, _action: ReaderAction, error: ReaderConnectionError? ->

                if (error != null) {
                    rejectPromise(promiseId, error.wrap())
                    return@requestReaderAction
                }

                val retVal = JSONObject()

                retVal.put("reader", _reader.wrap())
                retVal.put("action", _action.wrap())

                resolvePromise(promiseId, retVal)
            }
        }
    }

    private fun enumerateReaderActions(promiseId: String, reader: JSONObject) {

        val id = reader.optString("id", "invalid id")
        val name = reader.optString("name", "unknown name")
        val readerObj = ReaderWrapper(id, name)

        mMainHandler.post {

            // On success the page gets the reader plus an array of its wrapped actions.
            mMobileAccess.enumerateReaderActions(readerObj) { _reader, _actions, error ->

                if (error != null) {
                    rejectPromise(promiseId, error.wrap())
                    return@enumerateReaderActions
                }

                if (_actions != null) {
                    val actions = JSONArray()
                    for (action in _actions) {
                        actions.put(action.wrap())
                    }

                    val retval = JSONObject()
                    retval.put("reader", _reader.wrap())
                    retval.put("actions", actions)

                    resolvePromise(promiseId, retval)
                }
            }
        }
    }
    // endregion

    // region Notification Token & Push Notifications
    fun onNotificationToken(
        firebaseToken: String,
        forCredentials: List<MobileCredential>? = null
    ) {

        // The token is cached first. With no credential list given, all of the SDK's current
        // credentials are used, and an empty list sends nothing and tells the page nothing.
        mFirebaseToken = firebaseToken
        var credentials = forCredentials
        if (credentials == null) {
            credentials = mMobileAccess.getMobileCredentials().toList()
        }

        if (credentials.isNotEmpty()) {
            // keep best practise and don't log tokens
            LOG.info("Sending notification token to CommandCentre cloud")
            mMobileAccess.sendNotificationToken(
                firebaseToken,
                credentials
            ) { result ->
                when (result) {
                    is SendNotificationTokenResult.Success -> {
                        LOG.info("Sent Notification Token for ${result.mobileCredentials.size} credentials to CommandCentre cloud")
                        // The page hears about the upload through the buffered path, so a page
                        // that is not ready and loaded receives it later.
                        notifyJavascriptAboutNotificationTokenUploaded(result.mobileCredentials)
                    }
                    is SendNotificationTokenResult.Failure -> {
                        LOG.info("Failed to send Notification Token to CommandCentre cloud. Error: " + result.error)
                        notifyJavascriptAboutFailedNotificationTokenUpload()
                    }
                }
            }
        }
    }

    /**
     * Called through the shared locator when the token fetch fails.
     */
    private fun onNotificationTokenFailed() {
        notifyJavascriptAboutFailedNotificationTokenUpload()
    }

    fun refreshNotificationsEnabled() {

        // Does nothing while no web view is attached.
        val notificationSettings = internalRefreshNotificationsEnabled() ?: return

        notifyJavascriptAboutNotificationsEnabled(notificationSettings)
    }

    private fun areNotificationsEnabled(promiseId: String) {

        val notificationSettings = internalRefreshNotificationsEnabled() ?: return

        resolvePromise(promiseId, notificationSettings.toJson())
    }

    /**
     * Reads app-wide notification permission and the critical alerts channel; it returns null with
     * no view, otherwise a settings object whose recovery action is set when either kind of alert
     * is off.
     */
    private fun internalRefreshNotificationsEnabled(): NotificationSettings? {

        if (mWebView == null) {
            return null
        }

        val notificationManager = NotificationManagerCompat.from(mWebView?.context as Context)

        // Get the settings
        val alerts = notificationManager.areNotificationsEnabled()

        // Null when the channel has not been created, or on Android versions without channels.
        val categoryAlerts = notificationManager.getNotificationChannel(Application.CRITICAL_ALERTS_NOTIFICATION_CHANNEL_ID)

        // Critical alerts need a high importance channel (API 26+) that can bypass Do Not Disturb
        val criticalAlerts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                categoryAlerts != null &&
                categoryAlerts.importance >= NotificationManager.IMPORTANCE_HIGH &&
                categoryAlerts.canBypassDnd()

        // Calculate the recovery action
        var recoveryAction: RecoveryAction? = null

        // Example: alerts allowed but the critical channel at default importance gives
        // criticalAlerts false, so the action is JUMP_TO_SETTINGS.
        if (!alerts || !criticalAlerts) {
            recoveryAction = RecoveryAction.JUMP_TO_SETTINGS
        }

        return NotificationSettings(alerts, criticalAlerts, recoveryAction)
    }

    private fun getNotificationToken(promiseId: String) {

        // Resolves with the encoded token payload, or JavaScript null while no token has arrived.
        if (mFirebaseToken != null) {
            resolvePromiseWithString(promiseId, encodeFirebaseToken(mFirebaseToken!!))
        } else {
            resolvePromiseWithLiteral(promiseId, "null")
        }
    }

    private fun localNotificationTest(isCritical: Boolean) {

        val context: Context? = mWebView?.context
        context ?: return

        // compute the channel
        var channel = Application.ALERTS_NOTIFICATION_CHANNEL_ID

        // The critical flag only chooses the channel; the notification content stays the same.
        if (isCritical) {
            channel = Application.CRITICAL_ALERTS_NOTIFICATION_CHANNEL_ID
        }

        // Create the notification
        val notification = NotificationCompat.Builder(context, channel)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle("Test Notification")
            .setContentText("Your system settings are configured to allow notifications")
            .setAutoCancel(true)
            .build()

        // Fire the notification
        NotificationManagerCompat.from(context).notify(0, notification);
    }

    private fun uploadNotificationToken() {
        if (mFirebaseToken != null) {
            // Uploads the cached token for all current credentials.
            onNotificationToken(mFirebaseToken!!)
        } else {
            LOG.warn("uploadNotificationToken called when firebaseToken was not available; doing nothing")
        }
    }

    private fun requestNotifications(includeCritical: Boolean) {

        val context: Context? = mWebView?.context
        context ?: return

        val notificationSettings = internalRefreshNotificationsEnabled() ?: return

        // Without notification permission let the listener attempt a recovery,
        // otherwise jump to the app settings
        if (!notificationSettings.alerts) {
            attemptRecovery("notificationsErrorNoPermissions")
        } else {
            jumpToAppSettings(context)
        }
    }

    private fun encodeFirebaseToken(firebaseToken: String): String {
        try {
            // Wrap the prefixed firebase token as Base64 encoded JSON
            val serializedCredentials =
                JSONObject()
                    .put("platform", "Android")
                    .put("platformVersion", "SDK${Build.VERSION.SDK_INT}")
                    .put("applicationVersion", BuildConfig.VERSION_NAME)
                    .put("notificationToken", "CcpEndUserApp}" + firebaseToken)

            // The JSON text is encoded as UTF-8, Kotlin's default for toByteArray, and then as
            // Base64.
            return Base64.encode(serializedCredentials.toString().toByteArray())
        } catch (e: JSONException) {
            LOG.error("Unexpected error trying to encode token as Base64 encoded JSON", e)
            throw e
        }
    }

    /**
     * Needs both readiness flags, unlike push and URL delivery, which check only ready; otherwise
     * only the latest credential list is kept.
     */
    private fun notifyJavascriptAboutNotificationTokenUploaded(credentials: List<MobileCredential>) {
        if (mWebView == null) {
            return
        }

        // Buffer until the webapp is ready
        synchronized(lock) {
            if (!(mWebAppScriptsLoaded && mWebAppIsReady)) {
                mBufferedNotificationTokenUploadedCredentials = credentials
                return
            }
        }
        val jsArray = JSONArray()

        for (cred in credentials) {
            jsArray.put(cred.wrap())
        }

        evaluateJavaScript(
            mWebView!!,
            "if(typeof GallagherNative.onNotificationTokenUploaded !== 'undefined') { GallagherNative.onNotificationTokenUploaded($jsArray); }"
        )
    }

    private fun notifyJavascriptAboutFailedNotificationTokenUpload() {
        if (mWebView == null) {
            return
        }
        // Not buffered: it is evaluated whenever a view exists, and the page call only runs if the
        // handler is defined.
        evaluateJavaScript(
            mWebView!!, "if(typeof GallagherNative.onNotificationTokenFailedUpload !== 'undefined') { GallagherNative.onNotificationTokenFailedUpload(); }"
        )
    }

    /**
     * Only the ready flag is checked; before that the notification replaces any earlier buffered
     * one.
     */
    fun onPushNotification(notification: PushNotification) {

        synchronized(lock) {
            if (!mWebAppIsReady) {
                mBufferedNotification = notification
                return
            }
        }
        notifyJavascriptAboutNotification(notification)
    }

    private fun notifyJavascriptAboutNotification(notification: PushNotification) {
        if (mWebView == null) {
            return
        }

        val json = notification.toJson()

        evaluateJavaScript(
            mWebView!!, """if(GallagherNative.__check('onPushNotification', 'function')) { GallagherNative.onPushNotification($json); }"""
        )
    }

    /**
     * Buffered the same way as push notifications, with only the latest URL kept.
     */
    fun onUrlOpen(url: String) {

        synchronized(lock) {
            if (!mWebAppIsReady) {
                mBufferedUrlOpen = url
                return
            }
        }

        notifyJavascriptAboutUrlOpen(url)
    }

    private fun notifyJavascriptAboutUrlOpen(url: String) {
        // Checked at delivery, so a buffered URL that fails isValidInviteLink is dropped when
        // readiness replays it.
        if (!isValidInviteLink(url)) {
            return
        }

        if (mWebView != null) {
            // Quote the url as a string literal so it can't break out of the call
            evaluateJavaScript(
                mWebView!!,
                """if(GallagherNative.__check('onUrlOpen', 'function')) { GallagherNative.onUrlOpen(${JSONObject.quote(url)}); }"""
            )
        }
    }

    private fun notifyJavascriptAboutNotificationsEnabled(notificationSettings: NotificationSettings) {

        // The page stores the last values it saw and calls its handler only on a change; for
        // example, a second true/false report after a true/false one is ignored.
        val alerts = notificationSettings.alerts
        val criticalAlerts = notificationSettings.criticalAlerts

        if (mWebView != null) {
            evaluateJavaScript(
                mWebView!!,
                """
if(GallagherNative.__check('onNotificationsEnabled', 'function')) { // notify if a handler is hooked, and suppress duplicate values
    if(GallagherNative.__lastNotificationsEnabled != $alerts || GallagherNative.__lastCriticalAlertsEnabled != $criticalAlerts) {
        GallagherNative.__lastNotificationsEnabled = $alerts;
        GallagherNative.__lastCriticalAlertsEnabled = $criticalAlerts;
        GallagherNative.onNotificationsEnabled(${notificationSettings.toJson()});
    }
}
"""
            )
        }
    }
    // endregion

    // region Mobile Access
    private fun getCredentials(promiseId: String) {
        val credentials = JSONArray()

        // Each SDK credential is wrapped and the promise resolves with the array.
        mMobileAccess.getMobileCredentials().forEach { credential ->
            credentials.put(credential.wrap())
        }
        resolvePromise(promiseId, credentials)
    }

    /**
     * An unparseable invitation rejects at once. Otherwise the SDK drives the registration: a
     * second-factor choice and an SMS code prompt are each sent to the page, and its answers come
     * back through the select-second-factor and verify-SMS-code messages, which use the stored
     * selector and verifier.
     */
    private fun registerCredential(promiseId: String, invitationUrl: String) {
        val invite = try {
            URI(invitationUrl)
        } catch (ex: URISyntaxException) {
            rejectPromise(promiseId, ex.wrap())
            return
        }

        mMobileAccess.registerCredential(
            invite, object : SmsRegistrationListener {

                // The selector is stored before the page is asked, so its reply can be matched;
                // the page is offered fingerprint and pin.
                override fun onAuthenticationTypeSelectionRequested(selector: SecondFactorAuthenticationTypeSelector) {

                    if (mWebView == null) {
                        return
                    }

                    // Ask the web app to choose the second factor
                    mSecondFactorAuthTypeSelector = selector

                    evaluateJavaScript(
                        mWebView!!,
                        "GallagherNative.__registerCredential_onAuthenticationTypeSelectorThunk(['fingerprint', 'pin'])"
                    )
                }

                // The verifier is kept until registration ends, so each code the page sends uses
                // it.
                override fun onSmsVerificationCodeRequested(verifier: SmsCodeVerifier) {
                    if (mWebView == null) {
                        return
                    }
                    // Ask the web app to prompt for the SMS code
                    mSmsCodeVerifier = verifier
                    evaluateJavaScript(
                        mWebView!!,
                        "GallagherNative.__registerCredential_onSmsVerificationCodePromptThunk()"
                    )
                }

                override fun onRegistrationCompleted(
                    credential: MobileCredential?, error: RegistrationError?
                ) {
                    // An error rejects; a credential resolves with its wrapped form.
                    if (error != null) {
                        rejectPromise(promiseId, error.wrap())
                    } else if (credential != null) {
                        val retval = credential.wrap()
                        // Credentials that also implement ExtraData get their extra data added to
                        // the result.
                        val extraData = (credential as? ExtraData)?.extraData
                        if (extraData != null) {
                            retval.put("extraData", extraData)
                        }
                        // If a token is already cached it is uploaded for just this new
                        // credential.
                        mFirebaseToken?.also {
                            onNotificationToken(it, listOf(credential))
                        }

                        resolvePromise(promiseId, retval)
                    }
                }
            })
    }

    // Pending second factor selector and SMS code verifier of a credential registration
    private var mSecondFactorAuthTypeSelector: SecondFactorAuthenticationTypeSelector? = null
    private var mSmsCodeVerifier: SmsCodeVerifier? = null

    /**
     * Answers the pending selector once and clears it; with none pending, an error is thrown
     * inside the page.
     */
    private fun __registerCredential_selectSecondFactor(
        succeeded: Boolean, authenticationType: String?
    ) {
        val webView =
            mWebView ?: throw FatalError("Bug: how can __registerCredential_selectSecondFactor be called before the webView is created?")
        val sel = mSecondFactorAuthTypeSelector
        if (sel != null) {
            if (succeeded && authenticationType != null) {

                // "pin" selects PIN and any other non-null name selects FINGERPRINT; a failed
                // choice or a null name answers select(false, null).
                sel.select(
                    true, when (authenticationType) {
                        "pin" -> SecondFactorAuthenticationType.PIN
                        else -> SecondFactorAuthenticationType.FINGERPRINT
                    }
                )
            } else {
                sel.select(false, null)
            }
            mSecondFactorAuthTypeSelector = null
        } else {
            evaluateJavaScript(
                webView, """throw("Internal error: onAuthenticationTypeSelectionRequested selector invoked when no registration is taking place")"""
            )
        }
    }

    private fun __registerCredential_verifySmsCode(promiseId: String, verificationCode: Int) {
        val webView =
            mWebView ?: throw FatalError("Bug: how can __registerCredential_verifySmsCode be called before the webView is created?")
        val verifier = mSmsCodeVerifier
        // The verifier is not cleared here, so a wrong code can be retried with the same verifier.
        if (verifier != null) {
            verifier.checkVerificationCode(verificationCode, object : SmsVerificationResultListener {

                override fun onSmsVerificationError(error: SmsVerificationError) {
                    rejectPromise(promiseId, error.wrap())
                }

                override fun onSmsVerificationSucceeded() {
                    resolvePromise(promiseId, JSONObject())
                }
            })
        } else {
            evaluateJavaScript(
                webView, """throw("Internal error: onSmsVerificationCodeRequested prompt invoked when no registration is taking place")"""
            )
        }
    }

    private fun deleteCredential(promiseId: String, credentialId: String) {
        // The credential is found by id among the SDK's current credentials; the SDK callback then
        // rejects with the error or resolves with the deleted credential.
        val credential = mMobileAccess.getMobileCredentials()
            .firstOrNull { targetCred -> targetCred.id == credentialId }

        if (credential != null) {
            mMobileAccess.deleteMobileCredential(
                credential, DeleteOption.DEFAULT
            ) { deletedCredential, error ->
                if (error != null) {
                    rejectPromise(promiseId, error.wrap())
                } else if (deletedCredential != null) {
                    resolvePromise(promiseId, deletedCredential.wrap())
                }
            }
        }
    }

    private fun authenticateCredential(
        promiseId: String,
        credentialId: String,
        isSecondFactor: Boolean
    ) {
        // Looked up by id the same way as in deleteCredential; the request uses an unspecified
        // auth type and the class's network timeout constant.
        val credential = mMobileAccess.getMobileCredentials()
            .firstOrNull { targetCred -> targetCred.id == credentialId }

        if (credential != null) {
            mMobileAccess.authenticateCredential(
                credential,
                MobileCredentialAuthType.UNSPECIFIED,
                isSecondFactor,
                DEFAULT_NETWORK_REQUEST_TIMEOUT
            ) { token, error ->
                if (error != null) {
                    rejectPromise(promiseId, error.wrap())
                } else if (token != null) {
                    resolvePromise(promiseId, token.wrap())
                }
            }
        }
    }

    /**
     * SDK state is stored under the lock in every case, so the replay in webAppReadyAndLoaded can
     * send it; it is forwarded now only when the page is ready and loaded.
     */
    override fun onStateChanged(
        isScanning: Boolean,
        states: Collection<MobileAccessState>
    ) {

        synchronized(lock) {
            mIsScanning = isScanning
            mSdkStates = states

            if (!mWebAppIsReady || !mWebAppScriptsLoaded) {
                return
            }
        }

        // Each state becomes its string value, so the page receives a boolean and an array of
        // strings.
        val statesValues = JSONArray()
        states.forEach { state ->
            statesValues.put(state.stringValue())
        }

        if (mWebView != null) {
            evaluateJavaScript(
                mWebView!!, """
if(GallagherNative.__check("onStateChanged", "function")) {
    GallagherNative.onStateChanged($isScanning, $statesValues)
}
"""
            )
        }
    }

    /**
     * Automatic access events are not buffered, so any that arrive before ready-and-loaded are
     * dropped.
     */
    override fun onAccessStarted(reader: Reader) {

        synchronized(lock) {
            if (!mWebAppIsReady || !mWebAppScriptsLoaded) {
                return
            }
        }

        if (mWebView != null) {
            // Runs only when the page defines an automaticAccessDelegate object that has the
            // matching method.
            evaluateJavaScript(
                mWebView!!, """
if(GallagherNative.__check("automaticAccessDelegate", "object") && GallagherNative.__checkObj(GallagherNative.automaticAccessDelegate, "onAccessStarted", "function")) {
    GallagherNative.automaticAccessDelegate.onAccessStarted(${reader.wrap()})
}
"""
            )
        }
    }

    override fun onAccessCompleted(
        reader: Reader,
        accessResult: AccessResult?,
        error: ReaderConnectionError?
    ) {

        synchronized(lock) {
            if (!mWebAppIsReady || !mWebAppScriptsLoaded) {
                return
            }
        }

        // Result and error are serialised separately, and each one that is absent is passed to the
        // page as null.
        val resultValue = accessResult?.wrap()?.toString()
        val errorValue = error?.wrap()?.toString()

        if (mWebView != null) {
            evaluateJavaScript(
                mWebView!!, """
if(GallagherNative.__check("automaticAccessDelegate", "object") && GallagherNative.__checkObj(GallagherNative.automaticAccessDelegate, "onAccessCompleted", "function")) {
    GallagherNative.automaticAccessDelegate.onAccessCompleted(${reader.wrap()}, ${resultValue.orNullLiteral()}, ${errorValue.orNullLiteral()})
}
"""
            )
        }
    }

    /**
     * Required by the listener interface; the event is ignored.
     */
    override fun onReturnToReaderRequired(reader: Reader) {
        // We don't use this feature
    }

    override fun onReturnedToReader(reader: Reader) {
        // We don't use this feature
    }

    /**
     * Dropped like the access events when the page is not ready and loaded; the update type is
     * passed as a quoted string.
     */
    override fun onReaderUpdated(reader: ReaderAttributes, readerUpdateType: ReaderUpdateType) {

        synchronized(lock) {
            if (!mWebAppIsReady || !mWebAppScriptsLoaded) {
                return
            }
        }

        if (mWebView != null) {
            evaluateJavaScript(
                mWebView!!, """
if(GallagherNative.__check("onReaderUpdated", "function")) {
    GallagherNative.onReaderUpdated(${reader.wrap()}, '${readerUpdateType.stringValue()}')
}
"""
            )
        }
    }

    // endregion

    /**
     * All messages coming from the JavaScript layer come via this
     * function; each message names a method and carries a promiseId.
     */
    @JavascriptInterface
    fun __postMessage(jsonMessageBody: String) {

        // Parse the passed body
        val args = JSONObject(jsonMessageBody)

        // A malformed body makes the JSONObject constructor throw JSONException before any
        // dispatch.
        val action = args.optStringNullable("method")
        val promiseId = args.optStringNullable("promiseId")

        // Both fields are required even for messages that get no reply, such as log calls.
        if (action == null || promiseId == null) {
            LOG.error(
                "invalid method dispatched, doesn't have either 'method' or 'promiseId' - \"$jsonMessageBody\""
            )
            return
        }

        when (action) {

            "logVerbose" -> {
                val message =
                    args.optStringNullable("message") ?: throw FatalError("js wrapper didn't pass message")

                // Page log lines go to the separate "js" logger, kept apart from this class's own
                // log.
                JS_LOG.debug(message)
            }

            "logInfo" -> {
                val message =
                    args.optStringNullable("message") ?: throw FatalError("js wrapper didn't pass message")

                JS_LOG.info(message)
            }

            "logWarn" -> {
                val message =
                    args.optStringNullable("message") ?: throw FatalError("js wrapper didn't pass message")

                JS_LOG.warn(message)
            }

            "logError" -> {
                val message =
                    args.optStringNullable("message") ?: throw FatalError("js wrapper didn't pass message")

                JS_LOG.error(message)
            }

            // region Settings
            "getPersistentUrl" -> {
                getPersistentUrl(promiseId)
            }

            "setPersistentUrl" -> {
                val persistentUrl = args.optStringNullable("persistentUrl")
                    ?: throw FatalError("js wrapper didn't pass persistentUrl")

                setPersistentUrl(persistentUrl)
            }

            "setUnsafeAreaColor" -> {
                val color = args.optStringNullable("color") ?: throw FatalError(
                    "js wrapper didn't pass color as string"
                )
                // A missing theme defaults to "light"; the colour has to be present.
                val theme = args.optString("theme", "light")

                updateTheme(color, theme)
            }

            "openExternalLink" -> {
                // optString returns an empty string for a missing key, which is logged and
                // ignored.
                var extURL = args.optString("extURL")
                if (extURL.isNotEmpty()) {
                    openExternalLink(extURL)
                } else {
                    LOG.warn("js wrapper didn't pass URL")
                }
            }

            "openThirdPartyApp" -> {
                var appLink = args.optString("appLink")
                if (appLink.isNotEmpty()) {
                    openThirdPartyApp(appLink)
                } else {
                    LOG.warn("js wrapper didn't pass appLink")
                }
            }

            "goOffline" -> {
                goOffline()
            }

            "queryRecoveryAction" -> {
                val key =
                    args.optStringNullable("key") ?: throw FatalError("js wrapper didn't pass key")
                queryRecoveryAction(promiseId, key)
            }

            "attemptRecovery" -> {
                val key =
                    args.optStringNullable("key") ?: throw FatalError("js wrapper didn't pass key")
                attemptRecovery(key)
            }

            "enableDebugBar" -> {
                enableDebugBar()
            }

            "shareLogFiles" -> {
                shareLogFiles()
            }
            // endregion

            // region MobileAccess
            "queryCardReadingCapabilities" -> {
                queryCardReadingCapabilities(promiseId)
            }

            "readCard" -> {
                // -1 is the missing-value sentinel and becomes null, meaning no site filter;
                // uidOnly defaults to true.
                val siteIdentifier = args.optInt("siteIdentifier", -1)
                val uidOnly = args.optBoolean("uidOnly", true)

                readCard(
                    promiseId,
                    when (siteIdentifier) {
                        -1 -> null
                        else -> siteIdentifier
                    },
                    uidOnly
                )
            }

            "stopCard" -> {
                stopCard()
            }

            "encodeCardAddSiteGroup" -> {
                // A missing siteIdentifier is read as 0.
                encodeCardAddSiteGroup(promiseId, args.optInt("siteIdentifier"))
            }

            "getDeviceId" -> {
                getDeviceId(promiseId)
            }

            "localCacheGetActiveVersion" -> {
                val keyUrl =
                    args.optStringNullable("keyUrl") ?: throw FatalError("js wrapper didn't pass keyUrl")
                localCacheGetActiveVersion(promiseId, keyUrl)

            }

            "localCacheActivateVersion" -> {
                val keyUrl =
                    args.optStringNullable("keyUrl") ?: throw FatalError("js wrapper didn't pass keyUrl")
                val version = args.optStringNullable("version") ?: throw FatalError(
                    "js wrapper didn't pass version"
                )
                // Reloading after activation is the default.
                val restartCache = args.optBoolean("restartCache", true)

                localCacheActivateVersion(promiseId, keyUrl, version, restartCache)
            }

            "localCacheRestart" -> {
                try {
                    val keyUrl =
                        args.optStringNullable("keyUrl") ?: throw FatalError("js wrapper didn't pass keyUrl")
                    // A missing key throws FatalError inside the try block, while a malformed URL
                    // is rethrown as FatalError.
                    localCacheRestart(URI(keyUrl))
                } catch (ex: URISyntaxException) {
                    throw FatalError("js wrapper passed malformed keyUrl", ex)
                }
            }

            "localCacheCheckForUpdates" -> {
                val keyUrl =
                    args.optStringNullable("keyUrl") ?: throw FatalError("js wrapper didn't pass keyUrl")
                localCacheCheckForUpdates(keyUrl)
            }

            "localCachePurge" -> {
                // A missing keyUrl passes null, which purges every cached site.
                localCachePurge(promiseId, args.optStringNullable("keyUrl"))
            }

            "isScanning" -> {
                isScanning(promiseId)
            }

            "setScanning" -> {
                val value = args.optBoolean("enabled", false)
                setScanning(value)
            }

            "isAutomaticAccessEnabled" -> {
                isAutomaticAccessEnabled(promiseId)
            }

            "setAutomaticAccessEnabled" -> {
                val value = args.optBoolean("enabled", false)
                setAutomaticAccessEnabled(value)
            }

            "setIsNfcPreferred" -> {
                val value = args.optBoolean("isNfcPreferred", true)
                setIsNfcPreferred(value)
            }

            "setBluetoothBackgroundScanMode" -> {
                // A missing scan mode falls back to foregroundOnly.
                val mode = args.optString("scanMode", "foregroundOnly")
                setBluetoothBackgroundScanMode(mode)
            }

            "setBluetoothConnectionSensitivity" -> {
                val sensitivity = args.optString("sensitivity", "normal")
                setBluetoothConnectionSensitivity(sensitivity)
            }

            "requestAccess" -> {
                val readerObj = (args.optJSONObject("reader") ?: throw FatalError(
                    "js wrapper didn't pass reader object to requestAccess"
                ))
                val delegateId = (args.optStringNullable("delegateId") ?: throw FatalError(
                    "js wrapper didn't pass delegateId to requestAccess"
                ))

                this.requestAccess(readerObj, delegateId)
            }

            "requestReaderAction" -> {
                val readerObj = args.optJSONObject("reader")
                    ?: throw FatalError("js wrapper didn't pass reader object to requestReaderAction")
                val actionObj = args.optJSONObject("action") ?: throw FatalError(
                    "js wrapper didn't pass action object to requestReaderAction"
                )


                requestReaderAction(promiseId, readerObj, actionObj)
            }

            "enumerateReaderActions" -> {
                val readerObj = (args.optJSONObject("reader") ?: throw FatalError(
                    "js wrapper didn't pass reader object to requestReaderAction"
                ))

                this.enumerateReaderActions(promiseId, readerObj)
            }

            "getVersionInfo" -> {
                this.getVersionInfo(promiseId)
            }

            "setNativeScrollEnabled" -> {
                // Requires an actual JSON boolean; the string "true" yields null and throws.
                val enabled = (args.opt("enabled") as? Boolean)
                    ?: throw FatalError("js wrapper didn't pass enabled")
                this.setNativeScrollEnabled(enabled)
            }

            "__readCard_getDiversifiedKeysSucceeded" -> {
                // Expected shape: keys "directory", "card" or decimal app ids, each holding an
                // object of key entries parsed by parseKeys.
                val response = args.optJSONObject("response")
                    ?: throw FatalError("js wrapper didn't pass response")

                // The subscriber is cleared before it is answered, so a second reply finds none
                // and is only logged.
                val hold = getDiversifiedSmbDesfireKeysSubscriber
                if (hold != null) {
                    getDiversifiedSmbDesfireKeysSubscriber = null
                    val appIds = mutableListOf<Desfire.AppId>()
                    val keyNumToKeyData =
                        mutableMapOf<Desfire.AppId, List<Desfire.KeyNumKeyDataPair>>()

                    for (key in response.keys()) {
                        // Only entries holding an object are added
                        val appKeys = response.optJSONObject(key) ?: continue

                        when (key) {
                            "directory" -> {
                                appIds += Desfire.AppId.SMB_DIR_APPID
                                // The directory app gets the read and write keys joined, so
                                // between zero and two key pairs.
                                keyNumToKeyData[Desfire.AppId.SMB_DIR_APPID] =
                                    parseKeys(appKeys.optJSONObject("read")) + parseKeys(appKeys.optJSONObject("write"))
                            }

                            "card" -> {
                                appIds += Desfire.AppId.CARD_LEVEL_APPID
                                keyNumToKeyData[Desfire.AppId.CARD_LEVEL_APPID] =
                                    parseKeys(appKeys.optJSONObject("defaultApp"))
                            }
                            else -> {
                                // Any other key must be a decimal app id; a key that is not
                                // numeric throws NumberFormatException.
                                val appId = Desfire.AppId.fromInt(Integer.parseInt(key, 10))
                                appIds += appId
                                keyNumToKeyData[appId] =
                                    parseKeys(appKeys.optJSONObject("master"))
                            }
                        }
                    }

                    // Emits exactly one key set and then completes, which ends the reader's wait.
                    hold.onNext(
                        ReaderDesfireKeySet(
                            appIds, keyNumToKeyData
                        )
                    )
                    hold.onCompleted()

                } else {
                    LOG.warn("__readCard_getDiversifiedKeysSucceeded invoked when subscriber is gone?")
                }
            }

            "__readCard_getDiversifiedKeysFailed" -> {
                val hold = getDiversifiedSmbDesfireKeysSubscriber
                if (hold != null) {
                    getDiversifiedSmbDesfireKeysSubscriber = null
                    // Fails the waiting reader with an error named after the method.
                    hold.onError(FatalError(action))
                } else {
                    LOG.warn("__readCard_getDiversifiedKeysFailed invoked when subscriber is gone?")
                }
            }
            // endregion

            // region Notifications from Wallet layer
            "getNotificationToken" -> {
                getNotificationToken(promiseId)
            }

            "localNotificationTest" -> {
                localNotificationTest(args.optBoolean("isCritical", false))
            }

            "uploadNotificationToken" -> {
                uploadNotificationToken()
            }

            "requestNotifications" -> {
                // Accepts only a real boolean; anything else counts as false.
                val includeCritical = args.opt("includeCritical") as? Boolean

                requestNotifications(includeCritical ?: false)
            }

            "areNotificationsEnabled" -> {
                areNotificationsEnabled(promiseId)
            }
            // endregion

            // region CcpEndUserApp methods
            "getCredentials" -> {
                getCredentials(promiseId)
            }

            "registerCredential" -> {
                val invitationUrl = args.optStringNullable("invitationUrl")
                    ?: throw FatalError("js wrapper didn't pass invitationUrl")

                registerCredential(promiseId, invitationUrl)
            }

            "__registerCredential_selectSecondFactor" -> {

                // Only the presence of succeeded is checked; a value that is not a boolean reads
                // as false.
                if (!args.has("succeeded")) {
                    throw FatalError("js wrapper didn't pass succeeded to __registerCredential_selectSecondFactor")
                }

                this.__registerCredential_selectSecondFactor(
                    args.optBoolean("succeeded", false),
                    args.optStringNullable("authenticationType")
                )
            }

            "__registerCredential_verifySmsCode" -> {

                // A missing code reads as -1 and throws, so -1 itself can never be sent as a code.
                val verificationCode = args.optInt("verificationCode", -1)
                if (verificationCode == -1) {
                    throw FatalError("js wrapper didn't pass verificationCode to __registerCredential_verifySmsCode")
                }

                this.__registerCredential_verifySmsCode(promiseId, verificationCode)
            }

            "deleteCredential" -> {
                val credentialId = (args.optStringNullable("credentialId") ?: throw FatalError(
                    "js wrapper didn't pass credentialId"
                ))

                this.deleteCredential(promiseId, credentialId)
            }

            "authenticateCredential" -> {
                val credentialId = (args.optStringNullable("credentialId") ?: throw FatalError(
                    "js wrapper didn't pass credentialId"
                ))

                // isSecondFactor defaults to true when the page leaves it out.
                this.authenticateCredential(
                    promiseId, credentialId, args.optBoolean("isSecondFactor", true)
                )
            }
            // endregion

            else -> {
                // Unknown methods are printed to standard output and get no reply.
                print("Unhandled JS request $action")
            }
        }
    }

    /**
     * Accepts only a keyId plus exactly one key string; for example {"keyId": 2, "keys":
     * ["<base64>"]} gives one pair with key number 2, while two keys or a missing keyId give an
     * empty list.
     */
    private fun parseKeys(json: JSONObject?): List<Desfire.KeyNumKeyDataPair> {
        if (json == null) return listOf()

        val keyId = json.optInt("keyId", -1)
        val keysArr = json.optJSONArray("keys")
        if (keyId != -1 && keysArr != null && keysArr.length() == 1) {
            val s = (keysArr.optStringNullable(0) ?: return listOf())
            val key = Base64.decode(s)
            return listOf(Desfire.KeyNumKeyDataPair(keyId, key))
        } else {
            return listOf()
        }
    }

    companion object {

        /** The default timeout period for processing network requests. */
        const val DEFAULT_NETWORK_REQUEST_TIMEOUT = 10

        /**
         * Logger for lines the page sends through the log methods.
         */
        private val JS_LOG = LoggerFactory.getLogger("js")
        private val LOG = LoggerFactory.getLogger(GallagherJavascriptInterface::class.java)
    }

    /**
     * Subscription to the cache's event stream, made in init.
     */
    private var mCacheEventSubscription: Subscription? = null

    /**
     * Runs after every property declared above it; cache events and SDK callbacks may reach
     * sendOfflineCacheEvent or onStateChanged straight away, and they need the lock and buffers to
     * exist already.
     */
    init {
        mMobileAccess.addSdkStateListener(this)
        mMobileAccess.addAutomaticAccessListener(this)
        mMobileAccess.addReaderUpdateListener(this)

        // Every cache event goes through sendOfflineCacheEvent, which buffers, forwards or handles
        // it natively.
        mCacheEventSubscription = mCache.event.subscribe { evt ->
            sendOfflineCacheEvent(evt)
        }

        // The token fetch starts at construction, so mFirebaseToken may still be null when the
        // page first asks for it.
        getFirebaseToken()
    }

    /**
     * Cached text of the injected script, filled on the first onPageFinished.
     */
    private var mNativeJs: String? = null
}
