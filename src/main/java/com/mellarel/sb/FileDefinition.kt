/*
 * Pairs a file name with its SHA-256 string and converts it to and from a JSON object with "name"
 * and "sha256" fields.
 */
package com.mellarel.sb

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds a filename and a SHA256 hash
 */
class FileDefinition(val name: String, val sha256: String) {

    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        json.put("name", name)
        json.put("sha256", sha256)
        return json
    }

    companion object {
        /**
         * Returns null when json is null or when optStringNullable gives null for either field.
         */
        fun parse(json: JSONObject?): FileDefinition? {
            val name = json?.optStringNullable("name")
            val sha256 = json?.optStringNullable("sha256")
            if (name != null && sha256 != null) {
                return FileDefinition(name, sha256)
            }
            return null
        }
    }
}
