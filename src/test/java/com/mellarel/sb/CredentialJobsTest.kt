/*
 * An end-to-end test of registering a credential from the page against a local access cloud, and
 * of a later push token change reaching that cloud. The test posts the page's messages to the
 * phone and waits for the scripts the app evaluates in reply, one step at a time: SMS code prompt,
 * second factor selection, fingerprint touch, then the resolved registration promise.
 */
package com.mellarel.sb

import com.mellarel.stubs.AccessCloud
import com.mellarel.stubs.AppRunner
import com.mellarel.stubs.Fingerprint
import com.mellarel.stubs.PageWebView
import com.mellarel.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** The credential jobs from the page's bridge, against the access cloud stand-in, as the start runs them. */
@RunWith(AppRunner::class)
@Config(shadows = [PageWebView::class])
class CredentialJobsTest {
    /**
     * Started when the test class is constructed, before the test method sets the CA property from
     * its certificate.
     */
    private val cloud = AccessCloud().apply { start(5000, true) }
    private lateinit var phone: Phone

    @After
    fun stop() {
        phone.close()
        cloud.stop()
        // Clears the CA setting so that it does not carry over into later tests in the same JVM.
        System.clearProperty(CA_SETTING)
    }

    private fun post(json: String) = phone.post(json).get()

    /** Waits for a script the app evaluates into the page. */
    private fun awaitScript(start: String, part: String = "") =
        assertTrue(start, phone.idleUntil(20000) { PageWebView.scripts.toTypedArray().any { it.startsWith(start) && part in it } })

    @Test
    fun credentialRegisteredFromThePageGetsTheNewPushTokenAndThePageIsTold() {
        Fingerprint.enrol()
        // Set before the Phone is created, so that the SDK sees the test cloud's CA from the
        // start.
        System.setProperty(CA_SETTING, cloud.caCertificate.path)
        phone = Phone()
        assertTrue(phone.idleUntil(30000) { PageWebView.loads.any { it.startsWith("http://localhost:8963/") } })
        phone.ready()
        val invitation = cloud.invite(smsCode = "004711")
        post("""{"method":"registerCredential","promiseId":"r","invitationUrl":"$invitation"}""")
        awaitScript("GallagherNative.__registerCredential_onSmsVerificationCodePromptThunk()")
        // The invitation's code 004711 is sent as the number 4711, because the field is numeric
        // and drops the leading zeros.
        post("""{"method":"__registerCredential_verifySmsCode","promiseId":"s","verificationCode":4711}""")
        awaitScript("GallagherNative.__registerCredential_onAuthenticationTypeSelectorThunk")
        post("""{"method":"__registerCredential_selectSecondFactor","promiseId":"f","succeeded":true,"authenticationType":"fingerprint"}""")
        // Keeps touching the fingerprint sensor until a touch is accepted.
        assertTrue(phone.idleUntil { Fingerprint.touch() })
        awaitScript("GallagherNative.__resolvePromise(\"r\", {")
        // Exactly one credential must exist after the registration.
        val id = cloud.credentials.keys.single()

        Robolectric.setupService(FirebaseNotificationService::class.java).onNewToken("push-token-2")
        // The page is told about the upload, and the notice lists the new credential's id.
        awaitScript("if(typeof GallagherNative.onNotificationTokenUploaded", "onNotificationTokenUploaded([{\"id\":\"$id\"")
        assertEquals("push-token-2", cloud.credentials[id]!!.pushToken)
    }

    private companion object {
        /** The SDK's trusted access cloud CA setting. */
        const val CA_SETTING = "com.mellarel.security.mobileaccess.cloudCaCertificate"
    }
}
