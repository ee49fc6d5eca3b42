/*
 * Computes SHA-1 or SHA-256 digests of a whole byte array through one shared helper, which turns a
 * missing algorithm into FatalError.
 */
package com.mellarel.sb

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Hash {
    fun sha1(data: ByteArray): ByteArray {
        return messageDigest("SHA-1", data)
    }

    fun sha256(data: ByteArray): ByteArray {
        return messageDigest("SHA-256", data)
    }

    private fun messageDigest(algorithm: String, data: ByteArray): ByteArray {
        return try {
            // Each call gets a new MessageDigest, so concurrent callers share no digest state.
            val md = MessageDigest.getInstance(algorithm)
            md.reset()
            md.digest(data)
        } catch (e: NoSuchAlgorithmException) {
            throw FatalError("No algorithm $algorithm", e)
        }

    }
}
