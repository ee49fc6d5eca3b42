package com.mellarel.sb

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Build
import android.provider.Settings
import android.webkit.CookieManager
import android.widget.EditText
import com.mellarel.stubs.AppRunner
import com.mellarel.stubs.PageWebView
import com.mellarel.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The rules that the screen jobs rest on: recovery per permission state and API level, migration gates, settings kept by Done. */
@RunWith(AppRunner::class)
@Config(shadows = [PageWebView::class], qualifiers = "h1000dp")
class ScreenRulesTest {
    private lateinit var phone: Phone
    private val main get() = phone.activity as MainActivity
    private val preferences get() = ServiceLocator.sharedLocator.preferences
    private val packageManager get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    private val cookies get() = CookieManager.getInstance()
    private val permissionKeys = arrayOf("notificationsErrorNoPermissions", "bleErrorNoLocationPermission",
        "bleErrorNoBackgroundLocationPermission", "bleErrorNoBluetoothScanPermission")

    @Before
    fun start() {
        phone = Phone()
    }

    @After
    fun stop() = phone.close()

    private fun answers(vararg keys: String) = keys.map { main.queryRecoveryAction(it).stringValue() }

    private fun <T> atApiLevel(level: Int, block: () -> T): T {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        try {
            return block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    private fun prompted() = phone.permissionPrompt()!!.requestedPermissions.toList().also { phone.answerPrompt(allow = false) }

    @Test
    fun recoveryAnswersFollowTheApiLevelAndTheRecordedRefusals() {
        assertEquals(List(4) { "promptImmediateRecovery" }, answers(*permissionKeys))
        assertEquals(listOf("invalid", "promptImmediateRecovery", "invalid", "invalid"), atApiLevel(28) { answers(*permissionKeys) })
        preferences.notificationsPermissionRefused = true
        preferences.locationPermissionsRefused = true
        preferences.bluetoothScanConnectPermissionRefused = true
        assertEquals(List(4) { "jumpToSettings" }, answers(*permissionKeys))
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals(listOf("promptImmediateRecovery"), answers("bleErrorNoLocationPermission"))

        assertEquals(listOf("manualRecoveryRequired", "invalid", "promptImmediateRecovery", "promptImmediateRecovery", "manualRecoveryRequired", "invalid"),
            answers("notificationErrorNoPermission", "notificationErrorDisabled", "bleErrorDisabled", "bleWarningLocationServiceDisabled", "nfcErrorDisabled", "other"))
        val nfcSettings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "NfcSettings" } }
        packageManager.addResolveInfoForIntent(Intent(Settings.ACTION_NFC_SETTINGS), nfcSettings)
        assertEquals(listOf("jumpToSettings"), answers("nfcErrorDisabled"))
    }

    @Test
    fun attemptRecoveryOpensTheSystemScreenOrPromptsForWhatIsMissing() {
        listOf("nfcErrorDisabled", "bleErrorLocationServiceDisabled", "bleErrorDisabled").forEach { main.attemptRecovery(it) }
        assertEquals(listOf(Settings.ACTION_NFC_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS, BluetoothAdapter.ACTION_REQUEST_ENABLE),
            phone.startActivities().map { it.action })
        main.attemptRecovery("bleErrorNoBluetoothScanPermission")
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), prompted())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        main.attemptRecovery("bleErrorNoBluetoothConnectPermission")
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), prompted())
        main.attemptRecovery("bleErrorNoBackgroundLocationPermission")
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), prompted())
        assertFalse(preferences.locationPermissionsRefused)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.attemptRecovery("notificationsErrorNoPermissions")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.startActivities().single().action)
    }

    @Test
    fun eachMigrationHasItsOwnVersionGate() {
        assertTrue(phone.idleUntil(30000) { PageWebView.loads.isNotEmpty() })
        val www = phone.activity.noBackupFilesDir.resolve("www")
        val url = "http://localhost:8081/operations/index.html"
        preferences.webAppUrl = url
        cookies.setCookie("http://localhost:8081", "session=1")
        phone.installOver("0.7.18")
        assertTrue(www.walk().any { it.isFile } && cookies.hasCookies())
        phone.installOver("0.5.11")
        assertTrue(www.walk().none { it.isFile } && cookies.hasCookies())
        phone.installOver("0.5.10")
        assertFalse(cookies.hasCookies())
        assertEquals(url, preferences.webAppUrl)
    }

    @Test
    fun settingsChangesAreKeptOnlyByDoneAndAnUnchangedUrlPurgesNothing() {
        cookies.setCookie("http://localhost:8081", "session=1")
        fun openSettings(): SettingsActivity {
            main.onSettingsClicked(main.window.decorView)
            phone.startActivities()
            return phone.top as SettingsActivity
        }
        var settings = openSettings()
        settings.findViewById<EditText>(R.id.web_url_edit_text).setText("http://localhost:8081/customer/index.html")
        settings.onBackPressedDispatcher.onBackPressed()
        phone.startActivities()
        assertEquals("http://localhost:8081/fido/index.html", preferences.webAppUrl)
        settings = openSettings()
        assertEquals("http://localhost:8081/fido/index.html", settings.findViewById<EditText>(R.id.web_url_edit_text).text.toString())
        shadowOf(settings).clickMenuItem(R.id.done)
        phone.startActivities()
        assertTrue(cookies.hasCookies())
    }
}
