package com.mellarel.libcardreader

/**
 * Sealed set of message-less exceptions for PIV reads; exchangeChained throws DataObjectMissing on
 * an unexpected status word.
 */
sealed class PivReadError : Exception() {
    class Ok : PivReadError()
    class CardRemoved : PivReadError()
    class DataObjectMissing : PivReadError()
    class DataObjectSize : PivReadError()
    class CardFailure : PivReadError()
}
