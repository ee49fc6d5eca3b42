package com.mellarel.security.mobileaccess

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import java.util.Date
import java.util.EnumSet
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A phone ready for BLE access (feature, adapter, location, permissions), and the SDK configured as the app does it. */
object SdkTestSupport {
    const val FOREGROUND_CHANNEL = "foreground"

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun preparePhone() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** As Application.onCreate calls it. */
    fun configure(): MobileAccess {
        val intent = PendingIntent.getActivity(app, 0, Intent(Intent.ACTION_MAIN), PendingIntent.FLAG_IMMUTABLE)
        return MobileAccessProvider.configure(app, null, NotificationsConfiguration("unlock", intent, FOREGROUND_CHANNEL, intent),
            EnumSet.noneOf(SdkFeature::class.java), CloudTlsValidationMode.GALLAGHER_CERTIFICATE_REQUIRED, null)
    }

    /** The app's database, as the SDK opens it. */
    private fun database() = DefaultDatabase(app, MobileAccessProvider.DEFAULT_DATABASE_NAME)

    /** A credential for the site, with its FIDO key record, as a registration stores it. */
    fun storeCredential(id: Int, facilityId: Int, name: String = "Site $facilityId", revoked: Boolean = false) {
        val db = database()
        val credentialId = byteArrayOf(id.toByte(), 0x2A)
        db.addMobileCredential(Database.MobileCredential(credentialId, facilityId, name, Date(1_700_000_000_000L + id * 1000L),
            java.net.URI("https://cloud.example/credentials/$id"), revoked))
        db.addFidoCredential(Database.FidoCredential(credentialId, "https://cloud.example/app", "0041#A004".toByteArray(), byteArrayOf(id.toByte())))
        db.close()
    }

    /** The app in the foreground. */
    fun startActivity() = Robolectric.buildActivity(Activity::class.java).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
