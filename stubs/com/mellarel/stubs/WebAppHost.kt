package com.mellarel.stubs

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Stands in for the web app's host (the preset http://localhost:8081/fido/index.html): serves one published version of
 * the web app in stubs/webapp/<version>/ under /<base>/, with its index page (data-offline-application on its <html
 * line), its application.json (version, localBasePath = <base>, issuedTimestamp = when the version was published here,
 * each file with the Base64 of its SHA-256, computed here from the files; with force, forceInstallTimestamp = when it
 * was published too) and the files. With wrongHash, one file comes with a body whose hash no longer matches.
 */
class WebAppHost(port: Int = 8081, private val root: File = File("stubs/webapp")) : NanoHTTPD("localhost", port) {
    @Volatile
    var version = "1.0.0"

    @Volatile
    var wrongHash = false

    @Volatile
    private var issued = Date()

    @Volatile
    private var force = false

    /** Offers another version, as publishing it to the host would; force: its install is to be forced. */
    fun publish(version: String, wrongHash: Boolean = false, force: Boolean = false) {
        require(File(root, version).isDirectory) { "no web app version $version in $root" }
        this.version = version
        this.wrongHash = wrongHash
        this.force = force
        issued = Date()
    }

    private fun files(dir: File) = dir.walkTopDown().filter { it.isFile }.map { it.relativeTo(dir).invariantSeparatorsPath }.sorted()

    private fun sha256(data: ByteArray) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data))

    override fun serve(session: IHTTPSession): Response {
        val dir = File(root, version)
        val base = session.uri.trim('/').substringBefore('/')
        val name = session.uri.trim('/').substringAfter('/', "")
        return when {
            name == "application.json" -> {
                val files = JSONArray()
                files(dir).forEach { files.put(JSONObject().put("name", it).put("sha256", sha256(File(dir, it).readBytes()))) }
                val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val definition = JSONObject().put("version", version).put("localBasePath", base)
                    .put("issuedTimestamp", timestamp.format(issued)).put("files", files)
                if (force) definition.put("forceInstallTimestamp", timestamp.format(issued))
                newFixedLengthResponse(Response.Status.OK, "application/json", definition.toString(2))
            }
            name in files(dir) -> {
                var body = File(dir, name).readBytes()
                if (wrongHash && name.endsWith(".js")) {
                    body += "// changed on the way\n".toByteArray()
                }
                val type = if (name.endsWith(".html")) "text/html" else if (name.endsWith(".js")) "application/javascript" else "application/octet-stream"
                newFixedLengthResponse(Response.Status.OK, type, body.inputStream(), body.size.toLong())
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: ${session.uri}")
        }
    }
}
