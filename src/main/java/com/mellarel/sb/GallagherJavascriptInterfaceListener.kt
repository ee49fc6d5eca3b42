/*
 * Callbacks from the web page's JavaScript bridge, covering readiness, debugging, log sharing,
 * offline mode, recovery handling, offline cache errors and theme updates.
 */
package com.mellarel.sb

interface GallagherJavascriptInterfaceListener {
    fun webAppReady(ready: Boolean)
    fun enableDebugBar()
    fun shareLogFiles()
    fun onOfflineModeRequested()
    fun queryRecoveryAction(key: String) : RecoveryAction
    fun attemptRecovery(key: String)
    fun offlineCacheErrorEventReceived(errorText: String)
    fun updateTheme()
}
