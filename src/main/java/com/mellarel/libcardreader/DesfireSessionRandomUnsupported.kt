/*
 * A random-data source that always fails, throwing FatalError whatever size is requested.
 */
package com.mellarel.libcardreader

internal object DesfireSessionRandomUnsupported: (Int) -> ByteArray {
    override fun invoke(requestedSize: Int): ByteArray {
        val message =
            "Cannot generate random data for anonymousSession (requestedSize=$requestedSize)"
        throw FatalError(message)
    }
}
