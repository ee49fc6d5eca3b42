package com.mellarel.libcardreader

/**
 * Exception with a message, thrown on a malformed CHUID or a wrong FASC-N length.
 */
internal class PivError(message: String) : Exception(message)
