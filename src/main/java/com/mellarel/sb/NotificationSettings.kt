/*
 * Holds notification preferences and turns them into a JSONObject.
 */
package com.mellarel.sb

import org.json.JSONObject

class NotificationSettings(val alerts: Boolean, val criticalAlerts: Boolean, private val recoveryAction: RecoveryAction?) {

    fun toJson() : JSONObject {
        val json = JSONObject()
        json.put("alerts", alerts)
        json.put("criticalAlerts", criticalAlerts)
        // When there is no recovery action, the key is left out rather than written as JSON null.
        if (recoveryAction != null) {
            json.put("recoveryAction", recoveryAction.stringValue())
        }
        return json
    }
}
