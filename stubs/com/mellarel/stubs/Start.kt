package com.mellarel.stubs

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.libcardreader.hexStringToByteArray
import com.mellarel.sb.FirebaseNotificationService
import com.mellarel.sb.NfcReturnToReaderActivity
import com.mellarel.sb.R
import com.mellarel.sb.SettingsActivity
import com.mellarel.security.mobileaccess.MobileAccessProvider
import com.mellarel.security.mobileaccess.SimulatedSite
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.slf4j.LoggerFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The start's host program (./start.sh runs it): plays the phone's OS and the page in the app's WebView. It starts the
 * stand-ins (web app host on 8081, Sentry endpoint on 8964, access cloud on 8965, the phone's fingerprint sensor and
 * key store, the site's door readers, the cards the phone is held to), launches the app, then reads lines from
 * standard input: a JSON line goes to GallagherNative.__postMessage as the page's script sends it, a !command does what
 * the OS, a device or the page would (commands below; each job that needs one adds one). Every script the app evaluates into the page is printed as [js].
 * start.args "wrong-hash": the web app host first serves a file whose hash does not match.
 */
@RunWith(AppRunner::class)
@Config(shadows = [PageWebView::class, SimulatedIsoDep::class])
class Start {
    private lateinit var phone: Phone
    private lateinit var cloud: AccessCloud
    private lateinit var site: SimulatedSite
    private val app get() = RuntimeEnvironment.getApplication()
    private var returnToReader: NfcReturnToReaderActivity? = null
    private var notifications = listOf<String>()
    private var running = true

    /** The cards of !card: an SMB card with site groups 100 and 200, a DESFire card without the SMB directory. */
    private val cards = mapOf("smb" to SmbCards.card(hexStringToByteArray("04a1b2c3d4e5f6"), 100, 200),
        "plain" to SimulatedDesfireCard(hexStringToByteArray("04112233445566"), ByteArray(16)))

    private val commands: Map<String, (List<String>) -> Unit> = linkedMapOf(
        // The injected script has run and the web app reports ready.
        "ready" to { _ -> phone.ready() },
        // The web app host offers another version: !publish <version> [wrong-hash | force]
        "publish" to { a -> phone.webAppHost.publish(a[0], a.getOrNull(1) == "wrong-hash", a.getOrNull(1) == "force") },
        // Prints the main screen: which view shows, the loading view's error and buttons, the status bar, the scroll bars;
        // !view retry | share taps the loading view's Retry or Share logs button first.
        "view" to { a ->
            when (a.getOrNull(0)) {
                "retry" -> phone.activity.findViewById<View>(R.id.retry_button).performClick()
                "share" -> phone.activity.findViewById<View>(R.id.share_logs_button).performClick()
            }
            phone.idle()
            printMainScreen()
        },
        // The access cloud invites the phone's user to a site: prints the invitation link and the SMS. !invite [facilityId [name]]
        "invite" to { a -> cloud.invite(a.getOrNull(0)?.toInt() ?: 4711, a.drop(1).joinToString(" ").ifEmpty { "Head office" }) },
        // The user touches the fingerprint sensor at the prompt the app shows.
        "fingerprint" to { _ -> if (!Fingerprint.touch()) println("[start] no fingerprint prompt is showing") },
        // The push service hands the app a new token: !token <token>
        "token" to { a -> Robolectric.setupService(FirebaseNotificationService::class.java).onNewToken(a[0]) },
        // A BLE door reader of the site comes into range (signal strength in dBm, -35 by default: automatic range) or
        // leaves: !reader front|back near [rssi] | !reader front|back away
        "reader" to { a ->
            val reader = if (a.getOrNull(0) == "back") site.back else site.front
            if (a.getOrNull(1) == "away") reader.takeAway() else reader.bringIntoRange(a.getOrNull(2)?.toInt() ?: -35)
        },
        // The phone is held to the site's NFC reader, lifted, held again: !nfc tap | !nfc lift
        "nfc" to { a -> if (a.getOrNull(0) == "lift") site.side.lift() else site.side.tap() },
        // The phone locks; !unlock: the user unlocks it.
        "lock" to { _ -> shadowOf(app.getSystemService(KeyguardManager::class.java)).setinRestrictedInputMode(true) },
        "unlock" to { _ ->
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setinRestrictedInputMode(false)
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        },
        // The phone is held to a card while the app reads cards: !card smb|plain
        "card" to { a ->
            val card = cards[a.getOrElse(0) { "smb" }] ?: return@to println("[start] cards: ${cards.keys}")
            if (shadowOf(NfcAdapter.getDefaultAdapter(app)).isInReaderMode) card.present(phone.activity)
            else println("[start] the app is not reading cards")
        },
        // The debug bar: !debugbar [taps <n> [<ms between>] | refresh | settings | close] taps the logo or a button.
        "debugbar" to { a -> debugBar(a) },
        // The Settings screen (!debugbar settings opens it):
        // !settings [url <text> | history <n> | verbose on|off | ble on|off | share | done | back]
        "settings" to { a -> settings(a) },
        // The back key; the page answers the app's question for its history length: !back <length>
        "back" to { a -> phone.pressBack(a.getOrElse(0) { "1" }); printSystem() },
        // The push server sends a data message (channel: its notification part's): !push [channel] <data JSON>;
        // !push tap <n> taps the n-th notification shown.
        "push" to { a -> push(a) },
        // Another app opens a link: !open <url>
        "open" to { a -> println(if (phone.openLink(a[0]) == null) "[os] no activity of the app takes ${a[0]}" else "[os] the app opens ${a[0]}") },
        // What the app asked the system to show (screens it opened, the permission prompt); the user answers the prompt:
        // !system [allow | deny | deny-always]
        "system" to { a -> system(a) },
        // The user turns the app's notifications on or off in the system settings: !notifications [on | off]
        "notifications" to { a -> notificationSettings(a) },
        // This build is installed over an older one that stored <version>; the app starts again: !upgrade <version>
        "upgrade" to { a ->
            phone.installOver(a[0])
            val preferences = com.mellarel.sb.ServiceLocator.sharedLocator.preferences
            println("[os] the app started again over ${a[0]}: stored version ${preferences.lastApplicationVersion}, web app URL ${preferences.webAppUrl}")
            phone = Phone(webAppUrl = null)
        },
        "quit" to { _ -> running = false },
    )

    @Test
    fun run() {
        // The page's answer to the app's card key request is printed, for the page to post (or another).
        PageWebView.out = { println(it); SmbCards.keyAnswer(it)?.let { answer -> println("[page] the card's keys: $answer") } }
        val sentry = SentryEndpoint().apply { start(5000, true) }
        Fingerprint.enrol()
        cloud = AccessCloud(8965).apply { start(5000, true) }
        // The SDK's trusted-CA setting (AccessCloudClient.TRUSTED_CA_PROPERTY) names the stand-in cloud's CA.
        System.setProperty("com.mellarel.security.mobileaccess.cloudCaCertificate", cloud.caCertificate.path)
        phone = Phone(wrongHash = "wrong-hash" in System.getProperty("start.args", ""))
        // The phone's Bluetooth is on, with location and the app's permissions; the site's doors are at the cloud's
        // default site and are given each credential it registers.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        // NFC is on (the feature is there from the process start, AppRunner).
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON))
        site = SimulatedSite(app, cloud.appId, 4711)
        cloud.onRegistered = { credential, response, challenge -> site.enrol(credential.id, response, challenge) }
        println("[start] web app host on 8081, Sentry endpoint on 8964, access cloud on 8965; type a JSON line or one of: " +
            commands.keys.joinToString(" ") { "!$it" })
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "stdin") {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put("!quit")
        }
        while (running) {
            phone.idle()
            showDoorScreens()
            val line = input.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: continue
            when {
                line.startsWith("{") -> phone.post(line)
                line.startsWith("!") -> {
                    val words = line.drop(1).split(Regex("\\s+"))
                    // A command that fails is told, and the start goes on.
                    try {
                        commands[words[0]]?.invoke(words.drop(1)) ?: println("[start] unknown command $line")
                    } catch (e: Exception) {
                        println("[start] error from $line: $e")
                    }
                }
                line.isNotEmpty() -> println("[start] a line is a JSON message or a !command")
            }
        }
        phone.close()
        sentry.stop()
        cloud.stop()
    }

    /** The OS's part in the door jobs: opens NfcReturnToReaderActivity when the app starts it, tells when it closes, and prints the notifications shown. */
    private fun showDoorScreens() {
        val next = shadowOf(app).peekNextStartedActivity()
        if (next?.component?.className == NfcReturnToReaderActivity::class.java.name) {
            shadowOf(app).nextStartedActivity
            // Frames at their time, so that the activity's endless animation lets the looper idle.
            ShadowChoreographer.setPaused(true)
            returnToReader = Robolectric.buildActivity(NfcReturnToReaderActivity::class.java, next).setup().get()
            println("[start] NfcReturnToReaderActivity opened")
        }
        if (returnToReader?.isFinishing == true) {
            returnToReader = null
            println("[start] NfcReturnToReaderActivity closed")
        }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        if (shown != notifications) println("[notifications] $shown")
        notifications = shown
    }

    private fun printMainScreen() {
        val activity = phone.activity
        fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val shown = if (shows(R.id.main_web_view)) "web view" else if (shows(R.id.loading_view)) "loading view" else "nothing"
        val error = activity.findViewById<TextView>(R.id.error_text_view).text
        val buttons = listOf(R.id.retry_button to "Retry", R.id.share_logs_button to "Share logs").filter { shows(it.first) }
        val lightIcons = activity.window.decorView.windowInsetsController?.systemBarsAppearance ?: 0
        println("[view] $shown; error text \"$error\"; buttons ${buttons.map { it.second }}; status bar " +
            "#%06X%s; scroll bars %s".format(activity.window.statusBarColor and 0xFFFFFF,
                if (lightIcons and android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0) " (dark icons)" else "",
                if (phone.webView.isVerticalScrollBarEnabled) "on" else "off"))
    }

    private fun buttons(view: View): List<Button> =
        if (view is Button) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { buttons(g.getChildAt(it)) } } ?: listOf()

    private fun debugBar(a: List<String>) {
        val activity = phone.activity
        when (a.getOrNull(0)) {
            null -> {}
            "taps" -> repeat(a.getOrElse(1) { "5" }.toInt()) {
                if (it > 0) phone.idleUntil(a.getOrElse(2) { "0" }.toLong()) { false }
                activity.findViewById<View>(R.id.loading_image_view).performClick()
            }
            else -> buttons(activity.findViewById(R.id.main_tool_bar)).first { it.text.toString().equals(a[0], true) }.performClick()
        }
        phone.idle()
        val shown = activity.findViewById<View>(R.id.main_tool_bar).visibility == View.VISIBLE
        println("[view] debug bar ${if (shown) "shown" else "hidden"}; last toast: ${ShadowToast.getTextOfLatestToast()}")
        printSystem()
    }

    private fun settings(a: List<String>) {
        val settings = phone.top as? SettingsActivity ?: return println("[start] Settings is not open (!debugbar settings opens it)")
        val rows = settings.findViewById<RecyclerView>(R.id.recyclerView)
        // The user scrolls the list until the row with the view shows.
        fun <T : View> row(id: Int): T {
            for (position in 0..rows.adapter!!.itemCount) {
                phone.idle()
                settings.findViewById<T>(id)?.let { return it }
                rows.scrollToPosition(position)
            }
            throw IllegalStateException("no row with ${settings.resources.getResourceEntryName(id)}")
        }
        fun switch(name: String) = row<Switch>(if (name == "verbose") R.id.verbose_log_enabled_switch else R.id.ble_auto_connect_enabled_switch)
        when (a.getOrNull(0)) {
            "url" -> row<EditText>(R.id.web_url_edit_text).setText(a[1])
            "history" -> row<Spinner>(R.id.web_url_history_spinner).setSelection(a[1].toInt())
            "verbose", "ble" -> switch(a[0]).isChecked = a[1] == "on"
            "share" -> row<Button>(R.id.button).performClick()
            "done" -> shadowOf(settings).clickMenuItem(R.id.done)
            "back" -> settings.onBackPressedDispatcher.onBackPressed()
        }
        phone.idle()
        if (!settings.isFinishing) {
            val url = row<EditText>(R.id.web_url_edit_text).text
            val spinner = row<Spinner>(R.id.web_url_history_spinner)
            val history = (0 until spinner.count).map { spinner.getItemAtPosition(it) }
            val verbose = switch("verbose").isChecked
            val button = row<Button>(R.id.button).text
            val value = row<TextView>(R.id.valueTextView)
            val label = (value.parent as View).findViewById<TextView>(R.id.labelTextView).text
            println("[settings] URL \"$url\"; history shows \"${spinner.selectedItem}\" (${history.size} entries); verbose logging " +
                "${if (verbose) "on" else "off"}; button \"$button\"; $label ${value.text}; BLE auto-connect ${if (switch("ble").isChecked) "on" else "off"}")
        }
        printSystem()
        if (settings.isFinishing) {
            val preferences = com.mellarel.sb.ServiceLocator.sharedLocator.preferences
            val sdk = MobileAccessProvider.getInstance()
            val history = preferences.webAppUrlHistory
            println("[settings] closed; web app URL ${preferences.webAppUrl}; history ${history.take(2)}… (${history.size} entries); root log level " +
                "${(LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger).level}; " +
                "automatic access ${sdk.isAutomaticAccessEnabled}; scanning ${sdk.isScanning}")
        }
    }

    private fun push(a: List<String>) {
        if (a.getOrNull(0) == "tap") {
            phone.notifications().getOrNull(a.getOrElse(1) { "1" }.toInt() - 1)?.let { phone.tap(it) } ?: println("[os] no notification ${a.getOrNull(1)}")
        } else {
            val channel = a.getOrNull(0)?.takeUnless { it.startsWith("{") }
            val data = JSONObject(a.drop(if (channel == null) 0 else 1).joinToString(" "))
            phone.push(data.keys().asSequence().associateWith { data.getString(it) }, channel)
        }
        printNotifications()
    }

    private fun notificationSettings(a: List<String>) {
        when (a.getOrNull(0)) {
            "on", "off" -> phone.setNotificationsEnabled(a[0] == "on")
        }
        phone.idle()
        printNotifications()
    }

    private fun printNotifications() {
        val shown = phone.notifications().mapIndexed { i, it ->
            "${i + 1}: \"${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}\" / " +
                "\"${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}\" on ${it.notification.channelId}"
        }
        println("[os] notifications ${if (phone.notificationManager.areNotificationsEnabled()) "on" else "off"}; shown: " +
            shown.ifEmpty { listOf("none") }.joinToString("; "))
    }

    private fun system(a: List<String>) {
        when (a.getOrNull(0)) {
            "allow" -> phone.answerPrompt(true)
            "deny" -> phone.answerPrompt(false)
            "deny-always" -> phone.answerPrompt(false, askAgain = false)
        }
        printSystem()
    }

    /** Prints the screens that the app asked the system to open since the last look, the app's top screen and the prompt. */
    private fun printSystem() {
        phone.startActivities().forEach { println("[os] opened ${describe(it)}") }
        println("[os] on top: ${phone.top.javaClass.simpleName}${if (phone.top.isFinishing) " (finishing)" else ""}" +
            (phone.permissionPrompt()?.let { "; permission prompt: ${it.requestedPermissions.joinToString()}" } ?: ""))
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            ?: return listOfNotNull(intent.action, intent.data, intent.type, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)).joinToString(" ")
        return "chooser \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": ${describe(inner)}"
    }
}
