package com.mellarel.security.mobileaccess

import android.os.Parcelable

/**
 * A door reader as the app sees it. BLE: id is the peripheral id (device address), name the advertised name.
 * NFC: id "nfc", name the door name. Kotlin, so that implementations can override `val id` / `val name`.
 */
interface Reader : Parcelable {
    val id: String
    val name: String
}
