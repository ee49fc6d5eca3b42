/*
 * Drives whole user-visible jobs end to end: each test gets a fresh Phone in start and closes it
 * in stop, acts through views, page messages, pushes, links or reinstalls, then checks what the
 * app did. Page messages go out through post or call as a JSON object whose method name is also
 * its promise id, and call reads the answer back out of the scripts that PageWebView recorded.
 * Waiting means letting the phone run queued work until a condition holds or its time is up, so
 * each assertion relies on the steps before it having already run.
 */
package com.mellarel.sb

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import com.mellarel.security.mobileaccess.MobileAccessProvider
import com.mellarel.stubs.AppRunner
import com.mellarel.stubs.PageWebView
import com.mellarel.stubs.Phone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.slf4j.LoggerFactory
import java.time.Duration

/** The jobs of the app's screens and platform parts, from the launcher, with the OS's and the page's side played by Phone. */
@RunWith(AppRunner::class)
@Config(shadows = [PageWebView::class], qualifiers = "h1000dp")
class ScreenJobsTest {
    /**
     * Replaced by start before each test and closed by stop after it; every helper below reads it,
     * so none of them may run before start.
     */
    private lateinit var phone: Phone
    /**
     * A getter, so each use reads the locator's current preferences rather than a value captured
     * when the test object was built.
     */
    private val preferences get() = ServiceLocator.sharedLocator.preferences
    /**
     * Also a getter; tests set a session cookie on the 8081 host and later check whether a step
     * cleared it.
     */
    private val cookies get() = CookieManager.getInstance()

    @Before
    fun start() {
        phone = Phone()
    }

    @After
    fun stop() = phone.close()

    /**
     * Copies the recorded scripts into a new list first, so later filter, drop and any calls work
     * on a snapshot even if more scripts are recorded meanwhile.
     */
    private fun scripts() = PageWebView.scripts.toTypedArray().toList()

    /**
     * Fails with the searched text as its message if no recorded script contains it by the time
     * idleUntil gives up.
     */
    private fun waitForScript(part: String) = assertTrue(part, phone.idleUntil { scripts().any { part in it } })

    /**
     * Sends a message without reading its answer, then lets queued work run for 300 ms: a
     * condition that is never true makes idleUntil wait out its whole time. Extra arguments must
     * begin with a comma, for example ",\"enabled\":true", so they join the same JSON object.
     */
    private fun post(method: String, args: String = "") {
        phone.post("""{"method":"$method","promiseId":"$method"$args}""").get()
        phone.idleUntil(300) { false }
    }

    /** Posts a page message and gives the value that settles its promise. */
    private fun call(method: String, args: String = ""): String {
        // Counting the scripts before posting restricts the search to scripts recorded after this
        // post, so an earlier answer to the same method is not taken for this one.
        val before = scripts().size
        phone.post("""{"method":"$method","promiseId":"$method"$args}""").get()
        // The answer is the text after this prefix, minus the closing bracket: a resolve script
        // for getNotificationToken ending in ", null)" gives the text null. String answers keep
        // their quotes, which is why callers compare with quoted text or trim the quotes.
        val prefix = "GallagherNative.__resolvePromise(\"$method\", "
        assertTrue(phone.idleUntil { scripts().drop(before).any { it.startsWith(prefix) } })
        return scripts().drop(before).first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")")
    }

    /**
     * Moves the main looper's clock forward by the given time, so main-thread work that is due
     * within it runs.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Finds views in the top activity whose text matches; single makes the test fail when there is
     * no match or more than one.
     */
    private fun click(text: String) {
        val found = ArrayList<View>()
        phone.top.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    @Test
    fun settingsDoneSavesTheChosenUrlAndMainActivityLoadsIt() {
        // Set before the URL changes, so the test can see afterwards that saving a new URL cleared
        // it.
        cookies.setCookie("http://localhost:8081", "session=1")
        // The Settings button sits on the debug bar, so the page turns the bar on first.
        post("enableDebugBar")
        assertEquals(View.VISIBLE, phone.activity.findViewById<View>(R.id.main_tool_bar).visibility)
        click("Settings")
        // Runs the activity start that the click asked for, so top becomes the settings screen.
        phone.startActivities()
        val settings = phone.top as SettingsActivity
        val url = "http://localhost:8081/customer/index.html"
        val history = settings.findViewById<Spinner>(R.id.web_url_history_spinner)
        // The history spinner preselects the URL in use, the fido page, before the customer page
        // is picked from it.
        assertEquals("http://localhost:8081/fido/index.html", history.selectedItem)
        history.setSelection((0 until history.count).first { history.getItemAtPosition(it) == url })
        // Gives the spinner's selection callback time to copy the picked URL into the edit field.
        later(100)
        assertEquals(url, settings.findViewById<EditText>(R.id.web_url_edit_text).text.toString())
        settings.findViewById<Switch>(R.id.verbose_log_enabled_switch).isChecked = true
        settings.findViewById<Switch>(R.id.ble_auto_connect_enabled_switch).isChecked = false
        // The app version shown on the settings screen, the same text getVersionInfo reports to
        // the page.
        assertEquals("0.15.012", settings.findViewById<TextView>(R.id.valueTextView).text)
        // The share button starts a chooser; the intent it wraps must carry the log file through
        // the app's file provider.
        settings.findViewById<Button>(R.id.button).performClick()
        val share = phone.startActivities().single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.parse("content://com.mellarel.sb.fileprovider/logs/GallagherSb.log"),
            share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.first())

        // Only Done keeps the changes; the checks after it cover every setting changed above, plus
        // the cookie clearing a changed URL causes.
        shadowOf(settings).clickMenuItem(R.id.done)
        phone.startActivities()
        assertSame(phone.activity, phone.top)
        assertEquals(url, preferences.webAppUrl)
        assertEquals(url, preferences.webAppUrlHistory.first())
        assertEquals(Level.TRACE, (LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger).level)
        assertFalse(MobileAccessProvider.getInstance().isAutomaticAccessEnabled)
        assertNull(cookies.getCookie("http://localhost:8081"))
        // The chosen page is then loaded from the local server on port 8963 under the same path;
        // the wait is long because the first load of that page can take a while.
        assertTrue(phone.idleUntil(30000) { PageWebView.loads.any { it.startsWith("http://localhost:8963/customer/") } })
    }

    @Test
    fun fiveLogoTapsWithinTwoSecondsShowTheDebugBarWhoseButtonsReloadAndClose() {
        assertTrue(phone.idleUntil(30000) { PageWebView.loads.isNotEmpty() })
        val logo = phone.activity.findViewById<View>(R.id.loading_image_view)
        val bar = phone.activity.findViewById<View>(R.id.main_tool_bar)
        // Five taps 600 ms apart span more than two seconds, so they do not count as one burst and
        // the bar stays hidden.
        repeat(5) { phone.idleUntil(600) { false }; logo.performClick() }
        assertEquals(View.GONE, bar.visibility)
        // Waiting two seconds lets the earlier taps age out, so the next five quick taps count on
        // their own.
        phone.idleUntil(2000) { false }
        repeat(5) { logo.performClick() }
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("Debug Bar Enabled", ShadowToast.getTextOfLatestToast())
        val loads = PageWebView.loads.size
        click("Refresh")
        assertTrue(phone.idleUntil { PageWebView.loads.size > loads })
        click("Close")
        assertEquals(View.GONE, bar.visibility)
        // Close turns off the stored debug-bar flag as well as hiding the view.
        assertFalse(preferences.isDebugBarEnabled)
    }

    @Test
    fun theBackKeyRunsThePageBackHandlerWhileItHasHistoryElseFinishes() {
        // With the value "2" the key goes to the page's back handler and the activity keeps
        // running; with "1" the activity finishes instead.
        phone.pressBack("2")
        waitForScript("GallagherNative.onHandlePhysicalBackButton()")
        assertFalse(phone.activity.isFinishing)
        phone.pressBack("1")
        assertTrue(phone.idleUntil { phone.activity.isFinishing })
    }

    @Test
    fun aTappedPushNotificationReachesThePageOnceItIsReady() {
        // Three pushes: one on the default alerts channel, one asking for criticalAlerts, and one
        // without siteName, which parse rejects, so only two notifications are shown.
        phone.push(mapOf("type" to "alert", "siteGlobalId" to "s1", "siteName" to "HQ", "title" to "Door held open", "body" to "Door 3"))
        later(10)
        phone.push(mapOf("type" to "alarm", "siteGlobalId" to "s1", "siteName" to "HQ", "title" to "Fire"), "criticalAlerts")
        phone.push(mapOf("type" to "alert", "siteGlobalId" to "s1", "title" to "No site name"))
        val shown = phone.notifications()
        assertEquals(listOf("alerts", "criticalAlerts"), shown.map { it.notification.channelId })
        phone.tap(shown[0])
        // Until the page reports that it is ready, the tapped payload is held back and no script
        // delivers it.
        phone.idleUntil(300) { false }
        assertTrue(scripts().none { "onPushNotification(" in it })
        phone.ready()
        waitForScript("""GallagherNative.onPushNotification({"id":"0:""")
        val delivered = scripts().single { "onPushNotification(" in it }
        assertTrue(delivered, delivered.contains(""""title":"Door held open","body":"Door 3"}"""))
        // Tapping took away only the tapped notification; the critical one is still shown.
        assertEquals(listOf("criticalAlerts"), phone.notifications().map { it.notification.channelId })
    }

    @Test
    fun anInvitationLinkReachesThePageAndOtherLinksAreDropped() {
        phone.ready()
        waitForScript("__raiseOnNativeReady")
        // A link outside the invitations path is dropped, so openLink gives null; the bare
        // invitations path is still accepted.
        assertNull(phone.openLink("https://localhost:8081/other/abc123"))
        assertNotNull(phone.openLink("https://localhost:8081/invitations/"))
        assertNotNull(phone.openLink("https://localhost:8081/invitations/abc123"))
        waitForScript("onUrlOpen(")
        phone.idleUntil(300) { false }
        // Only one onUrlOpen script reached the page, for abc123, so the accepted bare invitations
        // link was not passed on. Slashes come escaped as in JSON strings, and each script is cut
        // to the text between its opening brace and its first semicolon.
        assertEquals(listOf("""GallagherNative.onUrlOpen("https:\/\/localhost:8081\/invitations\/abc123")"""),
            scripts().filter { "onUrlOpen(" in it }.map { it.substringAfter("{ ").substringBefore(";") })
    }

    @Test
    fun aLocationPermissionRefusedForGoodLeadsToTheAppSettings() {
        // Sent as extra JSON arguments, so it begins with a comma.
        val key = ",\"key\":\"bleErrorNoLocationPermission\""
        // Before any refusal the answer is to prompt at once.
        assertEquals("\"promptImmediateRecovery\"", call("queryRecoveryAction", key))
        post("attemptRecovery", key)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), phone.permissionPrompt()!!.requestedPermissions.toList())
        // Refusing without asking again turns the next answer into jumpToSettings, and recovery
        // then opens the app's details screen instead of prompting.
        phone.answerPrompt(allow = false, askAgain = false)
        assertEquals("\"jumpToSettings\"", call("queryRecoveryAction", key))
        post("attemptRecovery", key)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.startActivities().single().action)
    }

    @Test
    fun notificationSettingsTestNotificationsAndTheToken() {
        // Parsing and printing the answer again removes spacing differences before the comparison.
        assertEquals("""{"alerts":true,"criticalAlerts":true}""", JSONObject(call("areNotificationsEnabled")).toString())
        post("localNotificationTest", ",\"isCritical\":true")
        assertEquals(listOf("criticalAlerts"), phone.notifications().map { it.notification.channelId })
        post("localNotificationTest", ",\"isCritical\":false")
        // After the second test only the alerts notification is listed, so the critical one did
        // not stay beside it.
        assertEquals(listOf("alerts"), phone.notifications().map { it.notification.channelId })

        phone.setNotificationsEnabled(false)
        // Turning notifications off makes the app tell the page unasked: alerts becomes false,
        // criticalAlerts stays true, and a recovery action is included.
        waitForScript("""GallagherNative.onNotificationsEnabled({"alerts":false,"criticalAlerts":true,"recoveryAction":"jumpToSettings"})""")
        // While notifications are off, the request shows the platform prompt; once they are on
        // again, the same call opens the app's details screen.
        post("requestNotifications", ",\"includeCritical\":false")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), phone.permissionPrompt()!!.requestedPermissions.toList())
        phone.setNotificationsEnabled(true)
        post("requestNotifications", ",\"includeCritical\":false")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.startActivities().single().action)

        // No token exists until the phone issues one, so the answer is null.
        assertEquals("null", call("getNotificationToken"))
        phone.issueToken("fcm-token-1")
        phone.idleUntil(300) { false }
        // The answer is a quoted Base64 string whose decoded text is a JSON object.
        val token = JSONObject(String(java.util.Base64.getDecoder().decode(call("getNotificationToken").trim('"'))))
        assertEquals("CcpEndUserApp}fcm-token-1", token.getString("notificationToken"))
    }

    @Test
    fun backgroundScanningRunsTheServiceWithItsOngoingNotificationUntilForegroundOnly() {
        // Scanning is turned on first and a background mode is chosen after it; together they
        // start the service whose notification is checked below.
        post("setScanning", ",\"enabled\":true")
        post("setBluetoothBackgroundScanMode", ",\"scanMode\":\"lowPower\"")
        val shown = phone.notifications().single().notification
        assertEquals(Application.FOREGROUND_NOTIFICATION_CHANNEL_ID, shown.channelId)
        // FLAG_ONGOING_EVENT marks a notification that the user cannot dismiss while the service
        // runs.
        assertTrue(shown.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        post("setBluetoothBackgroundScanMode", ",\"scanMode\":\"foregroundOnly\"")
        // foregroundOnly stops the service, and its notification goes away with it.
        assertTrue(phone.notifications().isEmpty())
    }

    @Test
    fun anOlderStoredVersionRunsItsMigrationsOnceAndTheSameVersionNone() {
        // Waits for the first load so files exist under www for the reinstall to remove.
        assertTrue(phone.idleUntil(30000) { PageWebView.loads.isNotEmpty() })
        val www = phone.activity.noBackupFilesDir.resolve("www")
        assertTrue(www.walk().any { it.isFile })
        cookies.setCookie("http://localhost:8081", "session=1")
        // A host-only URL, so the test can see a migration add the customer page path to it.
        preferences.webAppUrl = "https://app.example"
        // Acts as an upgrade from a stored 0.5.0, below every migration gate: the URL gains its
        // path, cookies are cleared and the installed files are removed.
        phone.installOver("0.5.0")
        assertEquals("https://app.example/customer/index.html", preferences.webAppUrl)
        assertNull(cookies.getCookie("http://localhost:8081"))
        assertTrue(www.walk().none { it.isFile })
        // The current version is recorded, so installing over it again runs no migration.
        assertEquals(BuildConfig.VERSION_NAME, preferences.lastApplicationVersion)

        cookies.setCookie("http://localhost:8081", "session=1")
        preferences.webAppUrl = "http://localhost:8081/operations/index.html"
        // Installing over the same version leaves both the URL and the cookie as they were.
        phone.installOver(BuildConfig.VERSION_NAME)
        assertEquals("http://localhost:8081/operations/index.html", preferences.webAppUrl)
        assertEquals("session=1", cookies.getCookie("http://localhost:8081"))
    }
}
