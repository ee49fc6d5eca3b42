/*
 * Implements FileService for two kinds of File: FsFile, backed by a java.io.File, and
 * AndroidAssetFile, read through the context's AssetManager. Every method branches on the file's
 * runtime type and throws FatalError for any other File subtype. Assets are treated as a flat,
 * read-only set. Only the empty-named root from resourceAssets can be resolved into a named asset,
 * and writing, deleting, creating directories in or listing assets throws IOException.
 */
package com.mellarel.sb

import android.content.Context
import java.io.BufferedInputStream
import java.io.IOException

class AndroidFileService(val context: Context) : FileService {
    override fun getName(file: File): String =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> file.nativeFile.name
            is AndroidAssetFile -> file.assetName
            else -> throw FatalError("Unknown file type $file")
        }

    override fun getAbsolutePath(file: File): String =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> file.nativeFile.absolutePath
            is AndroidAssetFile -> file.assetName
            else -> throw FatalError("Unknown file type $file")
        }

    override fun resolve(file: File, pathComponent: String): File =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> FsFile(this, file.nativeFile.resolve(pathComponent))
            is AndroidAssetFile -> {
                // Only the root asset, whose name is empty, can be a parent, because a named asset
                // is a file: resolve(resourceAssets, "a.bin") gives asset "a.bin", while resolving
                // anything under "a.bin" throws.
                if (file.assetName != "") throw IOException("directories in android assets aren't supported")
                AndroidAssetFile(this, pathComponent)
            }
            else -> throw FatalError("Unknown file type $file")
        }

    /**
     * For an FsFile the absolute path is split on the platform separator, so a leading separator
     * gives an empty first component: "/data/a" becomes ["", "data", "a"].
     */
    override fun getComponents(file: File): List<String> =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> file.nativeFile.absolutePath.split(java.io.File.separatorChar)
            is AndroidAssetFile -> listOf(file.assetName)
            else -> throw FatalError("Unknown file type $file")
        }

    /**
     * Asset files never have a parent, and an FsFile has none at the filesystem root, where
     * parentFile is null.
     */
    override fun getParent(file: File): File? =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> file.nativeFile.parentFile?.let { FsFile(this, it) }
            is AndroidAssetFile -> null
            else -> throw FatalError("Unknown file type $file")
        }

    override fun exists(file: File): Boolean =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> file.nativeFile.exists()
            is AndroidAssetFile -> {
                try {
                    // An asset's existence is tested by opening and closing it, and an IOException
                    // from open is taken to mean it is missing.
                    context.resources.assets.open(file.name).close()
                    true
                } catch (e: IOException) {
                    false
                }
            }
            else -> throw FatalError("Unknown file type $file")
        }

    override fun isDirectory(file: File): Boolean =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> file.nativeFile.isDirectory
            is AndroidAssetFile -> false
            else -> throw FatalError("Unknown file type $file")
        }

    override fun readFileData(file: File): ByteArray =
        when (file) {
            is FsFile -> file.nativeFile.readBytes()
            is AndroidAssetFile -> {
                // The whole asset is read into memory, and use closes the asset stream even when
                // reading fails.
                context.resources.assets.open(file.name).use { assetStream ->
                    BufferedInputStream(assetStream).readBytes()
                }
            }
            else -> throw FatalError("Unknown file type $file")
        }

    override fun writeFileData(file: File, data: ByteArray) {
        when (file) {
            is FsFile -> file.nativeFile.writeBytes(data)
            is AndroidAssetFile -> throw IOException("Can't write to android asset files")
            else -> throw FatalError("Unknown file type $file")
        }
    }

    override fun copyFile(from: File, to: File) {
        // Branch order matters: FsFile-to-FsFile copies overwrite an existing target, and the
        // asset-target check comes before the asset-source branch, so any copy into an asset fails
        // with IOException.
        when {
            from is FsFile && to is FsFile -> from.nativeFile.copyTo(to.nativeFile, overwrite = true)
            to is AndroidAssetFile -> throw IOException("Can't write to android asset files")
            from is AndroidAssetFile && to is FsFile -> {
                context.resources.assets.open(from.name).use { assetStream ->
                    to.nativeFile.writeBytes(BufferedInputStream(assetStream).readBytes())
                }
            }
            else -> throw FatalError("Unknown file type on copyFile")
        }
    }

    override fun listFiles(file: File): List<File>? =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> {
                // listFiles gives null when the path is not a readable directory, and that null is
                // returned unchanged.
                val childFiles = file.nativeFile.listFiles()
                childFiles?.map { childFile -> FsFile(this, file.nativeFile.resolve(childFile)) }
            }
            is AndroidAssetFile -> {
                throw IOException("directories in android assets aren't supported")
            }
            else -> throw FatalError("Unknown file type $file")
        }

    override fun mkdirs(file: File) {
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (file) {
            is FsFile -> file.nativeFile.mkdirs()
            is AndroidAssetFile -> throw IOException("directories in android assets aren't supported")
            else -> throw FatalError("Unknown file type $file")
        }
    }

    override fun deleteRecursively(file: File) {
        when (file) {
            is FsFile -> file.nativeFile.deleteRecursively()
            is AndroidAssetFile -> throw IOException("Can't delete android assets")
            else -> throw FatalError("Unknown file type $file")
        }
    }

    override val resourceAssets: File get() = AndroidAssetFile(this, "")

    /**
     * Documents live in the app's no-backup files directory, which Android leaves out of automatic
     * backups.
     */
    override val documentsPath: File get() = FsFile(this, context.noBackupFilesDir)
}
