/*
 * Gives one Base64 entry point that picks its implementation on first use: Android's
 * android.util.Base64 on a device, Apache Commons Codec when Android classes are missing or throw.
 * The selection is lazy, so the Looper check runs once, and every later call goes to the same
 * implementation.
 */
package com.mellarel.libcardreader

import android.os.Looper

object Base64 {
    // Without a usable main looper (e.g. in local unit tests) the Android implementation is unavailable
    internal val isUnitTesting by lazy {
        try {
            // Local JVM tests may see a missing Android class or a stubbed method that throws;
            // either is caught below and counted as unit testing.
            Looper.getMainLooper() == null
        } catch(ex: NoClassDefFoundError) {
            true
        } catch (ex: RuntimeException) {
            true
        }
    }

    // Commons Codec is used when not running on Android, the Android implementation otherwise
    private val impl = lazy {
        if(isUnitTesting) {
            CommonsCodecBase64Impl()
        } else {
            AndroidBase64Impl()
        }
    }

    fun encode(bytes: ByteArray) = impl.value.encode(bytes)
    fun encodeUrlSafe(bytes: ByteArray) = impl.value.encodeUrlSafe(bytes)
    fun decode(string: String) = impl.value.decode(string)
    fun decodeUrlSafe(string: String) = impl.value.decodeUrlSafe(string)

    private interface Base64Impl {
        fun encode(bytes: ByteArray): String
        fun encodeUrlSafe(bytes: ByteArray): String
        fun decode(string: String): ByteArray
        fun decodeUrlSafe(string: String): ByteArray
    }

    private class CommonsCodecBase64Impl : Base64Impl {
        override fun encode(bytes: ByteArray) = org.apache.commons.codec.binary.Base64.encodeBase64String(bytes)!!
        override fun encodeUrlSafe(bytes: ByteArray) = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(bytes)!!
        override fun decode(string: String) = org.apache.commons.codec.binary.Base64.decodeBase64(string)!!
        /**
         * Commons Codec's decoder accepts both the standard and URL-safe alphabets, so the same
         * call serves both decode methods.
         */
        override fun decodeUrlSafe(string: String) = org.apache.commons.codec.binary.Base64.decodeBase64(string)!!
    }

    private class AndroidBase64Impl : Base64Impl {
        override fun encode(bytes: ByteArray) = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)!!
        /**
         * URL_SAFE uses '-' and '_', NO_PADDING drops trailing '=' and NO_WRAP avoids line breaks,
         * which matches the unpadded, unchunked output of Commons Codec's URL-safe encoder.
         */
        override fun encodeUrlSafe(bytes: ByteArray) = android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)!!
        /**
         * Flag 0 is Android's DEFAULT mode, which expects the standard alphabet.
         */
        override fun decode(string: String) = android.util.Base64.decode(string, 0)!!
        override fun decodeUrlSafe(string: String) = android.util.Base64.decode(string, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)!!
    }
}
