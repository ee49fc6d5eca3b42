package com.mellarel.stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.mellarel.sb.DefaultPreferences
import com.mellarel.sb.FirebaseNotificationService
import com.mellarel.sb.R
import com.mellarel.sb.ServiceLocator
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Stands in for the phone that runs the app (in a test or the start, under AppRunner and PageWebView): with the web
 * app URL setting pointed at the web app host stand-in, it launches the app's launcher activity, runs the main looper
 * in real time, and calls the page's side of the bridge (the @JavascriptInterface methods of the object the app
 * injects as GallagherNative) on a JavaBridge thread, as the WebView does for the page's scripts. It also does what the
 * OS does with the activities the app starts, its notifications, permission prompts and key presses. A null webAppUrl
 * leaves the stored setting.
 */
class Phone(webAppUrl: String? = "http://localhost:8081/fido/index.html", wrongHash: Boolean = false) {
    val webAppHost = WebAppHost().apply {
        this.wrongHash = wrongHash
        start(5000, true)
    }
    private val main: ActivityController<Activity>
    val activity: Activity
    val webView: WebView

    /** The app's activities opened above the launcher activity, the top one last. */
    private val above = mutableListOf<ActivityController<Activity>>()
    val top: Activity get() = above.lastOrNull()?.get() ?: activity
    private val app = RuntimeEnvironment.getApplication()
    val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    private var answeredPrompt: PermissionsRequest? = null
    private val javaBridge = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge").apply { isDaemon = true } }
    private var lastIdle = System.nanoTime()

    init {
        if (webAppUrl != null) ServiceLocator.sharedLocator.preferences.webAppUrl = webAppUrl
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        main = Robolectric.buildActivity(activityClass(launch), launch)
        activity = main.setup().get()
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

    /** The page answers the latest evaluated script that contains part with value (its result, as JSON text). */
    fun answer(part: String, value: String): Boolean {
        val script = PageWebView.unanswered.keys.toList().lastOrNull { part in it } ?: return false
        PageWebView.out?.invoke("[page] answers $value")
        PageWebView.unanswered.remove(script)?.onReceiveValue(value)
        return true
    }

    /** The back key is pressed; the page answers the app's question for its history with historyLength. */
    fun pressBack(historyLength: String) {
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idleUntil(2000) { answer("onHandleReturnHistory()", historyLength) }
    }

    /**
     * Does what the OS does with the activities that the app started since the last call, and gives back those that
     * are not the app's (system screens, choosers). The launcher activity (singleTask) gets its intent through
     * onNewIntent; another of the app's activities opens on top of the paused one below. A finished activity on top
     * closes and the one below resumes.
     */
    fun startActivities(): List<Intent> {
        val others = mutableListOf<Intent>()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed() // the latest comes first
        for (intent in started) {
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue // the prompt: permissionPrompt()
            when (intent.component?.takeIf { it.packageName == app.packageName }?.className) {
                null -> others += intent
                activity.javaClass.name -> main.newIntent(intent)
                else -> {
                    (above.lastOrNull() ?: main).pause()
                    above += Robolectric.buildActivity(activityClass(intent), intent).setup()
                }
            }
        }
        while (above.isNotEmpty() && above.last().get().isFinishing) {
            above.removeAt(above.size - 1).pause().stop().destroy()
            (above.lastOrNull() ?: main).resume()
        }
        return others
    }

    /** The OS routes a link (ACTION_VIEW) to the app's activity that declares it, or to none: the resolved intent or null. */
    fun openLink(url: String): Intent? {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.queryIntentActivities(intent, 0).firstOrNull { it.activityInfo.packageName == app.packageName }
            ?: return null
        intent.setClassName(app, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(intent)
        startActivities()
        return intent
    }

    /**
     * The push server sends a data message (data; channel: its notification part's channel), which the platform hands
     * to the app's messaging service.
     */
    fun push(data: Map<String, String>, channel: String? = null) {
        val message = Bundle().apply {
            putString("google.message_id", "0:${System.nanoTime()}")
            data.forEach { (key, value) -> putString(key, value) }
            if (channel != null) {
                putString("gcm.n.e", "1")
                putString("gcm.n.android_channel_id", channel)
            }
        }
        Robolectric.buildService(FirebaseNotificationService::class.java).create().get().onMessageReceived(RemoteMessage(message))
    }

    /** The platform issues a new push token to the app's messaging service. */
    fun issueToken(token: String) = Robolectric.buildService(FirebaseNotificationService::class.java).create().get().onNewToken(token)

    /** The notifications the app shows, oldest first. */
    fun notifications(): List<StatusBarNotification> = notificationManager.activeNotifications.sortedBy { it.postTime }

    /** The user taps a notification: its content intent is sent (auto-cancel removes it) and the OS starts what it names. */
    fun tap(notification: StatusBarNotification) {
        notification.notification.contentIntent.send()
        if (notification.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(notification.id)
        startActivities()
    }

    /** The user switches the app's notifications in the system settings: the app goes to the background and back. */
    fun setNotificationsEnabled(enabled: Boolean) {
        main.pause()
        shadowOf(notificationManager).setNotificationsEnabled(enabled)
        main.resume()
    }

    /** The permission prompt that the app shows and the user has not answered yet, or null. */
    fun permissionPrompt(): PermissionsRequest? = shadowOf(top).lastRequestedPermission?.takeIf { it !== answeredPrompt }

    /** The user answers the prompt: allows, or denies (with askAgain false, "don't ask again": no rationale any more). */
    fun answerPrompt(allow: Boolean, askAgain: Boolean = true) {
        val prompt = permissionPrompt() ?: return
        answeredPrompt = prompt
        prompt.requestedPermissions.forEach {
            if (allow) {
                shadowOf(app).grantPermissions(it)
            } else {
                shadowOf(app).denyPermissions(it)
                shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, askAgain)
            }
        }
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The system's answer, as the platform delivers it (it also ends the activity's pending request).
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prompt.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(prompt.requestedPermissions.size) { result })
        shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK, answer)
    }

    /**
     * Installs this build over an older one that stored lastVersion: the app's process ends and starts again with its
     * storage kept (Application.onCreate runs; no activity is launched).
     */
    fun installOver(lastVersion: String) {
        close()
        DefaultPreferences(app).lastApplicationVersion = lastVersion
        app.onCreate()
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    /** Ends the app's process: its servers stop and its static state goes. */
    fun close() {
        // The app's push token request ends with its process: it settles now, so that its callback runs in this one.
        val token = FirebaseMessaging.getInstance().token
        idleUntil(30000) { token.isComplete }
        idleUntil(100) { false }
        // Its activities end with it, and with them their timers (MainActivity's retry countdown would otherwise
        // restart this process's local server in a later one).
        (above.asReversed() + main).forEach { it.close() }
        webAppHost.stop()
        ServiceLocator.sharedLocator.httpService.stop()
        ServiceLocator::class.java.getDeclaredField("sSharedLocator").apply { isAccessible = true }.set(null, null)
        javaBridge.shutdownNow()
        PageWebView.scripts.clear()
        PageWebView.loads.clear()
        PageWebView.unanswered.clear()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
