/*
 * Stores a web app definition: a required version and file list, plus an optional base url, local
 * base path and two timestamp strings. decode builds one from JSON bytes and encode writes it
 * back. Optional fields that are null are omitted from the output, and only `version` and `files`
 * must be present.
 */
package com.mellarel.sb

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApplicationDefinition(val version: String, val baseUrl: String?, val localBasePath: String?,
                            val files: List<FileDefinition>, var forceInstallTimestamp: String?, var issuedTimestamp: String?) : Encodable {

    companion object {
        @Throws(JSONException::class)
        fun decode(data: ByteArray): ApplicationDefinition {
            // Kotlin's String(ByteArray) decodes as UTF-8, which matches `toByteArray()` in
            // encode.
            val string = String(data)
            val jsonObject = JSONObject(string)
            val version = jsonObject.optStringNullable("version")
            val baseUrl = jsonObject.optStringNullable("baseUrl")
            val localBasePath = jsonObject.optStringNullable("localBasePath")
            val filesArray = jsonObject.optJSONArray("files")
            val forceInstallTimestamp = jsonObject.optStringNullable("forceInstallTimestamp")
            val issuedTimestamp = jsonObject.optStringNullable("issuedTimestamp")
            // Both checks are required, and an empty files array is accepted.
            if (version != null && filesArray != null) {
                // Entries for which FileDefinition.parse returns null are dropped, so the list can
                // be shorter than the JSON array.
                val files = filesArray.map { FileDefinition.parse(it) }.filterNotNull().toList()
                return ApplicationDefinition(version, baseUrl, localBasePath, files, forceInstallTimestamp, issuedTimestamp)
            } else {
                throw JSONException("required properties 'version' and 'files' were not present")
            }
        }
    }

    override fun encode(): ByteArray = toJsonObject().toString().toByteArray()

    private fun toJsonObject(): JSONObject {
        val filesArray = JSONArray()
        files.forEach { filesArray.put(it.toJsonObject()) }
        val jsonObject = JSONObject()
        jsonObject.put("version", version)
        // Optional values that are null are left out instead of being written as JSON null.
        baseUrl?.let { jsonObject.put("baseUrl", it) }
        localBasePath?.let { jsonObject.put("localBasePath", it) }
        forceInstallTimestamp?.let { jsonObject.put("forceInstallTimestamp", it) }
        issuedTimestamp?.let { jsonObject.put("issuedTimestamp", it) }
        jsonObject.put("files", filesArray)
        return jsonObject
    }
}
