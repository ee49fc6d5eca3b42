package com.mellarel.sb

sealed class OfflineCacheException : Exception() {
    /**
     * Thrown when a call to a URL fails due to the network
     */
    data class NetworkException(val exception: Exception) : OfflineCacheException()
    /**
     * Thrown when index.html doesn't contain a link to application.json
     */
    class IndexHtmlDoesNotReferenceApplicationJson : OfflineCacheException(){
        /**
         * These exceptions carry no fields, so any two instances are equal. hashCode uses the
         * class to stay consistent with that.
         */
        override fun equals(other: Any?): Boolean = other is IndexHtmlDoesNotReferenceApplicationJson
        override fun hashCode(): Int = javaClass.hashCode()
    }
    /**
     * Thrown when a file hash doesn't match the hash advertised in application.json
     */
    class FileHashMismatch : OfflineCacheException() {
        override fun equals(other: Any?): Boolean = other is FileHashMismatch
        override fun hashCode(): Int = javaClass.hashCode()
    }
    /**
     * Thrown when something unexpected is returned
     */
    data class InvalidServerResponse(override val message: String) : OfflineCacheException()
}
