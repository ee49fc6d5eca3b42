/*
 * Closed set of web view commands: load a URI, or flag an update check.
 */
package com.mellarel.sb

import java.net.URI

sealed class WebViewCommand {
    data class Load(val url: URI, val isLocal: Boolean) : WebViewCommand()

    data class CheckForUpdatesRequired(val checkForUpdatesRequired: Boolean = true) :
        WebViewCommand()
}
