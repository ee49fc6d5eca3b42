/*
 * Declares the mutable settings the app reads and writes: device id, web app URL and its history,
 * feature toggles, offline cache versions keyed by URI, refused-permission flags, last app version
 * and UI colours.
 */
package com.mellarel.sb

import java.net.URI

interface Preferences {
    var deviceId: String?
    var webAppUrl: String
    var webAppUrlHistory: List<String>
    var isBleAutoConnectEnabled: Boolean
    var isVerboseLogEnabled: Boolean
    var isDebugBarEnabled: Boolean
    var offlineCacheActiveVersions: Map<URI, String>
    var notificationsPermissionRefused: Boolean
    var bluetoothScanConnectPermissionRefused: Boolean
    var locationPermissionsRefused: Boolean
    var lastApplicationVersion: String?
    var unsafeAreaBackgroundColor: String?
    var titlebarTheme: String?
}
