/*
 * Models a push notification and converts it between three forms: a Firebase RemoteMessage, an
 * Android Bundle and a JSON string. parse(RemoteMessage) builds an instance from an incoming
 * message. toBundle() writes it under the same keys that parse(Bundle) reads back, so those two
 * must stay in step. toJson() uses the same names, except that the identifier goes under "id"
 * instead of "message_id".
 */
package com.mellarel.sb

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the two parse functions, and both
 * require type, siteGlobalId, siteName and title to be non-null.
 */
class PushNotification private constructor(
    val uniqueIdentifier: String,
    val title: String,
    val body: String?,
    val channelId: String?,
    private val type: String,
    private val siteGlobalId: String,
    private val siteName: String,
    private val href: String?
) {
    /**
     * Optional fields are left out of the bundle when they are null, so parse(Bundle) reads them
     * back as absent.
     */
    internal fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(NOTIFICATION_MESSAGE_ID, uniqueIdentifier)
        bundle.putString(NOTIFICATION_TYPE, type)
        bundle.putString(NOTIFICATION_SITE_GLOBAL_ID, siteGlobalId)
        bundle.putString(NOTIFICATION_SITE_NAME, siteName)
        bundle.putString(NOTIFICATION_TITLE, title)
        body?.let { bundle.putString(NOTIFICATION_BODY, it) }
        href?.let { bundle.putString(NOTIFICATION_HREF, it) }
        channelId?.let { bundle.putString(NOTIFICATION_CHANNEL, it) }
        return bundle
    }

    override fun toString(): String {
        return "Type $type" +
                ", SiteGlobalId: $siteGlobalId" +
                ", siteName: $siteName" +
                ", title: $title" +
                ", body: $body" +
                ", href: $href"
    }

    fun toJson(): String {
        try {
            return JSONObject().apply {
                put("id", uniqueIdentifier)
                put("type", type)
                put("siteName", siteName)
                put("siteGlobalId", siteGlobalId)
                put("title", title)
                body?.let { put("body", it) }
                href?.let { put("href", it) }
                channelId?.let { put("notificationChannel", it) }
            }.toString()
        } catch (e: JSONException) {
            // Wraps the checked JSONException in FatalError, so callers need not handle it; every
            // key here is a constant and every value a string.
            throw FatalError("Unexpected failure to generate a json object", e)
        }
    }

    companion object {
        private const val NOTIFICATION_MESSAGE_ID = "message_id"
        private const val NOTIFICATION_TYPE = "type"
        private const val NOTIFICATION_SITE_GLOBAL_ID = "siteGlobalId"
        private const val NOTIFICATION_SITE_NAME = "siteName"
        private const val NOTIFICATION_TITLE = "title"
        private const val NOTIFICATION_BODY = "body"
        private const val NOTIFICATION_HREF = "href"
        private const val NOTIFICATION_CHANNEL = "notificationChannel"

        /**
         * Takes the id from the message itself and the other fields from its data map. A missing
         * required field yields null rather than an exception.
         */
        internal fun parse(remoteMessage: RemoteMessage): PushNotification? {
            val messageId = remoteMessage.messageId
            val type = remoteMessage.data[NOTIFICATION_TYPE]
            val siteGlobalId = remoteMessage.data[NOTIFICATION_SITE_GLOBAL_ID]
            val siteName = remoteMessage.data[NOTIFICATION_SITE_NAME]
            val title = remoteMessage.data[NOTIFICATION_TITLE]
            val body = remoteMessage.data[NOTIFICATION_BODY]
            val href = remoteMessage.data[NOTIFICATION_HREF]
            // The notification payload may be absent, in which case channelId stays null.
            val channelId = remoteMessage.notification?.channelId

            // Unlike parse(Bundle), a missing message id here rejects the message; body, href and
            // channelId stay optional.
            return if (messageId != null && type != null && siteGlobalId != null && siteName != null && title != null) {
                PushNotification(
                    messageId,
                    title,
                    body,
                    channelId,
                    type,
                    siteGlobalId,
                    siteName,
                    href
                )
            } else {
                null
            }
        }

        /**
         * Restores a notification from a bundle such as the one toBundle() produces; an empty
         * bundle returns null at once.
         */
        fun parse(bundle: Bundle): PushNotification? {
            if (bundle.isEmpty) return null

            // A bundle without message_id still parses with a fresh random UUID, so parsing the
            // same such bundle twice gives two different identifiers.
            val messageId = bundle.getString(NOTIFICATION_MESSAGE_ID) ?: UUID.randomUUID().toString()
            val type = bundle.getString(NOTIFICATION_TYPE)
            val siteGlobalId = bundle.getString(NOTIFICATION_SITE_GLOBAL_ID)
            val siteName = bundle.getString(NOTIFICATION_SITE_NAME)
            val title = bundle.getString(NOTIFICATION_TITLE)
            val body = bundle.getString(NOTIFICATION_BODY)
            val href = bundle.getString(NOTIFICATION_HREF)
            val channelId = bundle.getString(NOTIFICATION_CHANNEL)

            // Requires the same fields as the Firebase path except the id, which has already been
            // filled in above.
            return if (type != null && siteGlobalId != null && siteName != null && title != null) {
                PushNotification(
                    messageId,
                    title,
                    body,
                    channelId,
                    type,
                    siteGlobalId,
                    siteName,
                    href
                )
            } else {
                null
            }
        }
    }
}
