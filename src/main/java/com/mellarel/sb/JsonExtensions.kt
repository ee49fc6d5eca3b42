package com.mellarel.sb

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null when the key is missing or holds JSON null; otherwise the value as a string.
 */
fun JSONObject.optStringNullable(name: String): String? =
    if (isNull(name)) null else optString(name)

/**
 * Null when the index is out of range or holds JSON null; otherwise the value as a string.
 */
fun JSONArray.optStringNullable(index: Int): String? =
    if (isNull(index)) null else optString(index)

/**
 * Maps each element, read as a JSON object (null when it is not one).
 */
fun <R> JSONArray.map(transform: (JSONObject?) -> R): List<R> =
    (0 until length()).map { transform(optJSONObject(it)) }
