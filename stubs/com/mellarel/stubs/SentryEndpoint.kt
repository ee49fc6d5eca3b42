package com.mellarel.stubs

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.io.DataInputStream
import java.util.zip.GZIPInputStream

/**
 * Stands in for the Sentry server (DSN http://public@localhost:8964/1): accepts the events the app sends to
 * POST /api/<project>/store/ (JSON, gzipped unless the DSN says compression=false), prints each one and keeps its
 * message.
 */
class SentryEndpoint(port: Int = 8964) : NanoHTTPD("localhost", port) {
    val messages = java.util.concurrent.CopyOnWriteArrayList<String>()

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.POST || !Regex("/api/[^/]+/store/").matches(session.uri)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: ${session.uri}")
        }
        val body = ByteArray(session.headers["content-length"]?.toInt() ?: 0)
        DataInputStream(session.inputStream).readFully(body)
        val json = if (session.headers["content-encoding"] == "gzip") GZIPInputStream(body.inputStream()).readBytes() else body
        val event = JSONObject(String(json))
        println("[sentry] ${event.optString("level")} ${event.optString("message")} $event")
        messages += event.optString("message")
        return newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().put("id", event.optString("event_id")).toString())
    }
}
