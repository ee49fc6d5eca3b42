/*
 * Fixed string identifiers, one per key set type, exposed as plain properties of a singleton
 * object.
 */
package com.mellarel.libcardreader

/**
 * Key set type identifiers.
 */
object KeyType {
    val classic: String = "GGLRKeyTypeClassic"
    val plus: String = "GGLRKeyTypePlus"
    val desfire: String = "GGLRKeyTypeDesfire"
    val classicMADCAD: String = "GGLRKeyTypeClassicMADCAD"
    val plusMADCAD: String = "GGLRKeyTypePlusCAD"
}
