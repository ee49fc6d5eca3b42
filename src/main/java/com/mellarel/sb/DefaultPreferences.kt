/*
 * Persists the app's settings in two SharedPreferences stores that share one name prefix, and
 * exposes each setting as a typed property that reads with a fallback default and writes through
 * the private edit helper. The web app URL and its history, the debug and verbose flags, the last
 * application version and the device ID live in the backed-up store. Offline cache versions, BLE
 * auto-connect, the colour and theme strings and the permission-refusal flags live in the
 * no-backup store. Lists are stored as comma-joined strings and the URI map as a JSON object, so
 * each getter parses what its setter wrote.
 */
package com.mellarel.sb

import android.content.Context
import android.content.SharedPreferences

import java.net.URI
import java.net.URISyntaxException

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

class DefaultPreferences(context: Context) : Preferences {

    /** Preference that will be backed up and restored */
    private val prefs: SharedPreferences = context.getSharedPreferences(APPLICATION_PREFERENCES_KEY, Context.MODE_PRIVATE)

    /** Preference that won't be backed up */
    private val nbPrefs: SharedPreferences =
        context.getSharedPreferences("${APPLICATION_PREFERENCES_KEY}_no_backup", Context.MODE_PRIVATE)

    /**
     * Falls back to PreferenceDefaults.DEFAULT_WEB_APP_URL only when the key is absent.
     */
    override var webAppUrl: String
        get() = prefs.getString(WEB_APP_URL_KEY, null) ?: PreferenceDefaults.DEFAULT_WEB_APP_URL
        set(value) {
            prefs.edit {
                putString(WEB_APP_URL_KEY, value)
            }
        }

    /**
     * Stored as one comma-joined string; with nothing stored, the default list goes through the
     * same serialize/parse round trip, so for example ["a", "b"] is written as "a,b" and read back
     * as the same two entries.
     */
    override var webAppUrlHistory: List<String>
        get() {
            val unparsed = prefs.getString(WEB_APP_URL_HISTORY_KEY, null) ?: serializeStringArray(PreferenceDefaults.DEFAULT_WEB_APP_URL_HISTORY)
            return deserializeStringArray(unparsed)
        }
        set(value) {
            prefs.edit {
                putString(WEB_APP_URL_HISTORY_KEY, serializeStringArray(value))
            }
        }

    /**
     * Kept as a JSON object keyed by URI string. A missing key gives an empty map, and malformed
     * JSON or any key that fails URI parsing drops the whole map, not just that one entry.
     */
    override var offlineCacheActiveVersions: Map<URI, String>
        get() {
            val unparsed = nbPrefs.getString(OFFLINE_CACHE_ACTIVE_VERSIONS_KEY, null) ?:
                return mapOf()

            try {
                val jData = JSONObject(unparsed)
                val result = mutableMapOf<URI, String>()
                for (key in jData.keys()) {
                    // Entries for which optStringNullable gives null are skipped rather than
                    // stored.
                    val value = jData.optStringNullable(key) ?: continue
                    result[URI(key)] = value
                }
                return result
            } catch (e: URISyntaxException) {
                LOG.error("Not loading offlineCacheActiveVersions due to unparseable URI", e)
                return mapOf()
            } catch (e: JSONException) {
                LOG.error("Not loading offlineCacheActiveVersions due to unparseable JSON", e)
                return mapOf()
            }
        }
        set(newValue) {
            // Each write rebuilds the JSON from scratch and replaces the stored map entirely; keys
            // go in as URI.toString() so the getter can parse them back.
            val json = JSONObject()
            for ((key, value) in newValue) {
                json.put(key.toString(), value)
            }
            nbPrefs.edit {
                putString(OFFLINE_CACHE_ACTIVE_VERSIONS_KEY, json.toString(0))
            }
        }

    override var isDebugBarEnabled: Boolean
        get() = prefs.getBoolean(DEBUG_BAR_ENABLED_KEY, false)
        set(value) {
            prefs.edit {
                putBoolean(DEBUG_BAR_ENABLED_KEY, value)
            }
        }

    override var isVerboseLogEnabled: Boolean
        get() = prefs.getBoolean(VERBOSE_LOG_ENABLED_KEY, false)
        set(value) {
            prefs.edit {
                putBoolean(VERBOSE_LOG_ENABLED_KEY, value)
            }
        }

    /**
     * Unlike the other flags, BLE auto-connect defaults to true when never set.
     */
    override var isBleAutoConnectEnabled: Boolean
        get() = nbPrefs.getBoolean(BLE_AUTO_CONNECT_ENABLED_KEY, true)
        set(value) {
            nbPrefs.edit {
                putBoolean(BLE_AUTO_CONNECT_ENABLED_KEY, value)
            }
        }

    /**
     * Setting null goes through putString, which on Android removes the key, so the getter returns
     * null again; the same holds for titlebarTheme and lastApplicationVersion.
     */
    override var unsafeAreaBackgroundColor: String?
        get() = nbPrefs.getString(UNSAFE_AREA_COLOR_BACKGROUND_KEY, null)
        set(value) {
            nbPrefs.edit {
                putString(UNSAFE_AREA_COLOR_BACKGROUND_KEY, value)
            }
        }

    override var titlebarTheme: String?
        get() = nbPrefs.getString(TITLEBAR_THEME_KEY, null)
        set(value) {
            nbPrefs.edit {
                putString(TITLEBAR_THEME_KEY, value)
            }
        }

    override var lastApplicationVersion: String?
        get() = prefs.getString(LAST_APPLICATION_VERSION_KEY, null)
        set(value) {
            prefs.edit {
                putString(LAST_APPLICATION_VERSION_KEY, value)
            }
        }

    override var deviceId: String?
        get() = prefs.getString(DEVICE_ID_KEY, null)
        set(value) {
            prefs.edit {
                // A null value throws FatalError before putString, and because the exception
                // leaves the edit helper before apply() runs, nothing is written.
                value ?: throw FatalError("can't set a null deviceId preference")

                putString(DEVICE_ID_KEY, value)
            }
        }

    /**
     * The three permission-refusal flags default to false and sit in the no-backup store, so a
     * restored install starts without them.
     */
    override var locationPermissionsRefused: Boolean
        get() = nbPrefs.getBoolean(LOCATION_PERMISSIONS_REFUSED_KEY, false)
        set(value) {
            nbPrefs.edit {
                putBoolean(LOCATION_PERMISSIONS_REFUSED_KEY, value)
            }
        }

    override var bluetoothScanConnectPermissionRefused: Boolean
        get() = nbPrefs.getBoolean(BLUETOOTH_SCAN_CONNECT_PERMISSIONS_REFUSED_KEY, false)
        set(value) {
            nbPrefs.edit {
                putBoolean(BLUETOOTH_SCAN_CONNECT_PERMISSIONS_REFUSED_KEY, value)
            }
        }

    override var notificationsPermissionRefused: Boolean
        get() = nbPrefs.getBoolean(NOTIFICATIONS_PERMISSIONS_REFUSED_KEY, false)
        set(value) {
            nbPrefs.edit {
                putBoolean(NOTIFICATIONS_PERMISSIONS_REFUSED_KEY, value)
            }
        }

    /**
     * Runs the closure on a fresh editor, then commits with apply(), which updates in-memory
     * values at once and writes to disk in the background; a throwing closure skips the apply.
     */
    private inline fun SharedPreferences.edit(closure: SharedPreferences.Editor.() -> Unit) {
        val editor = this.edit()
        closure(editor)
        editor.apply()
    }

    /**
     * Splits on every comma, so "x,y,z" gives three entries.
     */
    private fun deserializeStringArray(input: String): List<String> {
        // An empty list is stored as "", which split would read back as [""].
        return if (input.isEmpty()) listOf() else input.split(",")
    }

    private fun serializeStringArray(input: List<String>): String {
        return input.joinToString(",")
    }

    companion object {
        /**
         * Serves both as the SharedPreferences file name, with a _no_backup suffix for the second
         * store, and as the prefix of every key below.
         */
        const val APPLICATION_PREFERENCES_KEY = "com.mellarel.security.ccp"

        const val WEB_APP_URL_KEY = "$APPLICATION_PREFERENCES_KEY.WEB_APP_URL_KEY"
        const val WEB_APP_URL_HISTORY_KEY = "$APPLICATION_PREFERENCES_KEY.WEB_APP_URL_HISTORY_KEY"
        const val DEBUG_BAR_ENABLED_KEY = "$APPLICATION_PREFERENCES_KEY.DEBUG_BAR_ENABLED_KEY"
        const val VERBOSE_LOG_ENABLED_KEY = "$APPLICATION_PREFERENCES_KEY.VERBOSE_LOG_ENABLED_KEY"
        const val OFFLINE_CACHE_ACTIVE_VERSIONS_KEY = "$APPLICATION_PREFERENCES_KEY.OFFLINE_CACHE_ACTIVE_VERSIONS_KEY"
        const val BLE_AUTO_CONNECT_ENABLED_KEY = "$APPLICATION_PREFERENCES_KEY.BLE_AUTO_CONNECT_ENABLED_KEY"
        const val UNSAFE_AREA_COLOR_BACKGROUND_KEY = "$APPLICATION_PREFERENCES_KEY.UNSAFE_AREA_COLOR_BACKGROUND_KEY"
        const val TITLEBAR_THEME_KEY = "$APPLICATION_PREFERENCES_KEY.TITLEBAR_THEME_KEY"
        const val LAST_APPLICATION_VERSION_KEY = "$APPLICATION_PREFERENCES_KEY.LAST_APPLICATION_VERSION_KEY"
        const val DEVICE_ID_KEY = "$APPLICATION_PREFERENCES_KEY.DEVICE_ID_KEY"
        const val LOCATION_PERMISSIONS_REFUSED_KEY = "$APPLICATION_PREFERENCES_KEY.LOCATION_PERMISSIONS_REFUSED_KEY"
        const val BLUETOOTH_SCAN_CONNECT_PERMISSIONS_REFUSED_KEY = "$APPLICATION_PREFERENCES_KEY.BLUETOOTH_SCAN_CONNECT_PERMISSIONS_REFUSED_KEY"
        const val NOTIFICATIONS_PERMISSIONS_REFUSED_KEY = "$APPLICATION_PREFERENCES_KEY.NOTIFICATIONS_PERMISSIONS_REFUSED_KEY"
        private val LOG = LoggerFactory.getLogger(Preferences::class.java)
    }
}
