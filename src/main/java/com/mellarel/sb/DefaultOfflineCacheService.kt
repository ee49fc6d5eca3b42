/*
 * Keeps an offline copy of a web app in local storage and refreshes it on request. checkForUpdates
 * fetches the key page, finds the application definition it references through isOfflineCacheable,
 * and compares its version with the cache directories under
 * documentsPath/www/<keyUrl.sha1Hash()>/<version>. For a new version, download copies files whose
 * sha256 matches a file in an older cached version and queues the rest on the shared
 * mDownloadQueue. downloadNext then fetches queued files one after another, each network callback
 * starting the next. A DownloadSet collects the task outcomes into one result, which writes the
 * .completed marker, prunes old versions and reports progress and results as OfflineCacheEvent
 * values on the event stream.
 */
package com.mellarel.sb

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import java.util.TimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.subjects.PublishSubject

/**
 * DefaultOfflineCacheService provides a simple implementation for downloading and caching
 * HTML/JS local app data in an accessible local location.
 *
 * This may be used outside of a WebView. There is no interaction with WebView specific APIs.
 */
class DefaultOfflineCacheService(fileService: FileService, networkClient: NetworkClient,  preferences: Preferences, val mainThreadChecker: () -> Unit) :
        OfflineCacheService
{
    /**
     * Keep track of the current monotonically increasing task id to enable interleaving of multiple
     * sets of download tasks.
     */
    companion object {
        /**
         * The logger is named after the OfflineCacheService interface, not this class, so messages
         * from this implementation appear under the interface's name.
         */
        val LOG : Logger = LoggerFactory.getLogger(OfflineCacheService::class.java)
        /**
         * Top-level cache folder under documentsPath; below it sit one folder per keyUrl hash and
         * one per version (see getLocalCacheDirectory).
         */
        private const val localCacheContainerName = "www"
        /**
         * Each version folder stores its own copy of the definition; loadExistingFileMetadata and
         * download read it back later.
         */
        const val appDefinitionFileName = "application.json"
        /**
         * An empty marker written only when a DownloadSet succeeds; getDocumentRootForCachedSite
         * and checkForUpdates treat a version folder as usable only when this file exists.
         */
        private const val completedMarkerFileName = ".completed"

        /**
         * Lives in the companion, so ids are shared by every DownloadSet of every service instance
         * in the process.
         */
        private var mNextId = 0
        /**
         * Increments under a lock on the companion and returns the new value, so the first id is 1
         * and no two tasks share an id, which lets DownloadSet.taskCompleted remove exactly one
         * entry.
         */
        private fun nextId() = synchronized(this) { mNextId++; mNextId }

        /**
         * Returns true if the given path is relative and has no parent directory segments, so
         * that resolving it against a directory stays within that directory.
         */
        private fun isRelativeChildPath(path: String): Boolean {
            // A path starting with either separator is rejected outright.
            if (path.startsWith("/") || path.startsWith("\\")) {
                return false
            }
            // Both separators split segments, so "a/../b" and "a\..\b" are rejected, while "..."
            // or "a..b" pass because only a segment equal to ".." counts.
            return path.split('/', '\\').none { it == ".." }
        }

        /**
         * Decides whether a finished download is announced as UpdateCompleteForceInstall. Checks
         * run in order: no current version gives false; a missing stored definition or a missing
         * or unparseable issuedTimestamp gives true; a missing or unparseable incoming
         * forceInstallTimestamp gives false; otherwise the force time must be strictly later.
         * Example: issued 10:00:00.000Z and force 10:00:00.001Z on the same day gives true; equal
         * times give false.
         */
        private fun calculateForceInstall(currentVersion: String?, storedDefinition: ApplicationDefinition?, incomingDefinition: ApplicationDefinition): Boolean {
            if (currentVersion == null) {
                LOG.info("No current version found. Update will not be forced.")
                return false
            }
            if (storedDefinition == null) {
                LOG.info("Stored definition not found. Update will be forced.")
                return true
            }
            val previousUpdateTimestampString = storedDefinition.issuedTimestamp
            if (previousUpdateTimestampString.isNullOrEmpty()) {
                LOG.info("Didn't find a nonempty stored timestamp" +
                        " for previous update - $currentVersion. Stored timestamp value is $previousUpdateTimestampString. Update will be forced.")
                return true
            }

            // A new formatter per call, because SimpleDateFormat instances are not thread-safe. It
            // needs milliseconds and a literal trailing 'Z', and reads times as UTC.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")

            val previousUpdateTimestamp = try {
                format.parse(previousUpdateTimestampString)
            } catch (e: Exception) {
                LOG.info("Couldn't parse timestamp ($previousUpdateTimestampString) for previous update - $currentVersion. Update will be forced.", e)
                return true
            }
            val forceInstallTimestampString = incomingDefinition.forceInstallTimestamp
            if (forceInstallTimestampString.isNullOrEmpty()) {
                LOG.info("Didn't find a nonempty force install timestamp" +
                        " for incoming update. Timestamp value is $forceInstallTimestampString. Update will NOT be forced.")
                return false
            }

            val forceInstallTimestamp = try {
                format.parse(forceInstallTimestampString)
            } catch (e: Exception) {
                LOG.info("Couldn't parse forceInstallTimestamp ($forceInstallTimestampString). Update will NOT be forced.", e)
                return false
            }

            val forceUpdate = forceInstallTimestamp > previousUpdateTimestamp
            LOG.info("Successfully parsed both timestamps. Update force value of $forceUpdate")
            return forceUpdate
        }
    }

    private val mFile: FileService = fileService

    private val mNet: NetworkClient = networkClient

    /**
     * Called to disseminate status notifications to OfflineCacheService consumers.
     */
    private val mEvent = PublishSubject.create<OfflineCacheEvent>()

    /**
     * Pending file downloads, processed one at a time by [downloadNext].
     */
    private val mDownloadQueue : ArrayDeque<DownloadTask> = ArrayDeque()

    /**
     *  [Preferences] instance to save keyUrl key values.
     */
    private val mPreferences: Preferences

    init {
        mPreferences = preferences
    }

    /**
     * isOfflineCacheable fetches keyUrl and returns an Observable which emits the URI of the
     * application definition referenced by the page, or null if the page references none. If the
     * request fails or the response can't be used, the Observable emits an error.
     */
    override fun isOfflineCacheable(keyUrl: URI): Observable<URI?> {
        // The request asks for HTML first. Any exception thrown inside map reaches subscribers as
        // an onError.
        return mNet.dataRequest(keyUrl, HttpMethod.GET, null, mapOf("accept" to "text/html,*/*")).map { result ->
            val data = result.body
            when {
                result.statusCode != 200 -> throw OfflineCacheException.InvalidServerResponse("request for $keyUrl: expected 200, got ${result.statusCode}")
                data == null || data.isEmpty() -> throw OfflineCacheException.InvalidServerResponse("request for $keyUrl: got nonparseable response")
                else -> {
                    val raw = String(data!!, Charsets.UTF_8)
                    // Without DOTALL, "." stops at line breaks, so "<html" and the attribute must
                    // sit on the same line. The lazy group ends at the first closing quote, so
                    // <html lang="en" data-offline-application="app/application.json"> captures
                    // app/application.json.
                    val reDefinitionUrl = Regex("<html.*data-offline-application=\"(.*?)\"")
                    val matchDefinitionUrl = reDefinitionUrl.find(raw)
                    if (matchDefinitionUrl != null && matchDefinitionUrl.groupValues.size == 2) {
                        return@map try {
                            val definitionUrl = URI(matchDefinitionUrl.groupValues[1])
                            when {
                                // A value with a scheme is used unchanged. Otherwise only its path
                                // is kept, dropping any query or fragment, and appended to
                                // keyUrl.deletingLastPathComponent().
                                definitionUrl.scheme != null -> definitionUrl
                                else -> keyUrl.deletingLastPathComponent().appendingPathComponent(definitionUrl.path)
                            }
                        } catch (e: URISyntaxException) {
                            throw OfflineCacheException.InvalidServerResponse("request for $keyUrl: got nonparseable response")
                        }
                    }
                }
            }
            // Reached when no attribute matched; null tells callers the page has no offline
            // application.
            null
        }
    }

    // The folder is returned only once its completion marker exists, so a version still
    // downloading, or one that failed, is never handed out.
    override fun getDocumentRootForCachedSite(keyUrl: URI, version: String): File? {
        val hash = keyUrl.sha1Hash()

        val root = getLocalCacheDirectory(hash, version)

        return when {
            root.exists()
                    && root.resolve(completedMarkerFileName).exists() -> root
            else -> null
        }
    }

    override val event: Observable<OfflineCacheEvent> get() = mEvent

    override fun checkForUpdates(keyUrl: URI, currentVersion: String?) {
        // A null current version clears every cached site, not just this keyUrl, before the check
        // starts.
        if (currentVersion == null) {
            purgeAll()
        }
        val hash = keyUrl.sha1Hash()

        mEvent.onNext(OfflineCacheEvent.UpdateStart(keyUrl))
        LOG.debug("OfflineCacheService: checkForUpdates attempting fetch of keyUrl " + keyUrl)
        // Events arrive in this order: UpdateStart, UpdateCheckFetchedIndex,
        // UpdateCheckFetchedAppDefinition and UpdateCheckComplete, then either UpdateComplete or
        // the download events.
        isOfflineCacheable(keyUrl).flatMap { definitionUrl ->
            mEvent.onNext(OfflineCacheEvent.UpdateCheckFetchedIndex(keyUrl))
            // A page without the attribute becomes an error, which reaches the error handler below
            // as UpdateCheckFailed.
            definitionUrl ?: throw OfflineCacheException.IndexHtmlDoesNotReferenceApplicationJson()
            LOG.debug("OfflineCacheService: checkForUpdates attempting fetch of appDefinition " + definitionUrl)
            // The response carries statusCode, requestUrl and the decoded ApplicationDefinition,
            // which the success handler checks in that order.
            mNet.get(definitionUrl, ApplicationDefinition.Companion::decode)
        }.subscribe({ remoteDef ->
            try {
                if (remoteDef.statusCode != 200) {
                    throw OfflineCacheException.InvalidServerResponse("request for ${remoteDef.requestUrl}: expected 200, got ${remoteDef.statusCode}")
                }
                val definition = remoteDef.decoded ?: throw OfflineCacheException.InvalidServerResponse("Malformed application.json file")
                mEvent.onNext(OfflineCacheEvent.UpdateCheckFetchedAppDefinition(keyUrl))
                mEvent.onNext(OfflineCacheEvent.UpdateCheckComplete(keyUrl, definition.version))
                // If this version already finished downloading, UpdateComplete is emitted with no
                // download and never the force-install event.
                if (getLocalCacheDirectory(hash, definition.version).resolve(completedMarkerFileName).exists()) {
                    mEvent.onNext(OfflineCacheEvent.UpdateComplete(keyUrl, definition.version))
                    LOG.info("OfflineCacheService: checkForUpdates cache up to date for version " + definition.version)
                    return@subscribe
                }
                // requestUrl is the definition's own URL, so relative file names later resolve
                // next to application.json. Exceptions thrown while download sets up, such as the
                // path check, land in the catch below as UpdateCheckFailed.
                download(keyUrl, hash, remoteDef.requestUrl, definition, currentVersion)
            } catch (e: Exception) {
                LOG.error("OfflineCacheService: checkForUpdates failed", e)
                mEvent.onNext(OfflineCacheEvent.UpdateCheckFailed(keyUrl, e))
            }
        }, { err ->
            LOG.error("OfflineCacheService: checkForUpdates failed to fetch application", err)
            mEvent.onNext(OfflineCacheEvent.UpdateCheckFailed(keyUrl, err))
        })
    }

    override fun purge(keyUrl: URI) {
        LOG.info("Purging cache for keyURL: $keyUrl")
        val hash = keyUrl.sha1Hash()
        val localCacheDirPath = mFile.documentsPath.resolve(localCacheContainerName).resolve(hash)
        try {
            // The preference entry is removed only if deletion did not throw; otherwise the
            // warning is logged and the stored active version stays.
            localCacheDirPath.deleteRecursively()

            val currentActiveVersions = mPreferences.offlineCacheActiveVersions.toMutableMap()
            currentActiveVersions.remove(keyUrl)
            mPreferences.offlineCacheActiveVersions = currentActiveVersions

        } catch (e: Exception) {
            LOG.warn("Failed to delete directory $localCacheDirPath", e)
        }
    }

    override fun purgeAll() {
        LOG.info("Purging all stored local cache versions")
        // Preferences are cleared first, so they end up empty even when some folders fail to
        // delete.
        mPreferences.offlineCacheActiveVersions = mapOf()
        // listFiles returning null, for example when the container folder doesn't exist, means
        // nothing to delete.
        mFile.documentsPath.resolve(localCacheContainerName).listFiles()?.forEach { localCacheDirPath ->
            try {
                localCacheDirPath.deleteRecursively()
            }
            catch (e: Exception) {
                LOG.warn("Failed to delete directory $localCacheDirPath", e)
            }
        }
    }

    /**
     * Returns a list of versions currently installed in the local cache for the given URL,
     * sorted in descending order.
     */
    private fun getLocalCachedVersions(urlHash: String): List<String> {
        // Plain case-insensitive string order, descending, not numeric: ["10", "9"] sorts as ["9",
        // "10"].
        val sortVersions = Comparator { a: String, b: String -> b.compareTo(a, ignoreCase = true) }
        return (mFile.documentsPath.resolve(localCacheContainerName).resolve(urlHash).listFiles() ?: emptyList()).map { it.name }.sortedWith(sortVersions)
    }

    /**
     * Returns the local cached directory for a URL and version.
     */
    private fun getLocalCacheDirectory(urlHash: String, version: String): File {
        return mFile.documentsPath.resolve(localCacheContainerName).resolve(urlHash).resolve(version)
    }

    /**
     * Returns a map from sha256 hash to the path to the file corresponding to that hash, for all
     * files in all currently cached versions of a given URL. This is used when deciding to perform
     * a download: files which already exist in some version of a locally cached site do not need to
     * be duplicated or re-downloaded in order to create another cached version.
     */
    private fun loadExistingFileMetadata(urlHash: String): Map<String, File> {
        // When two versions hold the same sha256, later iterations overwrite earlier ones, so the
        // entry from the lowest-sorting version is kept.
        val out = mutableMapOf<String, File>()
        for (version in getLocalCachedVersions(urlHash)) {
            try {
                var localCachePath = getLocalCacheDirectory(urlHash, version)
                val storedAppDefPath = localCachePath.resolve(appDefinitionFileName)
                if (!storedAppDefPath.exists()) {
                    continue
                }
                // Decoding or read errors for one version are caught below; that version is
                // skipped and the rest still count.
                val decodedStoredAppDef = ApplicationDefinition.decode(storedAppDefPath.readData())
                // Applies the stored definition's localBasePath, matching where download placed
                // that version's files.
                decodedStoredAppDef.localBasePath?.let {
                    localCachePath = localCachePath.resolve(it)
                }
                decodedStoredAppDef.files.forEach { fileDef ->
                    localCachePath.resolve(fileDef.name).takeIf { it.exists() }?.let {
                        out[fileDef.sha256] = it
                    }
                }
            } catch (e: Exception) {
                LOG.warn("Error checking existing version $version, skipping.", e)
            }
        }
        return out
    }

    /**
     * download creates a set of download tasks and enqueues them for processing. Rather than
     * downloading remote files directly, we first query the local filesystem for any existing
     * copies of files with the same SHA256 hash and reuse those to speed up the process and reduce
     * data usage.
     */
    private fun download(keyUrl: URI, urlHash: String, definitionUrl: URI, definition: ApplicationDefinition, currentVersion: String?) {
        // The whole definition is rejected before anything is written if the version,
        // localBasePath or any file name is absolute or contains a ".." segment.
        if (!isRelativeChildPath(definition.version)
                || definition.localBasePath?.let { !isRelativeChildPath(it) } == true
                || definition.files.any { !isRelativeChildPath(it.name) }) {
            throw OfflineCacheException.InvalidServerResponse("application.json contains a path outside the cache directory")
        }
        val versionDirPath = getLocalCacheDirectory(urlHash, definition.version)
        versionDirPath.mkdirs()

        // The definition is written before the scan on the next line, so files already sitting in
        // this new version folder are included in the metadata too.
        versionDirPath.resolve(appDefinitionFileName).writeData(definition.encode())

        val existingFileMetadata = loadExistingFileMetadata(urlHash)
        // Files go under localBasePath when it is set, otherwise directly in the version folder.
        val webLocalRootDirPath = definition.localBasePath?.let { versionDirPath.resolve(it) } ?: versionDirPath

        // Reads the stored definition of the version currently in use; if that file is missing,
        // the result is null and calculateForceInstall returns true. Decode exceptions propagate
        // to checkForUpdates' catch.
        val currentApplicationDefinition =
            currentVersion?.let {
                val preferencesAppDefinitionFile = getLocalCacheDirectory(urlHash, currentVersion).resolve(appDefinitionFileName)
                if (preferencesAppDefinitionFile.exists()) {
                    ApplicationDefinition.decode(preferencesAppDefinitionFile.readData())
                } else {
                    null
                }
            }
        val forceUpdate = calculateForceInstall(currentVersion, currentApplicationDefinition, definition)

        val downloadActions = mutableListOf<FileDefinition>()
        for (fileDef in definition.files) {
            val localPathForFile = webLocalRootDirPath.resolve(fileDef.name)
            // A file already at the target path counts as present on its existence alone, without
            // hashing it.
            val alreadyHave: Boolean = if (localPathForFile.exists()) {
                LOG.info("already have $localPathForFile")
                true
            } else {
                // Otherwise a file with the same sha256 from any cached version is copied in; a
                // copy failure returns false, so the file is downloaded instead.
                existingFileMetadata[fileDef.sha256]?.let { existingFile ->
                    try {
                        localPathForFile.parentFile?.mkdirs() ?: throw IOException("$localPathForFile has no parent?")
                        existingFile.copy(localPathForFile)
                        LOG.info("copied $localPathForFile from existing $existingFile; hash matches")
                        true
                    } catch (e: IOException) {
                        LOG.error("Can't copy forward a previous file from $existingFile to $localPathForFile", e)
                        false
                    }
                } ?: false
            }
            if (!alreadyHave) {
                downloadActions.add(fileDef)
            }
        }

        // Runs once per set when its last task finishes, or right away below when nothing needs
        // downloading. On success it writes the marker, prunes versions and emits one of the two
        // completion events. A failed marker write is only logged, and the completion event is
        // still sent.
        val set = DownloadSet(keyUrl, definition.version) { set, result ->
            mainThreadChecker()
            when {
                result is DownloadSetResult.Succeeded -> {
                    LOG.info("Completed download of new version " + definition.version)
                    try {
                        versionDirPath.resolve(completedMarkerFileName).writeData(ByteArray(0))
                    } catch (e: Exception) {
                        LOG.error("Can't write .completed file!", e)
                    }
                    // Keeps the two newest version folders plus the one just finished; others for
                    // this URL are deleted.
                    cleanupVersions(urlHash, 2, definition.version)

                    if (forceUpdate) {
                        mEvent.onNext(OfflineCacheEvent.UpdateCompleteForceInstall(set.keyUrl, definition.version))
                    } else {
                        mEvent.onNext(OfflineCacheEvent.UpdateComplete(set.keyUrl, definition.version))
                    }
                }
                result is DownloadSetResult.Failed -> {
                    LOG.info("Failed download of new version " + definition.version)
                    mEvent.onNext(OfflineCacheEvent.UpdateFailed(set.keyUrl, definition.version, result.exception))
                }
            }
        }

        when {
            // Every file was present or copied, so the callback runs synchronously with Succeeded
            // and no network request is made.
            downloadActions.isEmpty() -> set.onCompleted(set, DownloadSetResult.Succeeded())
            else -> {
                // baseUrl, when given, overrides the default of the folder holding
                // application.json.
                val rootUrl = definition.baseUrl?.let { URI(it) } ?: definitionUrl.deletingLastPathComponent()
                // addTask records each id in the set before the tasks enter the shared queue, so
                // the set cannot report completion until all its tasks have finished.
                mDownloadQueue.addAll(downloadActions.map {
                    set.addTask(it.name, rootUrl.appendingPathComponent(it.name), webLocalRootDirPath.resolve(it.name), it.sha256)
                })

                downloadNext()
            }
        }
    }

    /**
     * downloadNext takes the next DownloadTask out of the download queue and attempts to download
     * its associated remote file URI to the designated local file path. A failed download or a
     * hash mismatch is reported and marks the task as failed; either way the queue then continues
     * with the next task.
     */
    private fun downloadNext() {
        mainThreadChecker()
        // An empty queue ends the chain; the next download call starts it again.
        if (mDownloadQueue.isEmpty()) {
            return
        }

        val task = mDownloadQueue.pop()
        val set = task.set

        mEvent.onNext(OfflineCacheEvent.FileDownloadStart(set.keyUrl, task.name))

        // Each outcome below, success, hash mismatch, exception or network error, calls
        // downloadNext once, which is how the queue advances one file at a time.
        mNet.dataRequest(task.remoteUrl, HttpMethod.GET, null, null).subscribe({ result ->
            try {
                // A missing body is thrown here and handled by the catch below like a write
                // failure.
                val data = result.body ?: throw IllegalArgumentException("no response body when downloading ${task.remoteUrl}")

                // A null sha256 skips verification. Otherwise the Base64 text of the SHA-256
                // digest must equal the expected string exactly.
                task.sha256?.let {
                    if (Base64.encode(Hash.sha256(data)) != it) {
                        mEvent.onNext(OfflineCacheEvent.FileDownloadFailed(set.keyUrl, task.name, OfflineCacheException.FileHashMismatch()))
                        LOG.error("rejecting {}, sha256 does not match expected value", task.localFile)
                        task.failed(OfflineCacheException.FileHashMismatch())
                        downloadNext()
                        return@subscribe
                    }
                }

                LOG.info("writing {}", task.localFile)
                // Parent folders are created first, because file names may include subfolders.
                task.localFile.parentFile?.mkdirs() ?: throw IOException("${task.localFile} has no parent?")
                task.localFile.writeData(data)
                mEvent.onNext(OfflineCacheEvent.FileDownloadComplete(set.keyUrl, task.name))
                task.completed()

                downloadNext()
            } catch (e: Exception) {
                LOG.error("Failed to write to file", e)
                mEvent.onNext(OfflineCacheEvent.FileDownloadFailed(set.keyUrl, task.name, e))
                task.failed(e)
                downloadNext()
            }
        }, { err ->
            LOG.error("Failed to download file", err)
            mEvent.onNext(OfflineCacheEvent.FileDownloadFailed(set.keyUrl, task.name, err))
            // Marks this task failed, then moves on to the next queued task instead of stopping
            // the queue.
            task.failed(err!!)
            downloadNext()
        })
    }

    /**
     * DownloadTask represents a single remote file to download to a local, unique path.
     */
    class DownloadTask(val id: Int, val set: DownloadSet, val name: String, val remoteUrl: URI, val localFile: File, val sha256: String?) {
        /**
         * Both methods report to the owning set by id; the set decides when the whole group is
         * done.
         */
        fun completed() = set.taskCompleted(id)
        fun failed(exception: Throwable) = set.taskFailed(id, exception)
    }

    /**
     * DownloadSetResult is an enum of possible end results for a set of download tasks.
     */
    sealed class DownloadSetResult {
        /**
         * Any two Succeeded instances are equal, and hashCode depends only on the class, which
         * keeps it consistent with equals.
         */
        class Succeeded : DownloadSetResult() {
            override fun equals(other: Any?): Boolean {
                return other is Succeeded
            }
            override fun hashCode(): Int {
                return javaClass.hashCode()
            }
        }
        class Failed(val exception: Throwable) : DownloadSetResult() {
            override fun equals(other: Any?): Boolean {
                // Failures compare by exception.toString(), so two distinct exceptions with the
                // same type and message are equal.
                return other is Failed && exception.toString() == other.exception.toString()
            }
            override fun hashCode(): Int {
                return javaClass.hashCode() xor exception.toString().hashCode()
            }
        }
    }

    /**
     * DownloadSet represents a set of related DownloadTasks and reports a single result once all
     * of its tasks have finished.
     */
    class DownloadSet(val keyUrl: URI, val version: String, val onCompleted: (DownloadSet, DownloadSetResult) -> Unit) {
        /**
         * Ids of tasks not yet finished; result starts as Succeeded and changes only when a task
         * fails.
         */
        private var pendingIds: MutableList<Int> = ArrayList()
        private var result: DownloadSetResult = DownloadSetResult.Succeeded()

        fun addTask(name: String, remoteUrl: URI, localFile: File, sha256: String?): DownloadTask {
            val id = nextId()
            pendingIds.add(id)
            return DownloadTask(id, this, name, remoteUrl, localFile, sha256)
        }

        fun taskCompleted(id: Int) {
            // The guard fires the callback only on the transition to empty. Example: tasks 1 and
            // 2; taskCompleted(1) leaves [2]; taskFailed(2, e) sets Failed and empties the list,
            // so onCompleted(Failed) runs once, and later calls do nothing.
            val alreadyCompleted = pendingIds.isEmpty()
            pendingIds.remove(id)
            if (!alreadyCompleted && pendingIds.isEmpty()) {
                onCompleted(this, result)
            }
        }

        fun taskFailed(id: Int, exception: Throwable) {
            // A single failure makes the whole set Failed, even if the other tasks succeed; when
            // several fail, the last exception is reported.
            result = DownloadSetResult.Failed(exception)
            taskCompleted(id)
        }
    }

    /**
     * cleanupVersions removes old versions from the local cache, keeping forceKeep and the
     * keepingPrevious most recent versions.
     */
    private fun cleanupVersions(urlHash: String, keepingPrevious: Int, forceKeep: String) {
        // Descending string order. Example: versions ["3", "2", "1"], keepingPrevious 2 and
        // forceKeep "3" keep 3 and 2 and delete 1.
        val sortVersions = Comparator { a: String, b: String -> b.compareTo(a, ignoreCase = true) }
        val sortedVersions = getLocalCachedVersions(urlHash).sortedWith(sortVersions)

        val mustKeep = mutableListOf(forceKeep)
        sortedVersions.take(keepingPrevious).also { mustKeep.addAll(it) }

        // Every cached version is a candidate; anything outside mustKeep is deleted, and a failed
        // deletion is only logged.
        val candidatesToDelete = getLocalCachedVersions(urlHash)

        candidatesToDelete.forEach {
            if (!mustKeep.contains(it)) {
                val path = getLocalCacheDirectory(urlHash, it)
                try {
                    path.deleteRecursively()
                    LOG.info("Cleaned up old directory $path")
                } catch (e: Exception) {
                    LOG.error("Can't cleanup old directory $path for version ${it}", e)
                }
            }
        }
    }
}
