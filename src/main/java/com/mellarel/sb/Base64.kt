/*
 * Routes Base64 encoding and decoding through one backend chosen on first use. On a device it uses
 * the Android platform codec. When the Android classes are absent or stubbed, as in local JVM unit
 * tests, it uses Apache Commons Codec. Callers use only the four object functions, which delegate
 * to that backend.
 */
package com.mellarel.sb

import android.os.Looper

object Base64 {

    /**
     * Chosen once on first access, after which the same backend serves the rest of the process.
     */
    private val impl by lazy {
        if (isUnitTesting) CommonsCodecBase64Impl() else AndroidBase64Impl()
    }

    /**
     * On a device the call returns a looper and the result is false. A plain JVM run fails with
     * one of the caught errors, and a mock returning null also yields true.
     */
    internal val isUnitTesting by lazy {
        try {
            Looper.getMainLooper() == null // Throws if not mocked
        } catch (e: java.lang.NoClassDefFoundError) {
            true
        } catch (e: java.lang.RuntimeException) {
            true
        }
    }

    fun encode(bytes: ByteArray) = impl.encode(bytes)
    fun encodeUrlSafe(bytes: ByteArray) = impl.encodeUrlSafe(bytes)

    fun decode(string: String) = impl.decode(string)
    fun decodeUrlSafe(string: String) = impl.decodeUrlSafe(string)

    internal interface Base64Impl {
        fun encode(bytes: ByteArray): String
        fun encodeUrlSafe(bytes: ByteArray): String

        fun decode(string: String): ByteArray
        fun decodeUrlSafe(string: String): ByteArray
    }

    internal class AndroidBase64Impl : Base64Impl {
        override fun encode(bytes: ByteArray): String = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)

        /**
         * Output has no line breaks and no padding, and uses '-' and '_' in place of '+' and '/'.
         */
        override fun encodeUrlSafe(bytes: ByteArray): String = android.util.Base64.encodeToString(bytes,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)


        override fun decode(string: String): ByteArray = android.util.Base64.decode(string, android.util.Base64.DEFAULT)

        override fun decodeUrlSafe(string: String): ByteArray = android.util.Base64.decode(string,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
    }

    internal class CommonsCodecBase64Impl : Base64Impl {
        override fun encode(bytes: ByteArray): String = org.apache.commons.codec.binary.Base64.encodeBase64String(bytes)
        override fun encodeUrlSafe(bytes: ByteArray): String = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(bytes)
        override fun decode(string: String): ByteArray = org.apache.commons.codec.binary.Base64.decodeBase64(string)
        override fun decodeUrlSafe(string: String): ByteArray = org.apache.commons.codec.binary.Base64.decodeBase64(string)
    }
}
