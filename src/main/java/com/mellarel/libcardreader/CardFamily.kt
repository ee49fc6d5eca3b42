/*
 * Names two card families, ENTERPRISE and SMB, with no attached behaviour.
 */
package com.mellarel.libcardreader

enum class CardFamily {
    ENTERPRISE,
    SMB
}
