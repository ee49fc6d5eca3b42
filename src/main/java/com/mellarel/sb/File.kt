package com.mellarel.sb

import java.io.IOException

/**
 * Represents a file that can be written to disk.
 *
 * File operations can be delegated to the [service], which can be used to provide different
 * implementations of File backed by different storage systems.
 */
abstract class File(val service: FileService) {
    /**
     * File holds no path state. Every property and operation is answered by the FileService it was
     * built with.
     */
    val name: String get() = service.getName(this)

    /** The file path for this file, always in the platform-specific path syntax */
    val absolutePath: String get() = service.getAbsolutePath(this)

    /** The normalised components of this file system path */
    val components: List<String> get() = service.getComponents(this)

    /** Return a new File by adding pathComponent to this File's path. Does not resolve intermediate directories */
    fun resolve(pathComponent: String): File {
        return service.resolve(this, pathComponent)
    }

    /** The parent directory or null if this is the root directory */
    val parentFile: File? get() = service.getParent(this)

    /** True if this resource points to something on disk */
    fun exists(): Boolean {
        return service.exists(this)
    }

    /** True if this resource points to a directory on disk */
    val isDirectory: Boolean get() = service.isDirectory(this)

    /**
     * IOException comes from the service's storage layer.
     */
    @Throws(IOException::class)
    fun readData(): ByteArray {
        return service.readFileData(this)
    }

    @Throws(IOException::class)
    fun writeData(data: ByteArray) {
        return service.writeFileData(this, data)
    }

    @Throws(IOException::class)
    fun copy(to: File) {
        service.copyFile(this, to)
    }

    /**
     * Unlike the other disk operations, this declares no IOException.
     */
    fun listFiles(): List<File>? {
        return service.listFiles(this)
    }

    @Throws(IOException::class)
    fun mkdirs() {
        service.mkdirs(this)
    }

    @Throws(IOException::class)
    fun deleteRecursively() {
        service.deleteRecursively(this)
    }

    /**
     * Shows the runtime class and name; FsFile overrides this with the native path.
     */
    override fun toString(): String {
        return "${this.javaClass}:${this.name}"
    }
}
