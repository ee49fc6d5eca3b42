/*
 * Contract for types that can produce their own byte encoding through encode().
 */
package com.mellarel.sb

interface Encodable {
    fun encode(): ByteArray
}
