package com.mellarel.stubs

import android.app.Activity
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.mellarel.sb.R
import com.mellarel.sb.ServiceLocator
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Stands in for the phone that runs the app (in a test or the start, under AppRunner and PageWebView): with the web
 * app URL setting pointed at the web app host stand-in, it launches the app's launcher activity, runs the main looper
 * in real time, and calls the page's side of the bridge (the @JavascriptInterface methods of the object the app
 * injects as GallagherNative) on a JavaBridge thread, as the WebView does for the page's scripts.
 */
class Phone(webAppUrl: String = "http://localhost:8081/fido/index.html", wrongHash: Boolean = false) {
    val webAppHost = WebAppHost().apply {
        this.wrongHash = wrongHash
        start(5000, true)
    }
    val activity: Activity
    val webView: WebView
    private val javaBridge = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge").apply { isDaemon = true } }
    private var lastIdle = System.nanoTime()

    init {
        ServiceLocator.sharedLocator.preferences.webAppUrl = webAppUrl
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        webView = activity.findViewById(R.id.main_web_view)
    }

    /** Runs the main looper with the time that passed since it last ran. */
    fun idle() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastIdle))
        lastIdle = now
    }

    /** Runs the main looper until condition holds (true) or timeoutMs pass (false). */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Calls GallagherNative.<method>(args) as the page's script would; an exception comes back as the page's error. */
    fun page(method: String, vararg args: Any): Future<*> = javaBridge.submit {
        val bridge = shadowOf(webView).getJavascriptInterface("GallagherNative")
        val target = bridge.javaClass.methods.first {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        try {
            target.invoke(bridge, *args)
        } catch (e: InvocationTargetException) {
            PageWebView.out?.invoke("[page] error from GallagherNative.$method: ${e.cause}")
            throw e.cause!!
        }
    }

    fun post(json: String) = page("__postMessage", json)

    /** The page's scripts are loaded and the web app is ready. */
    fun ready() {
        page("webAppScriptsLoaded")
        page("webAppReady", true)
    }

    /** Ends the app's process: its servers stop and its static state goes. */
    fun close() {
        webAppHost.stop()
        ServiceLocator.sharedLocator.httpService.stop()
        ServiceLocator::class.java.getDeclaredField("sSharedLocator").apply { isAccessible = true }.set(null, null)
        javaBridge.shutdownNow()
        PageWebView.scripts.clear()
        PageWebView.loads.clear()
    }
}
