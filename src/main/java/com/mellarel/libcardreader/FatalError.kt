package com.mellarel.libcardreader

/**
 * This type of error is thrown when a fatal event has occurred.
 */
class FatalError(message: String) : RuntimeException(message)
