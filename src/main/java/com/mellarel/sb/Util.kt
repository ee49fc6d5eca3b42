package com.mellarel.sb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.URI
import java.net.URISyntaxException

/** Must match the FileProvider authority in the manifest; res/xml/file_paths covers the log directory. */
private const val FILE_PROVIDER_AUTHORITY = "com.mellarel.sb.fileprovider"

/** Activities started from a context that is not an Activity need a new task. */
private fun Context.startActivityFromAnyContext(intent: Intent) {
    if (this !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
}

/**
 * The directory of the log files (GallagherSb.log and its rolled copies), created if missing, or
 * null when external storage is unavailable.
 */
fun getLogFilesDir(context: Context): File? =
    context.getExternalFilesDir("logs")?.takeIf { it.isDirectory || it.mkdirs() }

/**
 * Opens the share chooser with the log files that exist.
 */
fun shareLogFiles(context: Context) {
    val dir = getLogFilesDir(context) ?: return
    val names = listOf("GallagherSb.log") + (1..4).map { "GallagherSb_$it.log" }
    val uris = ArrayList(names.map { File(dir, it) }.filter { it.exists() }
        .map { FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, it) })

    val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
    intent.type = "text/plain"
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivityFromAnyContext(Intent.createChooser(intent, context.getString(R.string.share_log_files)))
}

/**
 * Opens this app's page in the system settings.
 */
fun jumpToAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    context.startActivityFromAnyContext(intent)
}

/**
 * An invitation link is https://<host>[:<port>]/invitations/<id>, the deep link that the manifest's VIEW
 * filter takes and the access cloud hands out.
 */
fun isValidInviteLink(url: String): Boolean {
    val uri = try {
        URI(url)
    } catch (e: URISyntaxException) {
        return false
    }
    val path = uri.path ?: return false
    return uri.scheme == "https" && !uri.host.isNullOrEmpty() &&
        path.startsWith("/invitations/") && path.length > "/invitations/".length
}

/**
 * True for a parseable URI with a scheme, whatever the scheme.
 */
fun isValidAppLink(appLink: String): Boolean =
    try {
        !URI(appLink).scheme.isNullOrEmpty()
    } catch (e: URISyntaxException) {
        false
    }

/**
 * The query (without '?') that tells the page which remote web app it belongs to:
 * host=<host[:port] of webAppUrl>, or null when webAppUrl has no host.
 */
fun appendHostAsQueryParam(webAppUrl: String): String? {
    val uri = try {
        URI(webAppUrl)
    } catch (e: URISyntaxException) {
        return null
    }
    val host = uri.host ?: return null
    return if (uri.port != -1) "host=$host:${uri.port}" else "host=$host"
}

/**
 * Adds query to url's query ('?' or '&'); a null query leaves url as it is.
 */
fun appendQueryStringToUrl(url: URI, query: String?): URI {
    if (query == null) {
        return url
    }
    val fragment = url.rawFragment?.let { "#$it" } ?: ""
    val withoutFragment = url.toString().removeSuffix(fragment)
    return URI(withoutFragment + (if (url.rawQuery == null) "?" else "&") + query + fragment)
}
