package com.mellarel.sb

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FirebaseNotificationService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Messages that PushNotification cannot parse are dropped without showing anything.
        val payload = PushNotification.parse(remoteMessage) ?: return

        // The notification ID is derived from the notification's own unique identifier
        val notificationId = payload.uniqueIdentifier.hashCode()

        val intent = Intent(this, MainActivity::class.java)
        // With MULTIPLE_TASK added to NEW_TASK, each tap can start MainActivity in a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        // All existing extras are replaced by the payload's bundle.
        intent.replaceExtras(payload.toBundle())

        // PendingIntent gives another application a token to act as if it were the receiving application,
        // but only for the specific intent.
        val flags: Int
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getActivity(application, notificationId, intent, flags)

        // On Android 8 and later, a notification on a channel that has not been created is not
        // shown.
        val channelId = payload.channelId ?: Application.ALERTS_NOTIFICATION_CHANNEL_ID

        // A random group key per notification keeps the system from bundling them together.
        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true)
                .setGroup(UUID.randomUUID().toString())
                 .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.e("X", "onDeletedMessages")
    }

    override fun onNewToken(token: String) {
        // The token is sensitive, so it is not written to the logs.
        LOG.info(getString(R.string.feedback_fcm_token_reg_succeeded, "<redacted>"))

        // Only the JS call is posted to the main thread. The locator is read on the calling
        // thread.
        val services = ServiceLocator.sharedLocator
        // The onNewToken callback may be called from a different thread, so the token is
        // handed over on the main thread.
        Handler(Looper.getMainLooper()).post {
            services.jsInterface.onNotificationToken(token)
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(FirebaseNotificationService::class.java)
    }
}
