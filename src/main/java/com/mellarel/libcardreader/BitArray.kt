/*
 * Stores bits in a copied byte array and addresses them least significant bit first within each
 * byte. Indexing, set and the iterator all rely on that layout.
 */
package com.mellarel.libcardreader

class BitArray(data: ByteArray) : Iterable<Boolean> {
    private val _data = data.clone()
    private val _size = data.size * 8
    /**
     * Position 10 reads byte 10 / 8 = 1 with mask 1 shl (10 % 8) = 0x04. A position at or past
     * size throws from the array access.
     */
    operator fun get(position: Int) =            (_data[position / 8].toInt() and (1 shl (position % 8))) != 0
    fun set(position: Int, value: Boolean) {
        val i = position / 8
        val b = _data[i].toInt()
        val mask = 1 shl (position % 8)
        if(value) {
            _data[i] = (b or mask).toByte()
        } else {
            _data[i] = (b and mask.inv()).toByte()
        }
    }
    val size get() = _size
    /**
     * Returns the internal array itself, so writes to it change this BitArray; only the
     * constructor copies its input.
     */
    val data get() = _data

    class BitArrayIterator(private val parent: BitArray) : kotlin.collections.Iterator<Boolean> {
        var pos: Int = 0
        override fun hasNext(): Boolean = pos < parent.size
        override fun next(): Boolean {
            val ret = parent[pos]
            pos += 1
            return ret
        }
    }

    override fun iterator(): kotlin.collections.Iterator<Boolean> = BitArrayIterator(this)
}
