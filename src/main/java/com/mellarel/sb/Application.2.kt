package com.mellarel.sb

import ch.qos.logback.classic.Level
import io.sentry.event.Breadcrumb
import io.sentry.event.Event
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.charset.StandardCharsets

/**
 * TRACE and DEBUG both map to DEBUG; any other level (such as ALL or OFF) also falls back to
 * DEBUG.
 */
internal fun Level.toSentryLogLevel(): Event.Level {
    return if (this == Level.TRACE || this == Level.DEBUG) {
        Event.Level.DEBUG
    } else if (this == Level.INFO) {
        Event.Level.INFO
    } else if (this == Level.WARN) {
        Event.Level.WARNING
    } else if (this == Level.ERROR) {
        Event.Level.ERROR
    } else {
        Event.Level.DEBUG
    }
}

internal fun Level.toSentryBreadcrumbLevel(): Breadcrumb.Level {
    return if (this == Level.TRACE || this == Level.DEBUG) {
        Breadcrumb.Level.DEBUG
    } else if (this == Level.INFO) {
        Breadcrumb.Level.INFO
    } else if (this == Level.WARN) {
        Breadcrumb.Level.WARNING
    } else if (this == Level.ERROR) {
        Breadcrumb.Level.ERROR
    } else {
        Breadcrumb.Level.DEBUG
    }
}

/**
 * The stream is closed by use before toByteArray is read, so the whole trace is flushed into the
 * bytes.
 */
internal fun Throwable.stackTraceString() = ByteArrayOutputStream().also { baos ->
    PrintStream(baos, true, "UTF-8").use { ps ->
        printStackTrace(ps)
    }
}.toByteArray().toString(StandardCharsets.UTF_8)
