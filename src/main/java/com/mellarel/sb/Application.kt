/*
 * Starts the app process. It sets up crash reporting and logging, creates the notification
 * channels on Android 8.0 and later, and configures the mobile access SDK with a launch intent for
 * MainActivity. It then registers the service locator, runs upgrade steps based on the stored app
 * version, and turns on automatic access scanning if the preferences ask for it. The order of
 * steps matters: Sentry is set up before logging, and `rootLogger` is assigned before the
 * uncaught-exception handler that reads it is installed. The top-level extensions map logback
 * levels to Sentry levels and render a stack trace as a string.
 */
package com.mellarel.sb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.FileAppender
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter

import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.CloudTlsValidationMode
import com.mellarel.security.mobileaccess.MobileAccessProvider
import com.mellarel.security.mobileaccess.NotificationsConfiguration
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.mellarel.security.mobileaccess.SdkFeature

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.Breadcrumb
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.interfaces.ExceptionInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.util.EnumSet

import org.slf4j.LoggerFactory

class Application : android.app.Application() {

    companion object {
        const val FOREGROUND_NOTIFICATION_CHANNEL_ID = "com.mellarel.sb.ForegroundNotificationChannelId"
        const val UNLOCK_NOTIFICATION_CHANNEL_ID = "com.mellarel.sb.UnlockNotificationChannelId"
        const val ALERTS_NOTIFICATION_CHANNEL_ID = "alerts"
        const val CRITICAL_ALERTS_NOTIFICATION_CHANNEL_ID = "criticalAlerts"

        /**
         * Used only to delete the channel with this ID, so it no longer appears in the system's
         * notification settings.
         */
        const val OLD_NOTIFICATION_CHANNEL_ID = "com.mellarel.ccp.AlertsChannelId"

        /**
         * Removing cookies is asynchronous and its result callback is ignored, so the removal may
         * still be running when this returns. upgradeApplication calls this when the previous
         * version is below 0.5.11.
         */
        fun purgeWebViewLocalStorage() {
            CookieManager.getInstance().removeAllCookies { }
            WebStorage.getInstance().deleteAllData()
        }

        /**
         * Rewrites a saved web app url that uses the /operations/ path so that it uses the /customer/ path instead.
         */
        private fun fixupOperationsPersistentUrl(preferences: Preferences) {
            val webAppUrl = preferences.webAppUrl
            if (webAppUrl.contains("/operations/")) {
                preferences.webAppUrl = webAppUrl.replace("/operations/", "/customer/")
            }
        }

        /**
         * Appends the customer page path to a saved web app url that is one of the known base urls without a path.
         */
        private fun fixupCustomerUrlMissingPath(preferences: Preferences) {
            val webAppUrl = preferences.webAppUrl
            when (webAppUrl) {
                "https://staging.app.example",
                "https://integration.app.example",
                "https://app.example" -> {
                    preferences.webAppUrl = webAppUrl + "/customer/index.html"
                }
            }
        }

        private fun upgradeApplication(preferences: Preferences, offlineCache: OfflineCacheService) {
            // A build version that does not parse aborts startup with FatalError rather than
            // skipping the upgrade.
            val currentVersion = Version.parse(BuildConfig.VERSION_NAME)
                ?: throw FatalError("BuildConfig.VERSION_NAME is not a valid version string")

            // If no version is stored, or the stored value does not parse, the comparisons below
            // use this default-constructed Version.
            var lastVersion = Version()

            val preferencesLastVersion = preferences.lastApplicationVersion
            if (preferencesLastVersion != null) {
                Version.parse(preferencesLastVersion)?.let {
                    lastVersion = it
                }
            }

            // The steps run only when the stored version is older than this build, and each
            // threshold is checked on its own. For example, an upgrade from 0.5.0 purges the
            // cache, fixes the urls and purges web storage, in that order. An upgrade from 0.6.0
            // only purges the offline cache, because 0.6.0 is not below 0.5.10 or 0.5.11.
            if (currentVersion > lastVersion) {
                if (lastVersion < Version(0, 7, 18)) {
                    offlineCache.purgeAll()
                }
                if (lastVersion < Version(0, 5, 10)) {
                    fixupOperationsPersistentUrl(preferences)
                    fixupCustomerUrlMissingPath(preferences)
                }
                if (lastVersion < Version(0, 5, 11)) {
                    purgeWebViewLocalStorage()
                }
            }

            // The version is stored even when nothing ran, including after a downgrade, so each
            // step runs at most once per upgrade across its threshold.
            preferences.lastApplicationVersion = BuildConfig.VERSION_NAME
        }
    }

    /** The platform's handler, which ends the process; it runs after the app has logged the exception. */
    private val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Logs the stack trace, sends a FATAL event through Sentry's stored client, then hands the
     * exception on to the handler captured above. That handler was read when this object was
     * built, before onCreate replaced it, so it is the earlier handler and never this one. The
     * handler needs `rootLogger` to be assigned, so it is installed only at the end of
     * setupLocalLogging.
     */
    private val uncaughtExceptionHandler = fun(thread: Thread, ex: Throwable) {
        rootLogger.error(Log.getStackTraceString(ex))
        val event = EventBuilder().withLevel(Event.Level.FATAL).withSentryInterface(ExceptionInterface(ex))
        Sentry.getStoredClient().sendEvent(event)
        defaultUncaughtExceptionHandler?.uncaughtException(thread, ex)
    }

    /**
     * Assigned in setupLocalLogging; reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootLogger: Logger

    override fun onCreate() {
        super.onCreate()

        // Runs before setupLocalLogging, because the uncaught-exception handler installed there
        // uses Sentry.getStoredClient().
        Sentry.init(BuildConfig.SENTRY_DSN, AndroidSentryClientFactory(this))
        Sentry.getStoredClient().release = BuildConfig.VERSION_NAME

        setupLocalLogging()

        // NotificationChannel exists only from API 26. If a channel with an ID already exists,
        // creating it again updates its name and description but keeps the user's own settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NotificationManager::class.java) ?: throw FatalError("Unable to get NotificationManager")

            // Shared by every channel below that plays a sound.
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val unlockNotificationChannelName = getString(R.string.unlock_notification_channel_name)
            val unlockNotificationChannel =
                NotificationChannel(UNLOCK_NOTIFICATION_CHANNEL_ID, unlockNotificationChannelName, NotificationManager.IMPORTANCE_HIGH)
            val unlockNotificationChannelDescription = getString(R.string.unlock_notification_channel_description)
            with(unlockNotificationChannel) {
                description = unlockNotificationChannelDescription
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableLights(true)
                enableVibration(true)
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes)
            }
            notificationManager.createNotificationChannel(unlockNotificationChannel)

            val foregroundServiceNotificationChannelName = getString(R.string.foreground_notification_channel_name)
            // Minimum importance and no badge keep the service's ongoing notification unobtrusive.
            val foregroundServiceNotificationChannel =
                NotificationChannel(
                    FOREGROUND_NOTIFICATION_CHANNEL_ID, foregroundServiceNotificationChannelName,
                    NotificationManager.IMPORTANCE_MIN
                )
            val foregroundServiceNotificationChannelDescription =
                getString(R.string.foreground_notification_channel_desc)
            with(foregroundServiceNotificationChannel) {
                description = foregroundServiceNotificationChannelDescription
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(foregroundServiceNotificationChannel)

            val alertsNotificationChannelName = getString(R.string.alerts_notification_channel_name)
            val alertsNotificationChannel =
                NotificationChannel(ALERTS_NOTIFICATION_CHANNEL_ID, alertsNotificationChannelName, NotificationManager.IMPORTANCE_HIGH)
            val alertsNotificationChannelDescription = getString(R.string.alerts_notification_channel_description)
            with(alertsNotificationChannel) {
                description = alertsNotificationChannelDescription
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableLights(true)
                enableVibration(true)
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes)
            }
            notificationManager.createNotificationChannel(alertsNotificationChannel)

            val criticalAlertsNotificationChannelName = getString(R.string.critical_alerts_notification_channel_name)
            val criticalAlertsNotificationChannel =
                NotificationChannel(
                    CRITICAL_ALERTS_NOTIFICATION_CHANNEL_ID, criticalAlertsNotificationChannelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
            val criticalAlertsNotificationChannelDescription =
                getString(R.string.critical_alerts_notification_channel_description)
            with(criticalAlertsNotificationChannel) {
                description = criticalAlertsNotificationChannelDescription
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableLights(true)
                enableVibration(true)
                // Requesting Do Not Disturb bypass is the only setting that differs from the
                // alerts channel.
                setBypassDnd(true)
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes)
            }
            notificationManager.createNotificationChannel(criticalAlertsNotificationChannel)

            // Runs after the new channels are created.
            notificationManager.deleteNotificationChannel(OLD_NOTIFICATION_CHANNEL_ID)
        }

        val cloudTlsValidationMode = CloudTlsValidationMode.GALLAGHER_CERTIFICATE_REQUIRED

        val intent = Intent(this, MainActivity::class.java)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.action = Intent.ACTION_MAIN
        // The flag is needed because the activity is started from an application context rather
        // than from an activity.
        intent.flags = intent.flags or FLAG_ACTIVITY_NEW_TASK

        // From Android 12 (API 31) a PendingIntent must state whether it is mutable, so
        // FLAG_IMMUTABLE is added there. FLAG_UPDATE_CURRENT with request code 0 makes repeated
        // launches reuse and refresh the same PendingIntent.
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
        } else {
            FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags)

        // The same PendingIntent is passed with both the unlock channel and the foreground
        // channel, so either notification opens MainActivity.
        val notificationsConfiguration = NotificationsConfiguration(UNLOCK_NOTIFICATION_CHANNEL_ID, pendingIntent,
            FOREGROUND_NOTIFICATION_CHANNEL_ID, pendingIntent)

        val mobileAccess = MobileAccessProvider.configure(this, null, notificationsConfiguration,
            EnumSet.noneOf(SdkFeature::class.java), cloudTlsValidationMode, null)

        // setAsDefault returns the locator itself. It must be registered before
        // upgradeApplication, which takes the preferences and the offline cache from it.
        val serviceLocator = ServiceLocator(this, mobileAccess).setAsDefault()
        val preferences = serviceLocator.preferences

        upgradeApplication(preferences, serviceLocator.offlineCacheService)

        // When the preference is off, this code leaves the SDK's automatic access and scanning
        // settings as they are.
        if (preferences.isBleAutoConnectEnabled) {
            mobileAccess.isAutomaticAccessEnabled = true
            mobileAccess.setScanning(true)
        }

        mobileAccess.addAutomaticAccessListener(object : AutomaticAccessListener {
            override fun onAccessStarted(reader: Reader) { /* No action */
            }

            override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?) { /* No action */
            }

            override fun onReturnToReaderRequired(reader: Reader) {
                // The only callback that acts: it opens the return-to-reader screen. Assigning
                // `flags` replaces all flags with FLAG_ACTIVITY_NEW_TASK, which an application
                // context needs in order to start an activity.
                val intent = Intent(this@Application, NfcReturnToReaderActivity::class.java)
                intent.flags = FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }

            override fun onReturnedToReader(reader: Reader) { /* No action */
            }
        })
    }

    /**
     * Resets the logback context, which discards any existing configuration, then attaches a
     * logcat appender, a Sentry appender and, when a log directory is available, a rolling file
     * appender to the root logger.
     */
    private fun setupLocalLogging() {
        val logFilesDir = getLogFilesDir(this)
        val rootLoggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        rootLoggerContext.reset()

        var fileAppender: FileAppender<ILoggingEvent>? = null

        // With no log directory, logging goes only to logcat and Sentry.
        if (logFilesDir != null) {
            rootLoggerContext.putProperty("LOG_DIR", logFilesDir.absolutePath)

            val filePatternEncoder = PatternLayoutEncoder()
            filePatternEncoder.context = rootLoggerContext
            filePatternEncoder.pattern = "%d{dd:MM:yy HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"
            filePatternEncoder.start()

            val logsFile = File(logFilesDir, "GallagherSb.log")

            // When the active file reaches 4000 KB it is rolled into files numbered 1 to 4. That
            // keeps at most five files, about 20,000 KB in all, and the oldest is dropped on the
            // next roll.
            val fileRollingPolicy = FixedWindowRollingPolicy()
            fileRollingPolicy.context = rootLoggerContext
            fileRollingPolicy.fileNamePattern = rootLoggerContext.getProperty("LOG_DIR") + "/GallagherSb_%i.log"
            fileRollingPolicy.minIndex = 1
            fileRollingPolicy.maxIndex = 4

            val fileTriggeringPolicy = SizeBasedTriggeringPolicy<ILoggingEvent>()
            fileTriggeringPolicy.context = rootLoggerContext
            fileTriggeringPolicy.setMaxFileSize(FileSize.valueOf("4000 KB"))

            val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
            rollingFileAppender.name = "File Appender"
            rollingFileAppender.isAppend = true
            rollingFileAppender.context = rootLoggerContext
            rollingFileAppender.file = logsFile.absolutePath
            rollingFileAppender.encoder = filePatternEncoder
            rollingFileAppender.rollingPolicy = fileRollingPolicy
            rollingFileAppender.triggeringPolicy = fileTriggeringPolicy
            // The rolling policy needs its parent appender to know which file to rename. The
            // policies are started before the appender because the appender checks them when it
            // starts.
            fileRollingPolicy.setParent(rollingFileAppender)

            fileTriggeringPolicy.start()
            fileRollingPolicy.start()
            rollingFileAppender.start()

            fileAppender = rollingFileAppender
        }

        val logcatPatternEncoder = PatternLayoutEncoder()
        logcatPatternEncoder.context = rootLoggerContext
        // Logcat records the time and level itself, so this pattern keeps only the thread name and
        // the message.
        logcatPatternEncoder.pattern = "[%thread] %msg%n"
        logcatPatternEncoder.start()

        val logcatAppender = LogcatAppender()
        logcatAppender.context = rootLoggerContext
        logcatAppender.encoder = logcatPatternEncoder
        logcatAppender.start()

        val sentryAppender = SentryAppender()
        sentryAppender.context = rootLoggerContext
        sentryAppender.start()

        // Appenders on the root logger receive events from every logger. The INFO level below
        // filters out DEBUG and TRACE for any logger that does not set its own level.
        val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
        rootLogger.addAppender(logcatAppender)
        rootLogger.addAppender(sentryAppender)
        if (fileAppender != null) rootLogger.addAppender(fileAppender)
        this.rootLogger = rootLogger

        this.rootLogger.level = Level.INFO
        this.rootLogger.info("----- Application onCreate -----")
        this.rootLogger.info(
            "App Version: {}, OS Version: {} ({}) - API {}",
            BuildConfig.VERSION_NAME, System.getProperty("os.version"), Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT
        )
        this.rootLogger.info("Device: {}, Model: {}, Product {}", Build.DEVICE, Build.MODEL, Build.PRODUCT)

        // Prints logback's internal status messages, such as configuration errors, to standard
        // output.
        StatusPrinter.print(rootLoggerContext)

        // Installed last, so `rootLogger` is already assigned whenever the handler can run.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler)
    }
}

/**
 * TRACE and DEBUG both map to DEBUG. Any other level, such as ALL or OFF, also falls back to
 * DEBUG.
 */
internal fun Level.toSentryLogLevel(): Event.Level {
    return if (this == Level.TRACE || this == Level.DEBUG) {
        Event.Level.DEBUG
    } else if (this == Level.INFO) {
        Event.Level.INFO
    } else if (this == Level.WARN) {
        Event.Level.WARNING
    } else if (this == Level.ERROR) {
        Event.Level.ERROR
    } else {
        Event.Level.DEBUG
    }
}

/**
 * Uses the same mapping as toSentryLogLevel, but for breadcrumb levels.
 */
internal fun Level.toSentryBreadcrumbLevel(): Breadcrumb.Level {
    return if (this == Level.TRACE || this == Level.DEBUG) {
        Breadcrumb.Level.DEBUG
    } else if (this == Level.INFO) {
        Breadcrumb.Level.INFO
    } else if (this == Level.WARN) {
        Breadcrumb.Level.WARNING
    } else if (this == Level.ERROR) {
        Breadcrumb.Level.ERROR
    } else {
        Breadcrumb.Level.DEBUG
    }
}

/**
 * Prints the full trace, causes included, into an in-memory buffer as UTF-8 and decodes it again
 * with the same charset. `use` closes the PrintStream, which flushes it before the bytes are read.
 */
internal fun Throwable.stackTraceString() = ByteArrayOutputStream().also { baos ->
    PrintStream(baos, true, "UTF-8").use { ps ->
        printStackTrace(ps)
    }
}.toByteArray().toString(StandardCharsets.UTF_8)
