/*
 * Logback appender that adds each logging event's level and formatted message to the current
 * Sentry context as a breadcrumb.
 */
package com.mellarel.sb

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.UnsynchronizedAppenderBase

import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

class SentryAppender: UnsynchronizedAppenderBase<ILoggingEvent>() {
    override fun append(eventObject: ILoggingEvent?) {
        if (eventObject == null) {
            return
        }
        // Events from Sentry's own loggers are skipped, so the client's logging does not feed back
        // into breadcrumbs.
        if (eventObject.loggerName.startsWith("io.sentry")) {
            return
        }
        val breadcrumb = BreadcrumbBuilder()
                .setLevel(eventObject.level.toSentryBreadcrumbLevel())
                .setCategory("")
                .setMessage(eventObject.formattedMessage)
                .build()
        Sentry.getContext().recordBreadcrumb(breadcrumb)
    }
}
