package com.mellarel.sb

import java.io.IOException

/** A file service provides another implementation of storage that backs the File class */
interface FileService {
    /**
     * Each method answers for a File that this service backs.
     */
    fun getAbsolutePath(file: File): String

    fun getName(file: File): String

    fun getComponents(file: File): List<String>

    /**
     * Only joins the component onto the path; intermediate directories are not resolved.
     */
    fun resolve(file: File, pathComponent: String): File

    /**
     * Null when the file is the root directory.
     */
    fun getParent(file: File): File?

    fun exists(file: File): Boolean

    fun isDirectory(file: File): Boolean

    @Throws(IOException::class)
    fun readFileData(file: File): ByteArray

    @Throws(IOException::class)
    fun writeFileData(file: File, data: ByteArray)

    @Throws(IOException::class)
    fun copyFile(from: File, to: File)

    /**
     * Declares no IOException, unlike the other disk operations.
     */
    fun listFiles(file: File): List<File>?

    @Throws(IOException::class)
    fun mkdirs(file: File)

    @Throws(IOException::class)
    fun deleteRecursively(file: File)

    /** The directory that holds resources packaged in the application */
    val resourceAssets: File

    /** A path intended for user files */
    val documentsPath: File
}
