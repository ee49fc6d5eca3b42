package com.mellarel.sb

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The push message's required fields, and its payload's way through the notification's intent to the page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PushNotificationRulesTest {
    private val required = mapOf("type" to "alert", "siteGlobalId" to "s1", "siteName" to "HQ", "title" to "Door held open")

    private fun bundle(data: Map<String, String>) = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }

    private fun message(data: Map<String, String>, id: String? = "m1") = RemoteMessage(bundle(data).apply { id?.let { putString("google.message_id", it) } })

    @Test
    fun aMessageNeedsItsIdTypeSiteAndTitle() {
        assertNotNull(PushNotification.parse(message(required)))
        assertNull(PushNotification.parse(message(required, id = null)))
        required.keys.forEach { assertNull(it, PushNotification.parse(message(required - it))) }
    }

    @Test
    fun theNotificationIntentCarriesThePayloadToThePage() {
        val notification = PushNotification.parse(message(required + ("body" to "Door 3")))!!
        assertEquals("""{"id":"m1","type":"alert","siteName":"HQ","siteGlobalId":"s1","title":"Door held open","body":"Door 3"}""", notification.toJson())
        assertEquals(notification.toJson(), PushNotification.parse(notification.toBundle())!!.toJson())
        // A notification that the platform shows by itself gives only the data keys to the tap: an id is made up.
        assertNotNull(PushNotification.parse(bundle(required))!!.uniqueIdentifier)
        assertNull(PushNotification.parse(bundle(required - "title")))
        assertNull(PushNotification.parse(Bundle()))
    }
}
