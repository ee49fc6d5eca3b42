/*
 * Builds the app's shared services once, in order: file service, HTTP server, preferences and
 * network client feed the offline cache, and all of them feed the JavaScript interface. One
 * instance is published with setAsDefault and read through sharedLocator.
 */
package com.mellarel.sb

import com.mellarel.security.mobileaccess.MobileAccess

/**
 * Provides an interface for requesting global singletons
 * Lifecycle is undefined, will persist for duration of app
 */
class ServiceLocator(private val application: Application, val mobileAccess: MobileAccess) {

    val fileService: FileService
    val httpService: HttpServerService
    val preferences: Preferences
    val networkClient: NetworkClient
    val offlineCacheService: OfflineCacheService
    val jsInterface: GallagherJavascriptInterface

    /**
     * The order matters because later services take earlier fields as constructor arguments.
     */
    init {
        fileService = AndroidFileService(this.application.applicationContext)
        httpService = DefaultHttpServerService(8963)
        preferences = DefaultPreferences(this.application.applicationContext)
        networkClient = DefaultNetworkClient(emptyMap(), 30)
        offlineCacheService = DefaultOfflineCacheService(fileService, networkClient, preferences, {})
        jsInterface = GallagherJavascriptInterface(preferences, httpService, fileService, offlineCacheService)
    }

    internal fun setAsDefault(): ServiceLocator {
        // Only the first call succeeds. Any later call throws, so the published instance never
        // changes.
        if (sSharedLocator != null) {
            throw FatalError("Attempted to reconfigure default service locator")
        }
        sSharedLocator = this
        return this
    }

    companion object {

        private var sSharedLocator: ServiceLocator? = null

        val sharedLocator: ServiceLocator
            /**
             * Throws until setAsDefault has run, so callers must not read it earlier in startup.
             */
            @Synchronized get() {
                return sSharedLocator
                        ?: throw FatalError("The shared locator has not been configured. See ServiceLocator#setAsDefault()")
            }
    }
}
