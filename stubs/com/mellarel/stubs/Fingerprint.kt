package com.mellarel.stubs

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.fingerprint.FingerprintManager
import com.mellarel.security.fidoauthenticators.FidoUiHostActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

/**
 * Stand-in for what the FIDO code needs of the phone under Robolectric (in tests and the start): the software
 * AndroidKeyStore, a signing certificate for the app's package (its FIDO facet ID) and a fingerprint sensor with one
 * enrolled finger, through Robolectric's fingerprint shadow; [touch] is the user's finger on the prompt the app shows.
 */
object Fingerprint {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensor: ShadowFingerprintManager get() = Shadow.extract(app.getSystemService(FingerprintManager::class.java))

    fun enrol() {
        SoftwareAndroidKeyStore.install()
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("30820102a003020102")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
    }

    /** Opens the fingerprint prompt the app started and touches the sensor; false when no prompt was started. */
    fun touch(): Boolean {
        val prompt = generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == FidoUiHostActivity::class.java.name } ?: return false
        Robolectric.buildActivity(FidoUiHostActivity::class.java, prompt).setup()
        sensor.authenticationSucceeds()
        return true
    }
}
