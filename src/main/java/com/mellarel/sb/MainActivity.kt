package com.mellarel.sb

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

import rx.Observable
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

class MainActivity : AppCompatActivity(), GallagherJavascriptInterfaceListener {

    private val mRetryTimerSubscription = SerialSubscription()
    private val mServices = ServiceLocator.sharedLocator

    // Views.
    private var mWebView: WebView? = null
    private var mLoadingView: LinearLayout? = null
    private lateinit var mMainToolbar: Toolbar
    private lateinit var mRetryButton: Button
    private lateinit var mShareButton: Button
    private lateinit var mErrorTextView: TextView
    private lateinit var mLoadingImageView: ImageView

    // Use a broadcast receiver to listen for when the web app URL changes.
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // The new URL is read from preferences, not from the broadcast intent. A URL that
                // fails to parse is logged and the current page stays.
                mServices.jsInterface.loadUrl(URI(mServices.preferences.webAppUrl))
            } catch(e: URISyntaxException) {
                LOG.error("WEB_APP_URL_CHANGED receiver can't parse mServices.preferences.webAppUrl", e)
            }
        }
    }

    companion object {

        const val WEB_APP_URL_CHANGED_INTENT = "com.mellarel.sb.WEB_APP_URL_CHANGED"
        private val LOG = LoggerFactory.getLogger(MainActivity::class.java)
        /**
         * This is in seconds and serves as both the first delay and the repeat period of the retry
         * timer.
         */
        const val RETRY_DELAY: Long = 30

        const val PERMISSION_REQUEST_COARSE_LOCATION = 1
        const val PERMISSION_REQUEST_FINE_LOCATION = 2
        const val PERMISSION_REQUEST_BACKGROUND_LOCATION = 3
        const val PERMISSION_REQUEST_BLUETOOTH_SCAN_CONNECT = 4
        const val PERMISSION_REQUEST_POST_NOTIFICATIONS = 5

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Show the splash screen while we are setting up the app's layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The splash screen is installed only on API 23 and above.
            installSplashScreen()
        }

        // After installSplashScreen, so that the activity is created with the post-splash theme.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Set up the web view.
        val webView: WebView = findViewById<WebView>(R.id.main_web_view) ?:
            throw FatalError("Bug: Main Activity does not contain a webview!")
        mServices.jsInterface.listener = this

        // Remote WebView debugging is on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        // Set up the required settings for the webview.
        webView.addJavascriptInterface(mServices.jsInterface, "GallagherNative")
        // The JavaScript name "GallagherNative" is what the web app calls. The interface is added
        // before any URL loads, because loadWebViewUrl runs later in onCreate.
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.setGeolocationEnabled(true)
        settings.domStorageEnabled = true

        // Set the web view in the javascript interface.
        mServices.jsInterface.setWebView(webView)
        mWebView = webView

        // Enable cookies, including third party cookies.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // This uses mWebView, so it has to stay after the assignment above.
            setAcceptThirdPartyCookies(mWebView, true)
        }

        mMainToolbar = findViewById(R.id.main_tool_bar)
        mLoadingView = findViewById(R.id.loading_view)
        mRetryButton = findViewById(R.id.retry_button)
        mShareButton = findViewById(R.id.share_logs_button)
        mErrorTextView = findViewById(R.id.error_text_view)
        mLoadingImageView = findViewById(R.id.loading_image_view)

        // Set up the Retry and Share button callback.
        mRetryButton.setOnClickListener {
            mServices.jsInterface.localCacheRestart()
            // Retrying hides the buttons and shows loading text until a new error event shows them
            // again.
            setButtonsVisibility(false)
            setErrorText(getString(R.string.loading))
        }
        mShareButton.setOnClickListener {
            shareLogFiles(this)
        }

        // Enable debug bar on tapping the imageview logo 5 times in quick succession.
        val tapTimes = LongArray(5)
        var tapTimesIndex = 0
        mLoadingImageView.setOnClickListener {
            val now = System.currentTimeMillis()
            tapTimes[tapTimesIndex] = now
            // The five slots act as a ring buffer, so this index always points at the oldest tap.
            // Example: taps at 0, 400, 800, 1200 and 1600 ms leave the oldest 1600 ms before now,
            // which is under 2000, so the bar is enabled.
            tapTimesIndex = (tapTimesIndex + 1) % tapTimes.size

            // Go through all taps and check if they all happened within the last 2 seconds.
            var enableDebugBar = true
            for (time in tapTimes) {
                if (now - time >= 2000) {
                    enableDebugBar = false
                    break
                }
            }

            if (enableDebugBar) {
                Toast.makeText(this, "Debug Bar Enabled", Toast.LENGTH_SHORT).show()
                mServices.preferences.isDebugBarEnabled = true
                refreshDebugBar()

                // Reset so that you need to repeat the 5 taps to re-show it.
                for (i in tapTimes.indices) {
                    // Zeroed slots count as taps long ago, so five fresh taps inside 2 seconds are
                    // needed before the bar is enabled again. The same holds on the first use,
                    // when the array starts at zero.
                    tapTimes[i] = 0
                }
            }
        }

        // The page load starts before the intent is handled, so push notifications and deep links
        // reach a web view that is already loading.
        loadWebViewUrl()

        // Process the intent to handle push notifications and URLs we're asked to open.
        handleIntent(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Let the web app handle the back button. Otherwise, use default behaviour.
        val webView = mWebView
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            // The answer arrives through a callback, so the key is consumed at once and the back
            // action happens when the index is returned.
            mServices.jsInterface.onHandleReturnHistoryIndex { index ->
                // Check if we can go back in the history.
                val indexInt = index.toIntOrNull() ?: -1
                if (indexInt > 1) {
                    mServices.jsInterface.onHandlePhysicalBackButton()
                } else {
                    finishAfterTransition()
                }
            }
            return true

        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showWebView() {
        mLoadingView?.visibility = View.INVISIBLE
        mWebView?.visibility = View.VISIBLE
        cancelRetryCountdown()
    }

    private fun showLoadingView() {
        mWebView?.visibility = View.INVISIBLE
        mLoadingView?.visibility = View.VISIBLE
    }

    private fun beginRetryCountdown() {
        // This fires every RETRY_DELAY seconds until cancelled, not just once. Setting the serial
        // subscription unsubscribes any earlier timer, so only one countdown runs at a time. No
        // observeOn is applied, so the callback runs on RxJava's interval scheduler rather than
        // the main thread.
        mRetryTimerSubscription.set(
            Observable.interval(RETRY_DELAY, RETRY_DELAY, TimeUnit.SECONDS)
                .subscribe {
                    LOG.info("Haven't loaded a URL after 30 seconds - restarting cache")
                    restartLoadingFromScratch()
                }
        )
    }

    private fun setErrorText(text: String?) {
        mErrorTextView.text = text
    }

    private fun cancelRetryCountdown() {
        mRetryTimerSubscription.set(Subscriptions.empty())
    }

    private fun setButtonsVisibility(visible: Boolean) {
        if (visible) {
            mRetryButton.visibility = View.VISIBLE
            mShareButton.visibility = View.VISIBLE
            return
        }
        mRetryButton.visibility = View.GONE
        mShareButton.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        mServices.jsInterface.appEnteredBackground()
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one. resumeTimers in onResume undoes it.
        mWebView?.pauseTimers()
        // Stopping the countdown here keeps it from restarting the cache while the app is in the
        // background.
        cancelRetryCountdown()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        refreshDebugBar()
        updateTheme()
        mWebView?.resumeTimers()
        mServices.jsInterface.appEnteredForeground()

        // Pick up any change to the notifications setting and update our internal setting.
        mServices.jsInterface.refreshNotificationsEnabled()

        // If we're currently on the loading screen, restart the retry countdown.
        if (mLoadingView?.visibility == View.VISIBLE) {
            beginRetryCountdown()
        }

        // This is paired with the unregister in onPause, so URL changes broadcast while the
        // activity is paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
            IntentFilter(WEB_APP_URL_CHANGED_INTENT)
        )
    }

    private fun refreshDebugBar() {
        mMainToolbar.visibility =
            if (mServices.preferences.isDebugBarEnabled) View.VISIBLE else View.GONE
    }

    private fun restartLoadingFromScratch() {
        mServices.jsInterface.retryLoadingFromScratch()
    }

    // GallagherJavascriptInterfaceListener callbacks.

    override fun enableDebugBar() {
        mServices.preferences.isDebugBarEnabled = true
        refreshDebugBar()
    }

    override fun shareLogFiles() {
        shareLogFiles(this)
    }

    override fun queryRecoveryAction(key: String): RecoveryAction {
        return when (key) {
            "notificationsErrorNoPermissions" -> {
                // If the android version is 13 or above, we need to request/prompt for notifications permission at runtime.
                // Below 13, we don't need to request/prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // A false rationale means either the first request or "don't ask again". The
                    // stored refused flag tells the two apart, so only a recorded refusal leads to
                    // settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)
                        || !mServices.preferences.notificationsPermissionRefused) {
                        // This is the first time they're being asked or user has not chosen don't ask again.
                        RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
                    } else {
                        // User has previously chosen to don't ask again so jump to settings.
                        RecoveryAction.JUMP_TO_SETTINGS
                    }
                } else {
                    // Before API 33 notifications need no runtime permission, so there is nothing
                    // to recover here.
                    RecoveryAction.INVALID
                }
            }
            "bleErrorNoLocationPermission",
            "bleWarningNoLocationPermission" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || !mServices.preferences.locationPermissionsRefused) {
                        // This is the first time they're being asked or user has not chosen don't ask again.
                        RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
                    } else {
                        // User has previously chosen to don't ask again so jump to settings.
                        RecoveryAction.JUMP_TO_SETTINGS
                    }
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || !mServices.preferences.locationPermissionsRefused) {
                        // This is the first time they're being asked or user has not chosen don't ask again.
                        RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
                    } else {
                        // User has previously chosen to don't ask again so jump to settings.
                        RecoveryAction.JUMP_TO_SETTINGS
                    }
                }
            }
            "bleErrorNoBackgroundLocationPermission" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        || !mServices.preferences.locationPermissionsRefused) {
                        // This is the first time they're being asked or user has not chosen don't ask again.
                        RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
                    } else {
                        // User has previously chosen to don't ask again so jump to settings.
                        RecoveryAction.JUMP_TO_SETTINGS
                    }
                } else {
                    RecoveryAction.INVALID
                }
            }
            "bleErrorNoBluetoothScanPermission",
            "bleErrorNoBluetoothConnectPermission" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)
                        || !mServices.preferences.bluetoothScanConnectPermissionRefused) {
                        // This is the first time they're being asked or user has not chosen don't ask again.
                        RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
                    } else {
                        // User has previously chosen to don't ask again so jump to settings.
                        RecoveryAction.JUMP_TO_SETTINGS
                    }
                } else {
                    RecoveryAction.INVALID
                }
            }
            "notificationErrorDisabled" -> RecoveryAction.INVALID
            "notificationErrorNoPermission" -> RecoveryAction.MANUAL_RECOVERY_REQUIRED
            "bleErrorDisabled" -> RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
            "nfcErrorDisabled" -> {
                val intent = Intent()
                intent.action = Settings.ACTION_NFC_SETTINGS
                // Some devices have no NFC settings screen. In that case the user has to recover
                // by hand.
                if (intent.resolveActivity(packageManager) != null) {
                    RecoveryAction.JUMP_TO_SETTINGS
                } else {
                    RecoveryAction.MANUAL_RECOVERY_REQUIRED
                }
            }
            "bleWarningLocationServiceDisabled",
            "bleErrorLocationServiceDisabled" -> RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
            else -> RecoveryAction.INVALID
        }
    }

    override fun attemptRecovery(key: String) {
        when (key) {
            "notificationsErrorNoPermissions" -> {
                // On API levels below 33, or after a recorded refusal, the user is sent to app
                // settings instead of being prompted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && queryRecoveryAction("notificationsErrorNoPermissions")
                    == RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
                ) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                            arrayOf<String>(Manifest.permission.POST_NOTIFICATIONS),
                            PERMISSION_REQUEST_POST_NOTIFICATIONS
                        )
                    } else {
                        // The permission is already granted, so go to settings instead.
                        jumpToAppSettings(this)
                    }
                } else {
                    jumpToAppSettings(this)
                }
            }
            "bleErrorNoLocationPermission",
            "bleWarningNoLocationPermission" -> {
                // Both location keys share one query, because queryRecoveryAction answers them
                // identically.
                val recoveryAction = queryRecoveryAction("bleErrorNoLocationPermission")
                if (recoveryAction == RecoveryAction.PROMPT_IMMEDIATE_RECOVERY) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestPermissions(
                            arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                            PERMISSION_REQUEST_FINE_LOCATION
                        )
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Below API 23 neither branch requests anything, so a prompt action does
                        // nothing here.
                        requestPermissions(
                            arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION),
                            PERMISSION_REQUEST_COARSE_LOCATION
                        )
                    }
                    // We are SDK < 23 so no need to check for anything.
                } else {
                    jumpToAppSettings(this)
                }
            }
            "bleErrorNoBackgroundLocationPermission" -> {
                val recoveryAction = queryRecoveryAction("bleErrorNoBackgroundLocationPermission")
                if (recoveryAction == RecoveryAction.PROMPT_IMMEDIATE_RECOVERY) {
                    // Only applicable if the API level is 29 or above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Fine location is requested together with background location whenever
                        // fine is not yet granted.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                arrayOf<String>(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                ),
                                PERMISSION_REQUEST_BACKGROUND_LOCATION
                            )
                        } else {
                            requestPermissions(
                                arrayOf<String>(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                PERMISSION_REQUEST_BACKGROUND_LOCATION
                            )
                        }
                    }
                } else {
                    jumpToAppSettings(this)
                }
            }
            "bleErrorNoBluetoothScanPermission",
            "bleErrorNoBluetoothConnectPermission" -> {
                // The prompt is used if either Bluetooth key allows it. Below API 31 the query
                // returns INVALID for both, so that case goes to app settings.
                if (queryRecoveryAction("bleErrorNoBluetoothScanPermission") == RecoveryAction.PROMPT_IMMEDIATE_RECOVERY
                    || queryRecoveryAction("bleErrorNoBluetoothConnectPermission") == RecoveryAction.PROMPT_IMMEDIATE_RECOVERY) {
                    // Only applicable if the API level is 31 or above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Request only the permissions that are missing.
                        val permissions: Array<String>
                        // If both are missing, both are requested. If only scan is missing, only
                        // scan is requested. Otherwise scan is granted and only connect is
                        // requested.
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN)
                        } else {
                            permissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
                        }

                        requestPermissions(
                            permissions,
                            PERMISSION_REQUEST_BLUETOOTH_SCAN_CONNECT
                        )
                    }
                    // We are SDK < 31 so no need to check for anything.
                } else {
                    jumpToAppSettings(this)
                }
            }
            "nfcErrorDisabled" -> {
                val intent = Intent()
                intent.action = Settings.ACTION_NFC_SETTINGS
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    LOG.error("Failed to start activity", e)
                }
            }
            "bleErrorLocationServiceDisabled",
            "bleWarningLocationServiceDisabled" -> {
                // The location settings screen is opened directly, since the query always returns
                // a prompt action for these keys.
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            "bleErrorDisabled" -> {
                // Bluetooth is switched on through the system enable dialog rather than a settings
                // screen.
                startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
            else -> {}
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_COARSE_LOCATION,
            PERMISSION_REQUEST_FINE_LOCATION -> {
                // Only the first result is checked, which matches the single permission sent for
                // these request codes.
                val granted = grantResults.firstOrNull()
                // Was request granted or rejected?
                if (granted != null
                    && granted == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                } else {
                    // Permission request was denied.
                    val permission =
                        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) Manifest.permission.ACCESS_FINE_LOCATION
                        else Manifest.permission.ACCESS_COARSE_LOCATION

                    // The refused flag is set only when a denial leaves no rationale to show,
                    // which marks "don't ask again". A plain denial keeps prompting possible.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        mServices.preferences.locationPermissionsRefused = true
                    }
                }
            }
            PERMISSION_REQUEST_BACKGROUND_LOCATION -> {
                val granted = grantResults.firstOrNull()
                // Was request granted or rejected?
                if (granted != null
                    && granted == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                } else {
                    // Permission request was denied.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        mServices.preferences.locationPermissionsRefused = true
                    }
                }
            }
            PERMISSION_REQUEST_BLUETOOTH_SCAN_CONNECT -> {
                // This request may carry two permissions, but only the first result decides
                // whether it was granted.
                val granted = grantResults.firstOrNull()
                // Was request granted or rejected?
                if (granted != null
                    && granted == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                } else {
                    // Permission request was denied.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN) || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                        mServices.preferences.bluetoothScanConnectPermissionRefused = true
                    }
                }
            }
            PERMISSION_REQUEST_POST_NOTIFICATIONS -> {
                val granted = grantResults.firstOrNull()
                // Was request granted or rejected?
                if (granted != null
                    && granted == PackageManager.PERMISSION_GRANTED) {
                    // We have notifications permission.
                } else {
                    // Permission request was denied.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        mServices.preferences.notificationsPermissionRefused = true
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared service locator outlives this activity, so the listener is cleared to stop
        // callbacks into a destroyed activity.
        mServices.jsInterface.listener = null
    }

    override fun updateTheme() {
        val window = window

        // Below API 23 the window theme is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        // Clear the translucent status bar flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // From API 30 this flag is not cleared, so only older versions drop the translucent
            // status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // Add the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag so the system bar will be drawn. This is
        // necessary in order to change the window color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Apply theme.
        val unsafeAreaBackgroundColor = mServices.preferences.unsafeAreaBackgroundColor
        if (unsafeAreaBackgroundColor != null) {
            // A stored colour string replaces the default status bar colour.
            window.statusBarColor = intFromHexString(unsafeAreaBackgroundColor)
        } else {
            // Default to the colorPrimaryDark color.
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }

        // A "dark" title bar theme turns on the light status bar appearance, which draws dark
        // status bar icons. Any other value turns it off.
        if (mServices.preferences.titlebarTheme == "dark") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controls = window.decorView.windowInsetsController
                controls?.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR was introduced in API 23.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controls = window.decorView.windowInsetsController
                controls?.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                // Writing 0 clears every system UI visibility flag, not just the light status bar
                // flag.
                window.decorView.systemUiVisibility = 0
            }
        }
    }

    private fun loadWebViewUrl() {
        try {
            mServices.jsInterface.loadUrl(URI(mServices.preferences.webAppUrl))
        } catch(e: URISyntaxException) {
            LOG.error("Failed to parse URI", e)
        }
    }

    override fun onOfflineModeRequested() {
        restartLoadingFromScratch()
    }

    override fun webAppReady(ready: Boolean) {
        if (ready) {
            // showWebView also cancels any running retry countdown.
            showWebView()
            setButtonsVisibility(false)
            return
        }
        showLoadingView()
    }

    override fun offlineCacheErrorEventReceived(errorText: String) {
        // The buttons appear only once a cache error arrives, so the user can retry or share logs.
        setButtonsVisibility(true)
        setErrorText(errorText)
    }

    // OnClick listeners.

    fun onRefreshClicked(view: View) {
        loadWebViewUrl()
    }

    fun onSettingsClicked(view: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    fun onCloseClicked(view: View) {
        mMainToolbar.visibility = View.GONE
        // Hiding the bar also clears the preference, so it stays hidden after onResume calls
        // refreshDebugBar.
        mServices.preferences.isDebugBarEnabled = false
    }

    // Override methods.

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Store and process the new intent.
        handleIntent(intent)
    }

    /**
     * Handle a new Intent.
     * This can be called from either onCreate or onNewIntent.
     */
    private fun handleIntent(i: Intent?) {
        // Store the intent.
        intent = i
        // The activity's intent is replaced even when the new one is null.
        if (i == null) {
            return
        }

        when(i.action) {
            // A null action or ACTION_MAIN may still carry push notification extras. Extras that
            // don't parse as a notification are ignored.
            null, Intent.ACTION_MAIN -> {
                val extras = i.extras
                if(extras != null) {
                    val notification = PushNotification.parse(extras)
                    if (notification != null) {
                        // This was a push notification click so pass it to the web app.
                        mServices.jsInterface.onPushNotification(notification)
                    }
                }
            }
            Intent.ACTION_VIEW -> {
                // Process anything to do with a view action (deep link).
                // Pass this along to the web JS.
                val data = i.data ?: throw FatalError("App launched via URL scheme but intent doesn't contain any URL data")
                mServices.jsInterface.onUrlOpen(data.toString())
            }
        }
    }
}

/**
 * Accepts a legal hex format (#xxxxxx or #xxx).
 * @return Integer color value
 * @throws FatalError if the hexStr is in an invalid format
 */
fun intFromHexString(hexStr: String): Int {
    return when {
        // Short form doubles each digit, so #f0a becomes #ff00aa.
        hexStr.length == 4 -> Color.parseColor("#" + hexStr[1] + hexStr[1] + hexStr[2] + hexStr[2] + hexStr[3] + hexStr[3])
        // Only the length is checked here; the digits are validated by Color.parseColor.
        hexStr.length == 7 -> Color.parseColor(hexStr)
        else -> throw FatalError("Invalid format encountered parsing hex string. Must be #xxx or #xxxxxx")
    }
}
