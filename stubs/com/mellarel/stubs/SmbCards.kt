/*
 * Stand-in for SMB cards and for where the page gets their keys (its cloud). card() lays out a SimulatedDesfireCard
 * as com.mellarel.libcardreader.Desfire's comment states, with the keys that keys() gives: the library's own
 * LocalReaderKeyProvider diversifying fixed seeds. keyAnswer() is the page's answer to the app's key request
 * (GallagherNative.__readCard_getDiversifiedKeysCallbackThunk({uid, appIds})) with those keys.
 */
package com.mellarel.stubs

import com.mellarel.libcardreader.Desfire
import com.mellarel.libcardreader.LocalReaderKeyProvider
import com.mellarel.libcardreader.SmbKeyRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object SmbCards {
    private val seed = ByteArray(16) { it.toByte() }

    /** The SMB keys of all cards: the directory and default application keys from seed, the site keys from siteSeed. */
    fun keys(siteSeed: ByteArray = seed) =
        LocalReaderKeyProvider().apply { configure(ByteArray(6), null, ByteArray(16), seed, siteSeed) }

    /** An SMB card holding the given site groups, with the keys that keys() gives. */
    fun card(uid: ByteArray, vararg siteGroups: Int): SimulatedDesfireCard {
        fun key(appId: Int, keyNumber: Int, keyUid: ByteArray = uid) = Desfire.diversifyKey(seed, keyUid, keyNumber, Desfire.AppId(appId))
        val directory = Desfire.AppId.SMB_DIR_APPID.value
        return SimulatedDesfireCard(uid, key(0, 1)).apply {
            addSmbDirectory(ByteArray(16), key(directory, 1, byteArrayOf()), key(directory, 2))
            siteGroups.forEachIndexed { i, id -> addSiteGroup(id, key(directory + 1 + i, 0)) }
        }
    }

    /**
     * The page's answer to the app's key request script, as the JSON line the page posts to __postMessage: the
     * directory's read and write keys and the card's default application key for SMB_DIR_APPID, an application's
     * master key for any other application id. Null for another script (printed with "[js] " or not).
     */
    fun keyAnswer(script: String): String? {
        val call = "GallagherNative.__readCard_getDiversifiedKeysCallbackThunk("
        if (!script.removePrefix("[js] ").startsWith(call)) return null
        val request = JSONObject(script.substringAfter(call).trim().removeSuffix(")"))
        val appIds = request.getJSONArray("appIds").let { ids -> (0 until ids.length()).map { Desfire.AppId.fromInt(ids.getInt(it)) } }
        val requests = appIds.map { if (it == Desfire.AppId.SMB_DIR_APPID) SmbKeyRequest.SmbDirectoryAndDAK() else SmbKeyRequest.SiteSpecific(it) }
        val keySet = keys().getDiversifiedSmbDesfireKeys(Base64.getDecoder().decode(request.getString("uid")), requests).toBlocking().single()
        val response = JSONObject()
        for ((appId, pairs) in keySet.candidateKeys) for (pair in pairs) {
            val key = JSONObject().put("keyId", pair.keyNumber).put("keys", JSONArray().put(Base64.getEncoder().encodeToString(pair.keyData)))
            when (appId) {
                Desfire.AppId.CARD_LEVEL_APPID -> response.put("card", JSONObject().put("defaultApp", key))
                Desfire.AppId.SMB_DIR_APPID ->
                    (response.optJSONObject("directory") ?: JSONObject().also { response.put("directory", it) }).put(if (pair.keyNumber == 1) "read" else "write", key)
                else -> response.put("${appId.toInt()}", JSONObject().put("master", key))
            }
        }
        return JSONObject().put("method", "__readCard_getDiversifiedKeysSucceeded").put("promiseId", "keys").put("response", response).toString()
    }
}
