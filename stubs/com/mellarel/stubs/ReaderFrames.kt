package com.mellarel.stubs

import java.io.ByteArrayOutputStream

/**
 * Part of the door reader stand-ins (SimulatedBleReader, SimulatedNfcReader): the reader's framing of messages into
 * fragments of at most [maxFragmentSize] bytes, as the phone frames them: the first is 0x83, the length (2 bytes,
 * big-endian) and data, each further one a sequence number (0 to 0x7F) and data. [add] reassembles the phone's.
 */
class ReaderFrames(private val maxFragmentSize: Int) {
    private var message: ByteArrayOutputStream? = null
    private var length = 0
    private var sequence = 0

    fun split(data: ByteArray): List<ByteArray> {
        val first = minOf(data.size, maxFragmentSize - 3)
        val frames = mutableListOf(byteArrayOf(0x83.toByte(), (data.size shr 8).toByte(), data.size.toByte()) + data.copyOfRange(0, first))
        var offset = first
        while (offset < data.size) {
            val end = minOf(data.size, offset + maxFragmentSize - 1)
            frames += byteArrayOf((frames.size - 1 and 0x7F).toByte()) + data.copyOfRange(offset, end)
            offset = end
        }
        return frames
    }

    /** Takes one fragment; returns the message it completes, or null. A fragment out of order drops the message. */
    fun add(fragment: ByteArray): ByteArray? {
        if (fragment.isEmpty()) return null
        val out = if (fragment[0] == 0x83.toByte() && fragment.size >= 3) {
            length = (fragment[1].toInt() and 0xFF shl 8) or (fragment[2].toInt() and 0xFF)
            sequence = 0
            ByteArrayOutputStream().also { it.write(fragment, 3, fragment.size - 3) }
        } else {
            message?.takeIf { fragment[0].toInt() == sequence }?.also {
                sequence = sequence + 1 and 0x7F
                it.write(fragment, 1, fragment.size - 1)
            }
        }
        message = out
        if (out == null || out.size() < length) return null
        message = null
        return out.toByteArray()
    }
}
