/*
 * Models the progress and failure events of checking a site for updates and installing its cache,
 * each keyed by the site's URI. Equality is built in two layers: the base equals matches the exact
 * runtime class and keyUrl, and each subclass with a payload first defers to that check, then
 * compares its own fields. Hash codes follow the same layering by xoring the base hash with the
 * hash of each compared field, so equal events hash alike. toString gives each event a fixed label
 * for logging.
 */
package com.mellarel.sb

import java.net.URI

/**
 * Describes an individual event during the check for updates or cache installation
 * process.
 */
sealed class OfflineCacheEvent(val keyUrl: URI) {
    /**
     * Failure raised during configuration; unlike the other failure events, its exception is
     * compared with the exception's own equals rather than by its toString text.
     */
    class ConfigurationFailed(keyUrl: URI, val exception: Throwable) : 
        OfflineCacheEvent(keyUrl) {
        /**
         * super.equals has already proven that other is this exact class, and the is-check lets
         * other.exception be read. Two separately built exceptions match only if their class
         * defines equals, as the data classes in OfflineCacheException do.
         */
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is OfflineCacheEvent.ConfigurationFailed
                && exception == other.exception
        override fun hashCode(): Int = super.hashCode() xor
                exception.hashCode()
    }

    /**
     * Indicates the start of the check for updates process.
     */
    class UpdateStart(keyUrl: URI) : OfflineCacheEvent(keyUrl)

    /**
     * Indicates that the base HTML file has been fetched.
     */
    class UpdateCheckFetchedIndex(keyUrl: URI) : OfflineCacheEvent(keyUrl)

    /**
     * Indicates that the application definition has been fetched.
     */
    class UpdateCheckFetchedAppDefinition(keyUrl: URI) : OfflineCacheEvent(keyUrl)

    /**
     * Indicates that check for updates has completed.
     */
    class UpdateCheckComplete(keyUrl: URI, val version: String) : OfflineCacheEvent(keyUrl) {
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is OfflineCacheEvent.UpdateCheckComplete
                && version == other.version
        override fun hashCode(): Int = super.hashCode() xor
                version.hashCode()
    }

    /**
     * Indicates that an error occurred while checking for updates.
     */
    class UpdateCheckFailed(keyUrl: URI, val exception: Throwable) : OfflineCacheEvent(keyUrl) {
        /**
         * Exceptions are matched by toString, so UpdateCheckFailed(u, IOException("timeout"))
         * equals a second event built with a new IOException("timeout"), since both render as
         * "java.io.IOException: timeout"; the cause and stack trace are ignored.
         */
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is UpdateCheckFailed
                && exception.toString() == other.exception.toString()
        /**
         * Hashes the same toString text that equals compares, so equal events keep equal hashes.
         */
        override fun hashCode(): Int = super.hashCode() xor
                exception.toString().hashCode()
    }

    /**
     *  Dispatched when cache installation begins for a file
     */
    class FileDownloadStart(keyUrl: URI, val name: String) : OfflineCacheEvent(keyUrl) {
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is OfflineCacheEvent.FileDownloadStart
                && name == other.name
        override fun hashCode(): Int = super.hashCode() xor
                name.hashCode()
    }

    /**
     *  Dispatched when cache installation completes for a file
     */
    class FileDownloadComplete(keyUrl: URI, val name: String) : OfflineCacheEvent(keyUrl) {
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is OfflineCacheEvent.FileDownloadComplete
                && name == other.name
        override fun hashCode(): Int = super.hashCode() xor
                name.hashCode()
    }

    /**
     * Dispatched when cache installation fails for a file
     */
    class FileDownloadFailed(keyUrl: URI, val name: String, val exception: Throwable) : OfflineCacheEvent(keyUrl) {
        /**
         * Both the file name and the exception text must match, so the same file failing with a
         * different message is a different event.
         */
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is OfflineCacheEvent.FileDownloadFailed
                && name == other.name
                && exception.toString() == other.exception.toString()
        override fun hashCode(): Int = super.hashCode() xor
                name.hashCode() xor
                exception.toString().hashCode()
    }

    /**
     * Indicates that the WebView cache installation process has completed.
     */
    class UpdateComplete(keyUrl: URI, val version: String) : OfflineCacheEvent(keyUrl) {
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is OfflineCacheEvent.UpdateComplete
                && version == other.version
        override fun hashCode(): Int = super.hashCode() xor
                version.hashCode()
    }

    /**
     * Indicates that the WebView cache installation process failed.
     */
    class UpdateFailed(keyUrl: URI, val version: String, val exception: Throwable) : OfflineCacheEvent(keyUrl) {
        /**
         * Same rule as FileDownloadFailed, with the version in place of the file name.
         */
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is OfflineCacheEvent.UpdateFailed
                && version == other.version
                && exception.toString() == other.exception.toString()
        override fun hashCode(): Int = super.hashCode() xor
                version.hashCode() xor
                exception.toString().hashCode()
    }

    /**
     * Indicates that a cache installation was forced to complete for the given version.
     */
    class UpdateCompleteForceInstall(keyUrl: URI, val version: String) : OfflineCacheEvent(keyUrl) {
        /**
         * This never equals an UpdateComplete, even with the same keyUrl and version, because the
         * base check compares javaClass.
         */
        override fun equals(other: Any?): Boolean = super.equals(other)
                && other is OfflineCacheEvent.UpdateCompleteForceInstall
                && version == other.version
        override fun hashCode(): Int = super.hashCode() xor
                version.hashCode()
    }

    /**
     * Comparing javaClass rather than using is keeps events of different subclasses apart even
     * when their keyUrl matches; every subclass override relies on this call running first.
     */
    override fun equals(other: Any?): Boolean = other is OfflineCacheEvent
            && other.javaClass == javaClass
            && other.keyUrl == keyUrl

    /**
     * The class hash makes different event kinds for one keyUrl tend to hash apart, and subclasses
     * xor their fields onto this value.
     */
    override fun hashCode(): Int = javaClass.hashCode() xor keyUrl.hashCode()

    override fun toString(): String {
        // The when is an expression over the sealed class, so it must be exhaustive, and adding an
        // event subclass without a branch here stops compilation. For example,
        // UpdateCheckComplete(u, "1.2") prints as updateCheckComplete(keyUrl: ..., version: 1.2),
        // with the URI's text in place of the dots.
        return when (this) {
            is OfflineCacheEvent.ConfigurationFailed -> "configurationFailed(keyUrl: $keyUrl, exception: $exception)"
            is OfflineCacheEvent.UpdateStart -> "updateStart(keyUrl: $keyUrl)"
            is OfflineCacheEvent.UpdateCheckFetchedIndex -> "updateCheckFetchedIndex(keyUrl: $keyUrl)"
            is OfflineCacheEvent.UpdateCheckFetchedAppDefinition -> "updateCheckFetchedAppDefinition(keyUrl: $keyUrl)"
            is OfflineCacheEvent.UpdateCheckFailed -> "updateCheckFailed(keyUrl: $keyUrl, error: $exception)"
            is OfflineCacheEvent.UpdateCheckComplete -> "updateCheckComplete(keyUrl: $keyUrl, version: $version)"
            is OfflineCacheEvent.FileDownloadStart -> "fileDownloadStart(keyUrl: $keyUrl, name: $name))"
            is OfflineCacheEvent.FileDownloadComplete -> "fileDownloadComplete(keyUrl: $keyUrl, name: $name)"
            is OfflineCacheEvent.FileDownloadFailed -> "fileDownloadFailed(keyUrl: ${keyUrl.toString()}, name: $name, exception: $exception)"
            is OfflineCacheEvent.UpdateComplete -> "updateComplete(keyUrl: $keyUrl, version: $version)"
            is OfflineCacheEvent.UpdateFailed -> "updateFailed(keyUrl: ${keyUrl.toString()}, version: $version, exception: $exception)"
            is OfflineCacheEvent.UpdateCompleteForceInstall -> "updateCompleteForceInstall(keyUrl: $keyUrl, version: $version)"
        }
    }
}
