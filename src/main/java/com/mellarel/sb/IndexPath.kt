/*
 * Row and section pair; IndexPath(-1, 0) is accepted, but IndexPath(0, -1) throws
 * IllegalArgumentException.
 */
package com.mellarel.sb

data class IndexPath(val row: Int, val section: Int) {

    init {
        if (row < -1) {
            throw IllegalArgumentException("Row cannot be negative")
        }

        if (section < 0) {
            throw IllegalArgumentException("Section cannot be negative")
        }
    }
}
