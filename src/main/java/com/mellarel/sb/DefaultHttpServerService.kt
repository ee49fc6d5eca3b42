/*
 * Serves static files from a document root over HTTP on a fixed port. It wraps a single
 * SimpleWebServer, which each restart stops and replaces.
 */
package com.mellarel.sb

import fi.iki.elonen.SimpleWebServer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DefaultHttpServerService(override val port: Int) : HttpServerService {
    private var mHttpServer: SimpleWebServer? = null

    private fun start(documentRoot: File) {
        mHttpServer = SimpleWebServer(null, port, java.io.File(documentRoot.absolutePath), true).apply {
            // Uses a 5000 ms socket read timeout, and false keeps the server's listener thread
            // non-daemon.
            start(5000, false)
        }
    }

    override fun restart(documentRoot: File) {
        stop()
        start(documentRoot)
    }

    override fun stop() {
        mHttpServer?.stop()
        mHttpServer = null
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(HttpServerService::class.java)
    }
}
