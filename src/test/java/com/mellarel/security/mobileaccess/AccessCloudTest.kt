/*
 * Runs the mobile-access SDK, configured as an app would configure it, against a local access
 * cloud whose CA path is pinned through a system property before configure. Helpers drive a
 * registration through its listener callbacks: the invitation, the SMS code check, the
 * second-factor choice and a fingerprint touch. While they wait, they idle the main looper because
 * the cloud answers on other threads. Tests then list, delete, authenticate and push-notify the
 * registered credentials, check how failures surface when the cloud is down or shows an unpinned
 * certificate, and map HTTP statuses and FIDO results to the SDK's error kinds.
 */
package com.mellarel.security.mobileaccess

import android.os.Looper
import com.mellarel.security.mobileaccess.SdkTestSupport.app
import com.mellarel.security.mobileaccess.SdkTestSupport.configure
import com.mellarel.stubs.AccessCloud
import com.mellarel.stubs.Fingerprint
import java.io.IOException
import java.net.URI
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The credential jobs against the stand-in access cloud, through MobileAccessProvider.configure as the app calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccessCloudTest {
    private lateinit var cloud: AccessCloud
    private lateinit var access: MobileAccess

    /** Records a registration's steps, and whether any came off the main thread. */
    private class Registration : SmsRegistrationListener {
        var verifier: SmsCodeVerifier? = null
        var selector: SecondFactorAuthenticationTypeSelector? = null
        var done = false
        var credential: MobileCredential? = null
        var error: RegistrationError? = null
        var offMainThread = false

        override fun onSmsVerificationCodeRequested(verifier: SmsCodeVerifier) {
            // The flag is only ever set, never cleared, so one callback off the main thread marks
            // the whole registration.
            offMainThread = offMainThread || Looper.myLooper() != Looper.getMainLooper()
            this.verifier = verifier
        }

        override fun onAuthenticationTypeSelectionRequested(selector: SecondFactorAuthenticationTypeSelector) {
            offMainThread = offMainThread || Looper.myLooper() != Looper.getMainLooper()
            this.selector = selector
        }

        override fun onRegistrationCompleted(credential: MobileCredential?, error: RegistrationError?) {
            offMainThread = offMainThread || Looper.myLooper() != Looper.getMainLooper()
            this.credential = credential
            this.error = error
            done = true
        }
    }

    @Before
    fun setUp() {
        Fingerprint.enrol()
        // Each test gets a fresh cloud, so invitations and credentials from earlier tests do not
        // carry over.
        cloud = AccessCloud().apply { start(5000, true) }
        // The property is set before configure, so the SDK built next trusts this cloud's CA.
        System.setProperty(AccessCloudClient.TRUSTED_CA_PROPERTY, cloud.caCertificate.path)
        access = configure()
    }

    @After
    fun tearDown() {
        cloud.stop()
        // Cleared even when a test has already cleared it, so the next test starts without a
        // pinned CA.
        System.clearProperty(AccessCloudClient.TRUSTED_CA_PROPERTY)
    }

    @Test
    fun credentialIsRegisteredFromAnInvitationAndListed() {
        val registration = register(SecondFactorAuthenticationType.PIN)
        // single fails unless exactly one credential is listed.
        val listed = access.mobileCredentials.single()
        assertEquals(registration.credential!!.id, listed.id)
        // The listed facility id and name come back from the cloud.
        assertEquals(4711, listed.facilityId)
        assertEquals("Head office", listed.facilityName)
        // The session URI joins the cloud's localhost port and the credential id.
        assertEquals(URI("https://localhost:${cloud.listeningPort}/credentials/${listed.id}"), listed.sessionUri)
        assertEquals("PIN", cloud.credentials[listed.id]!!.secondFactor)
        // Every listener callback of this registration ran on the main thread.
        assertFalse(registration.offMainThread)
    }

    @Test
    fun wrongSmsCodeIsRefusedAndARetryWithTheZeroPaddedCodeSucceeds() {
        val registration = Registration()
        access.registerCredential(cloud.invite(smsCode = "012345"), registration)
        await { registration.verifier != null }
        // The code is passed as an Int and compared as six digits: 12345 becomes 012345 and
        // matches, while 123450 does not.
        assertTrue(checkSmsCode(registration, 123450) is SmsVerificationError.VerificationCodeIncorrect)
        // A refused code does not move on to the second-factor choice.
        assertNull(registration.selector)
        assertNull(checkSmsCode(registration, 12345))
        await { registration.selector != null }
    }

    @Test
    fun cancelledSecondFactorChoiceEndsInUserCancelledRegistration() {
        val registration = startRegistration()
        // Declining the choice ends the registration with UserCancelledRegistration and stores
        // nothing.
        registration.selector!!.select(false, null)
        await { registration.done }
        assertTrue(registration.error is RegistrationError.UserCancelledRegistration)
        assertTrue(access.mobileCredentials.isEmpty())
    }

    @Test
    fun unknownInvitationIsNotFound() {
        // No invitation exists at this path on the cloud.
        assertTrue(registrationError(URI("https://localhost:${cloud.listeningPort}/invitations/unknown")) is RegistrationError.InvitationNotFound)
    }

    @Test
    fun deleteRemovesTheCredentialFromTheCloudAndThePhone() {
        val credential = register().credential!!
        var deleted: MobileCredential? = null
        // Waits for the callback to hand back the deleted credential.
        access.deleteMobileCredential(credential, DeleteOption.DEFAULT) { c, _ -> deleted = c }
        await { deleted != null }
        assertTrue(cloud.credentials.isEmpty())
        assertTrue(access.mobileCredentials.isEmpty())
        // The FIDO credentials stored under the hex-decoded id must be gone from the SDK's
        // database as well.
        assertTrue(DefaultDatabase(app, MobileAccessProvider.DEFAULT_DATABASE_NAME).getFidoCredentials(Util.hexStringToByteArray(credential.id)).isEmpty())
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The aliases are polled rather than checked once; after deletion none may start with the
        // cloud's origin.
        await { keyStore.aliases().toList().none { it.startsWith("https://localhost") } }
    }

    @Test
    fun authenticationGivesAJwtThatTheCloudsKeyVerifies() {
        val credential = register().credential!!
        var token: Jwt? = null
        access.authenticateCredential(credential, MobileCredentialAuthType.UNSPECIFIED, true, 10) { t, _ -> token = t }
        // touch is retried until the fingerprint prompt is up and accepts it.
        await { Fingerprint.touch() }
        await { token != null }
        val (header, claims, signature) = token.toString().split('.')
        // JWT ECDSA signatures are raw r||s, so the verifier uses the P1363 variant rather than
        // DER.
        val verifier = java.security.Signature.getInstance("SHA256withECDSAinP1363Format")
        verifier.initVerify(cloud.tokenKey)
        verifier.update("$header.$claims".toByteArray())
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)))
        // The sub claim names the credential.
        assertEquals(credential.id, JSONObject(String(Base64.getUrlDecoder().decode(claims))).getString("sub"))
    }

    @Test
    fun pushTokenIsUploadedForEveryCredential() {
        register()
        register()
        var result: SendNotificationTokenResult? = null
        access.sendNotificationToken("push-token-1", access.mobileCredentials) { result = it }
        await { result != null }
        assertEquals(2, (result as SendNotificationTokenResult.Success).mobileCredentials.size)
        // Both credentials on the cloud now carry the same token.
        assertEquals(listOf("push-token-1", "push-token-1"), cloud.credentials.values.map { it.pushToken })
    }

    @Test
    fun unreachableCloudGivesTheNetworkErrorKinds() {
        val credential = register().credential!!
        val invitation = cloud.invite()
        // Stopping the cloud after inviting leaves a valid invitation URI that no server answers.
        cloud.stop()
        assertTrue(registrationError(invitation) is RegistrationError.NetworkFailure)
        var tokenError: AuthenticationTokenError? = null
        access.authenticateCredential(credential, MobileCredentialAuthType.UNSPECIFIED, true, 10) { _, e -> tokenError = e }
        var pushResult: SendNotificationTokenResult? = null
        access.sendNotificationToken("push-token-1", listOf(credential)) { pushResult = it }
        var deleteError: Throwable? = null
        access.deleteMobileCredential(credential, DeleteOption.DEFAULT) { _, e -> deleteError = e }
        // The three requests run at once and are awaited together.
        await { tokenError != null && pushResult != null && deleteError != null }
        assertTrue(tokenError is AuthenticationTokenError.NetworkError)
        assertTrue((pushResult as SendNotificationTokenResult.Failure).error is IOException)
        assertTrue(deleteError is IOException)
        // A failed delete keeps the credential on the phone.
        assertEquals(1, access.mobileCredentials.size)
    }

    @Test
    fun onlyAServerSignedByThePinnedCaIsTrusted() {
        val other = AccessCloud().apply { start(5000, true) }
        try {
            // A second cloud, whose CA is not the pinned file, is refused with an SSLException as
            // the cause.
            val refused = registrationError(other.invite())
            assertTrue(refused is RegistrationError.NetworkFailure && refused.cause is SSLException)
        } finally {
            other.stop()
        }
        // With the property unset, even the first cloud's certificate is refused, so no fallback
        // trust accepts it.
        System.clearProperty(AccessCloudClient.TRUSTED_CA_PROPERTY)
        val unset = registrationError(cloud.invite())
        assertTrue(unset is RegistrationError.NetworkFailure && unset.cause is SSLException)
    }

    @Test
    fun cloudStatusesAndFidoResultsMapToTheErrorKinds() {
        fun status(code: Int) = AccessCloudClient.CloudStatusException(code, "uri")
        // The FIDO error is wrapped in a RuntimeException, so the mapping has to look at the
        // cause.
        fun fido(result: FidoResult) = RuntimeException(FidoAuthenticationException("fido", result, null))
        val registration = mapOf(status(404) to RegistrationError.InvitationNotFound::class, status(410) to RegistrationError.InvitationGone::class,
            fido(FidoResult.CANCELED) to RegistrationError.UserCancelledRegistration::class,
            fido(FidoResult.USER_NOT_ENROLLED) to RegistrationError.UserNotEnrolled::class,
            JSONException("bad") to RegistrationError.InvalidResponse::class, status(500) to RegistrationError.Unexpected::class)
        registration.forEach { (error, kind) -> assertEquals(kind.java, AccessCloudClient.registrationError(error).javaClass) }
        val sms = mapOf(400 to SmsVerificationError.VerificationCodeIncorrect::class, 410 to SmsVerificationError.InvitationExpired::class,
            429 to SmsVerificationError.TooManySmsMessagesSent::class, 500 to SmsVerificationError.Unexpected::class)
        sms.forEach { (code, kind) -> assertEquals(kind.java, AccessCloudClient.smsVerificationError(status(code)).javaClass) }
        // For tokens, both 404 and 410 mean CredentialNotFound, and a fingerprint NO_MATCH counts
        // as Unexpected rather than Cancelled.
        val token = mapOf(status(404) to AuthenticationTokenError.CredentialNotFound::class, status(410) to AuthenticationTokenError.CredentialNotFound::class,
            fido(FidoResult.CANCELED) to AuthenticationTokenError.Cancelled::class, fido(FidoResult.NO_MATCH) to AuthenticationTokenError.Unexpected::class)
        token.forEach { (error, kind) -> assertEquals(kind.java, AccessCloudClient.authenticationTokenError(error).javaClass) }
    }

    /** Runs the main looper until the condition holds (the cloud answers on other threads). */
    private fun await(condition: () -> Boolean) {
        // Gives up after 20 seconds by throwing IllegalStateException from check.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets the cloud's worker threads make progress between looper runs.
            Thread.sleep(5)
        }
    }

    /**
     * Runs one registration to its end and returns its error, which is null on success.
     */
    private fun registrationError(invitation: URI): RegistrationError? {
        val registration = Registration()
        access.registerCredential(invitation, registration)
        await { registration.done }
        return registration.error
    }

    /** The SMS verification's error, or null when the code was accepted. */
    private fun checkSmsCode(registration: Registration, code: Int): SmsVerificationError? {
        // Unit marks success so that null can still mean no answer yet; the as? cast turns Unit
        // back into null.
        var result: Any? = null
        registration.verifier!!.checkVerificationCode(code, object : SmsVerificationResultListener {
            override fun onSmsVerificationError(error: SmsVerificationError) {
                result = error
            }

            override fun onSmsVerificationSucceeded() {
                result = Unit
            }
        })
        await { result != null }
        return result as? SmsVerificationError
    }

    /** A registration from a new invitation, past its SMS code, at the second-factor choice. */
    private fun startRegistration(): Registration {
        val registration = Registration()
        access.registerCredential(cloud.invite(), registration)
        await { registration.verifier != null }
        // Takes the SMS code of the last invitation in the cloud's map, which is the one just
        // created.
        checkSmsCode(registration, cloud.invitations.values.last().smsCode.toInt())
        await { registration.selector != null }
        return registration
    }

    private fun register(type: SecondFactorAuthenticationType = SecondFactorAuthenticationType.FINGERPRINT): Registration {
        val registration = startRegistration()
        // Accepts a second factor of the given type, FINGERPRINT by default.
        registration.selector!!.select(true, type)
        // Waits until the sensor accepts a touch, then waits for completion.
        await { Fingerprint.touch() }
        await { registration.done }
        // Every caller expects success, so an error fails the test here.
        assertNull(registration.error)
        return registration
    }

}
