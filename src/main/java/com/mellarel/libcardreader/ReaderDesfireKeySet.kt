/*
 * Groups DESFire application ids with candidate key-number/key-data pairs listed per application
 * id.
 */
package com.mellarel.libcardreader

data class ReaderDesfireKeySet(
    val appIds: List<Desfire.AppId>,
    val candidateKeys: Map<Desfire.AppId, List<Desfire.KeyNumKeyDataPair>>
)
