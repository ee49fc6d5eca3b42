/*
 * Measures wall-clock time for a named target, logging each checkpoint's gap from the previous
 * checkpoint and from construction; nothing is logged while enabled is false.
 */
package com.mellarel.libcardreader

import java.util.Date

class TimingMonitor(
    val target: String,
    var enabled: Boolean,
    val log: Logging
) {
    private var initial = Date()

    /**
     * Set at construction, so the first checkpoint's two figures nearly match.
     */
    private var lastCheckpoint = Date()

    init {
        if (enabled) {
            log.verbose("$target: start @$initial")
        }
    }

    fun checkpoint(message: String) {
        if (enabled) {
            val now = Date()
            val elapsedTime = now.time - initial.time
            val elapsedTimeSinceLast = now.time - lastCheckpoint.time
            lastCheckpoint = now
            log.info("$target: $message +${elapsedTimeSinceLast}ms (+${elapsedTime}ms total)")
        }
    }
}
