/*
 * Unchecked exception; the message-only constructor leaves the cause null.
 */
package com.mellarel.sb

class FatalError(message: String, cause: Throwable?) : RuntimeException(message, cause) {
    constructor(message: String) : this(message, null)
}
