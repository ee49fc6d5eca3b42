package com.mellarel.sb

import org.json.JSONException

/**
 * Decodes bytes into a [T].
 */
fun interface Decoder<T> {
    /**
     * Declared for Java callers, who must handle a JSONException from malformed source bytes.
     */
    @Throws(JSONException::class)
    fun decode(source: ByteArray): T
}
