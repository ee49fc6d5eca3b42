/*
 * Closed set of key request kinds; only SiteSpecific carries data, a Desfire.AppId.
 */
package com.mellarel.libcardreader

sealed class SmbKeyRequest {
    class SiteSpecific(val appId: Desfire.AppId) : SmbKeyRequest()
    class SmbDirectoryAndCardMaster : SmbKeyRequest()
    class SmbDirectoryAndDAK : SmbKeyRequest()
}
