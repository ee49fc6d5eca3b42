package com.mellarel.sb

/**
 * A File that is based on the java filesystem libraries.
 */
class FsFile(service: FileService, val nativeFile: java.io.File) : File(service) {
    /**
     * Prints the native path rather than the class and name.
     */
    override fun toString(): String {
        return nativeFile.toString()
    }
}
