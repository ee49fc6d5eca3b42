/*
 * Checks the decisions beneath the screen jobs by calling MainActivity, the preferences and
 * RecyclerViewTableAdapter directly, not through page messages. Recovery answers depend on the
 * stored refusal flags, the platform's rationale flag, the API level and whether a settings screen
 * resolves; migrations depend on the stored version. The table adapter reads its counts from
 * source lists, which the test changes before each adapter call that reports the change.
 */
package com.mellarel.sb

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Build
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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

/** The rules that the screen jobs rest on: recovery per permission state and API level, migration gates, settings kept by Done, the table's positions. */
@RunWith(AppRunner::class)
@Config(shadows = [PageWebView::class], qualifiers = "h1000dp")
class ScreenRulesTest {
    private lateinit var phone: Phone
    /**
     * Cast because queryRecoveryAction, attemptRecovery and onSettingsClicked belong to
     * MainActivity.
     */
    private val main get() = phone.activity as MainActivity
    private val preferences get() = ServiceLocator.sharedLocator.preferences
    /**
     * The shadow lets tests fake the rationale flag and what an intent resolves to.
     */
    private val packageManager get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    private val cookies get() = CookieManager.getInstance()
    /**
     * The four keys whose answers depend on a runtime permission; the expected lists below follow
     * this order.
     */
    private val permissionKeys = arrayOf("notificationsErrorNoPermissions", "bleErrorNoLocationPermission",
        "bleErrorNoBackgroundLocationPermission", "bleErrorNoBluetoothScanPermission")

    @Before
    fun start() {
        phone = Phone()
    }

    @After
    fun stop() = phone.close()

    /**
     * Asks MainActivity directly for each key and keeps each answer's string value, in key order.
     */
    private fun answers(vararg keys: String) = keys.map { main.queryRecoveryAction(it).stringValue() }

    /**
     * Fakes Build.VERSION.SDK_INT for the block; finally puts back 35 even when the block throws,
     * so a failed assertion cannot leave later code at the faked level.
     */
    private fun <T> atApiLevel(level: Int, block: () -> T): T {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        try {
            return block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    /**
     * Reads the pending prompt's permissions and refuses them, so the next attemptRecovery opens a
     * new prompt.
     */
    private fun prompted() = phone.permissionPrompt()!!.requestedPermissions.toList().also { phone.answerPrompt(allow = false) }

    @Test
    fun recoveryAnswersFollowTheApiLevelAndTheRecordedRefusals() {
        // At the current level, with no refusals recorded, all four keys can prompt at once.
        assertEquals(List(4) { "promptImmediateRecovery" }, answers(*permissionKeys))
        // At API 28 only the location key applies: notification and Bluetooth scan permissions,
        // and background location as a separate request, arrive in later API levels, so those keys
        // answer invalid.
        assertEquals(listOf("invalid", "promptImmediateRecovery", "invalid", "invalid"), atApiLevel(28) { answers(*permissionKeys) })
        preferences.notificationsPermissionRefused = true
        preferences.locationPermissionsRefused = true
        preferences.bluetoothScanConnectPermissionRefused = true
        // With a refusal recorded for every permission, each key answers jumpToSettings.
        assertEquals(List(4) { "jumpToSettings" }, answers(*permissionKeys))
        // A true rationale flag means the platform would still show the prompt, and for the
        // location key that wins over the recorded refusal.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals(listOf("promptImmediateRecovery"), answers("bleErrorNoLocationPermission"))

        // Keys that are not about a runtime permission; note notificationErrorNoPermission,
        // spelled unlike the first key, needs manual recovery, and an unknown key is invalid.
        assertEquals(listOf("manualRecoveryRequired", "invalid", "promptImmediateRecovery", "promptImmediateRecovery", "manualRecoveryRequired", "invalid"),
            answers("notificationErrorNoPermission", "notificationErrorDisabled", "bleErrorDisabled", "bleWarningLocationServiceDisabled", "nfcErrorDisabled", "other"))
        // Once an activity resolves for the NFC settings action, the NFC key answers
        // jumpToSettings instead of manual recovery.
        val nfcSettings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "NfcSettings" } }
        packageManager.addResolveInfoForIntent(Intent(Settings.ACTION_NFC_SETTINGS), nfcSettings)
        assertEquals(listOf("jumpToSettings"), answers("nfcErrorDisabled"))
    }

    @Test
    fun attemptRecoveryOpensTheSystemScreenOrPromptsForWhatIsMissing() {
        // Each disabled service opens its own system screen, in call order: NFC settings, location
        // settings, then the Bluetooth enable request.
        listOf("nfcErrorDisabled", "bleErrorLocationServiceDisabled", "bleErrorDisabled").forEach { main.attemptRecovery(it) }
        assertEquals(listOf(Settings.ACTION_NFC_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS, BluetoothAdapter.ACTION_REQUEST_ENABLE),
            phone.startActivities().map { it.action })
        main.attemptRecovery("bleErrorNoBluetoothScanPermission")
        // Scan-permission recovery asks for scan and connect together.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), prompted())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // With scan already granted, only the missing connect permission is requested.
        main.attemptRecovery("bleErrorNoBluetoothConnectPermission")
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), prompted())
        main.attemptRecovery("bleErrorNoBackgroundLocationPermission")
        // Background location is asked for together with fine location; refusing with the
        // answerPrompt default records no location refusal.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), prompted())
        assertFalse(preferences.locationPermissionsRefused)
        // With the notification permission already granted, recovery for this key opens the app's
        // details screen rather than a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.attemptRecovery("notificationsErrorNoPermissions")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.startActivities().single().action)
    }

    @Test
    fun eachMigrationHasItsOwnVersionGate() {
        // The first load must finish so www holds files for a migration to remove.
        assertTrue(phone.idleUntil(30000) { PageWebView.loads.isNotEmpty() })
        val www = phone.activity.noBackupFilesDir.resolve("www")
        val url = "http://localhost:8081/operations/index.html"
        preferences.webAppUrl = url
        cookies.setCookie("http://localhost:8081", "session=1")
        // Each installOver acts as an upgrade from an older version, going down: from 0.7.18
        // neither migration runs, from 0.5.11 the installed files go but cookies stay, and from
        // 0.5.10 cookies are cleared too.
        phone.installOver("0.7.18")
        assertTrue(www.walk().any { it.isFile } && cookies.hasCookies())
        phone.installOver("0.5.11")
        assertTrue(www.walk().none { it.isFile } && cookies.hasCookies())
        phone.installOver("0.5.10")
        assertFalse(cookies.hasCookies())
        // A URL that already has a path comes through the migrations unchanged.
        assertEquals(url, preferences.webAppUrl)
    }

    @Test
    fun settingsChangesAreKeptOnlyByDoneAndAnUnchangedUrlPurgesNothing() {
        cookies.setCookie("http://localhost:8081", "session=1")
        // Opens settings through MainActivity's click handler and runs the activity start it asked
        // for.
        fun openSettings(): SettingsActivity {
            main.onSettingsClicked(main.window.decorView)
            phone.startActivities()
            return phone.top as SettingsActivity
        }
        var settings = openSettings()
        settings.findViewById<EditText>(R.id.web_url_edit_text).setText("http://localhost:8081/customer/index.html")
        // Back leaves without saving, so the stored URL, and the field on reopening, still show
        // the fido page.
        settings.onBackPressedDispatcher.onBackPressed()
        phone.startActivities()
        assertEquals("http://localhost:8081/fido/index.html", preferences.webAppUrl)
        settings = openSettings()
        assertEquals("http://localhost:8081/fido/index.html", settings.findViewById<EditText>(R.id.web_url_edit_text).text.toString())
        // Done with the URL unchanged clears no cookies.
        shadowOf(settings).clickMenuItem(R.id.done)
        phone.startActivities()
        assertTrue(cookies.hasCookies())
    }

    @Test
    fun theTableReportsChangesAtPositionsCountingSectionTitlesAndIgnoresATapOnARowBeingRemoved() {
        // The source lists the adapter reads through its delegate; every change to them is made
        // before the matching adapter call, except the final section removal.
        val sections = mutableListOf(mutableListOf("a", "b"), mutableListOf("c"))
        val tapped = mutableListOf<IndexPath>()
        val rows = RecyclerView(main)
        val table = RecyclerViewTableAdapter(rows, object : RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {
            // Every row uses one view holder kind whose bind does nothing; taps are only recorded
            // by index path.
            override fun viewHolderForRowAtIndexPath(indexPath: IndexPath): RecyclerViewTableAdapter.ViewHolderMetadata<*> =
                RecyclerViewTableAdapter.ViewHolderMetadata<RecyclerView.ViewHolder>("tableRow", { object : RecyclerView.ViewHolder(TextView(it.context)) {} }) { _, _, _ -> }
            override fun didSelectRowAtIndexPath(viewHolder: RecyclerView.ViewHolder, indexPath: IndexPath) { tapped += indexPath }
            override fun numberOfSections() = sections.size
            override fun numberOfRowsInSection(section: Int) = sections[section].size
            override fun titleForHeaderInSection(section: Int) = "Section $section"
        })
        val reported = mutableListOf<String>()
        // Writes each change report as text: +start,count for inserts, -start,count for removals,
        // from>to for moves.
        table.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { reported += "+$positionStart,$itemCount" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { reported += "-$positionStart,$itemCount" }
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) { reported += "$fromPosition>$toPosition" }
        })
        // Measure and layout give the RecyclerView children to click; 800 px leaves room for all
        // five shown items.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 480, 800)
        // Shown: title 0, a, b, title 1, c.
        rows.getChildAt(1).performClick()
        // IndexPath takes the row first and the section second, so (1, 0) is b, at flat position 2
        // after title 0 and a, which gives -2,1.
        sections[0].removeAt(1)
        table.removeItemAtIndexPath(IndexPath(1, 0))
        // Child 2 is still b while its removal runs; the adapter ignores that tap, so only the
        // earlier tap on a, row 0 of section 0, is recorded.
        rows.getChildAt(2).performClick()
        assertEquals(listOf(IndexPath(0, 0)), tapped)
        sections[1].add(0, "d")
        // d, as row 0 of section 1, comes after title 0, a and title 1, at position 3.
        table.insertItemAtIndexPath(IndexPath(0, 1))
        sections += mutableListOf("e")
        // The new section's title and its row e are reported together: after title 0, a, title 1,
        // d and c they start at 5, count 2.
        table.addSection(2)
        sections[1].add(0, sections[0].removeAt(0))
        // a leaves position 1 and lands after title 1, which has moved up to 1, so it ends at 2.
        table.moveItemAtIndexPath(IndexPath(0, 0), IndexPath(0, 1))
        // Removing section 2 reports its title and row e at positions 5 and 6 as -5,2.
        table.removeSection(2)
        sections.removeAt(2)
        assertEquals(listOf("-2,1", "+3,1", "+5,2", "1>2", "-5,2"), reported)
    }
}
