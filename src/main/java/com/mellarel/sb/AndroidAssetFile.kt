/*
 * A File that names an Android asset; toString shows it as "assets:" plus the name.
 */
package com.mellarel.sb

class AndroidAssetFile(service: FileService, val assetName: String) : File(service) {
    override fun toString(): String {
        return "assets:$assetName"
    }
}
