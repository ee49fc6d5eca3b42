/*
 * Supplies card keys from values held in memory. configure stores the site and SMB seeds, and each
 * getter reads them later. DESFire requests are turned into one key per app/key-number pair by
 * diversifying a seed with Desfire.diversifyKey. The result is wrapped in an rx Observable that
 * emits either one ReaderDesfireKeySet or an error. The fields are plain vars shared by all calls,
 * so configure must run before the diversifying getters, and a later configure replaces every seed
 * at once.
 */
package com.mellarel.libcardreader

import java.security.SecureRandom
import rx.Observable

/**
 * This is a really dodgy implementation of a ReaderKeyProvider which can simply return keys that you've configured locally.
 * With this in use, a reader can diversify and transmit any keys to any card. Use it at your own risk, obviously!
 *
 * You can configure this key provider using the `configure` method. The smart multi-branding (SMB) keys
 * are configured through its optional `smbDesfire*` parameters.
 */
public class LocalReaderKeyProvider : ReaderKeyProvider {
    /**
     * Holds the key returned for KeyType.classic; it is null until configure runs.
     */
    private var mSiteMifareClassicKey: ByteArray? = null
    /**
     * Seed for non-SMB DESFire keys; getDiversifiedDesfireKeys emits an error Observable while it
     * is null.
     */
    private var mSiteDesfireKeySeed: ByteArray? = null
    /**
     * Returned as-is, not diversified, for key 0 of the SMB directory app.
     */
    private var mSmbDesfireDirKey: ByteArray? = null
    private var mSmbDesfireGglKeySeed: ByteArray? = null
    private var mSmbDesfireSiteKeySeed: ByteArray? = null

    /**
     * Each call overwrites all five fields, so leaving out an optional seed clears one that was
     * set earlier.
     */
    public fun configure(siteMifareClassicKey: ByteArray,
                  siteDesfireKeySeed: ByteArray?,
                  smbDesfireDirKey: ByteArray? = null,
                  smbDesfireGglKeySeed: ByteArray? = null,
                  smbDesfireSiteKeySeed: ByteArray? = null) {

        mSiteMifareClassicKey = siteMifareClassicKey
        mSiteDesfireKeySeed = siteDesfireKeySeed
        mSmbDesfireDirKey = smbDesfireDirKey
        mSmbDesfireGglKeySeed = smbDesfireGglKeySeed
        mSmbDesfireSiteKeySeed = smbDesfireSiteKeySeed
    }

    /**
     * Maps a KeyType string to a key. The classic key may be null if configure never ran, and any
     * other type throws FatalError rather than returning null.
     */
    public override fun getStaticKey(type: String): ByteArray? {
        return when (type) {
            KeyType.classic -> mSiteMifareClassicKey
            KeyType.classicMADCAD -> defaultMifareClassicMadCadKey
            KeyType.plusMADCAD -> defaultDesfirePlusMadCadKey
            else -> throw FatalError("Invalid request for unknown keytype $type")
        }
    }

    /**
     * Builds a single-key list for each requested pair. A duplicate appId replaces the earlier
     * entry in the map but is added to appIdList again. Any exception, including a missing seed,
     * becomes Observable.error instead of being thrown.
     */
    public override fun getDiversifiedDesfireKeys(serialNumber: ByteArray, appIds: List<Desfire.AppIdKeyNumPair>): Observable<ReaderDesfireKeySet> {
        try {
            val siteKeySeed = mSiteDesfireKeySeed
                ?: throw UnsupportedOperationException("can't call LocalKeyProvider.getDiversifiedKeys without configuring some local keys")

            val keySetMap = mutableMapOf<Desfire.AppId, List<Desfire.KeyNumKeyDataPair>>()
            val appIdList = mutableListOf<Desfire.AppId>()

            for (p in appIds) {
                appIdList.add(p.appId)
                keySetMap[p.appId] = listOf(Desfire.KeyNumKeyDataPair(p.keyNumber, getCommandCentreDiversifiedDesfireKey(siteKeySeed, serialNumber, p)))
            }

            return Observable.just(ReaderDesfireKeySet(appIdList, keySetMap))
        }
        catch (ex: Exception) {
            return Observable.error(ex)
        }
    }

    /**
     * For example, (CARD_LEVEL_APPID, 0) and (anyApp, 1) are diversified with an empty UID, so
     * they are equal across cards, while (anyApp, 2) uses serialNumber.
     */
    private fun getCommandCentreDiversifiedDesfireKey(siteKeySeed: ByteArray, serialNumber: ByteArray, p: Desfire.AppIdKeyNumPair): ByteArray {
        // Card-level keys and key #1 of any app are diversified without the card's UID;
        // all other keys are diversified by the card's UID.
        return if (p.appId == Desfire.AppId.CARD_LEVEL_APPID) Desfire.diversifyKey(siteKeySeed, byteArrayOf(), p.keyNumber, p.appId)
        else if (p.keyNumber == 1) Desfire.diversifyKey(siteKeySeed, byteArrayOf(), p.keyNumber, p.appId)
        else Desfire.diversifyKey(siteKeySeed, serialNumber, p.keyNumber, p.appId)
    }

    /**
     * Both SMB seeds must be set even when the requests need only one of them; otherwise the
     * Observable carries UnsupportedOperationException.
     */
    public override fun getDiversifiedSmbDesfireKeys(serialNumber: ByteArray, requests: List<SmbKeyRequest>): Observable<ReaderDesfireKeySet> {
        try {
            val smbDesfireGglKeySeed = mSmbDesfireGglKeySeed
                ?: throw UnsupportedOperationException("can't call LocalKeyProvider.getDiversifiedKeys without configuring some local keys")

            val smbDesfireSiteKeySeed = mSmbDesfireSiteKeySeed
                ?: throw UnsupportedOperationException("can't call LocalKeyProvider.getDiversifiedKeys without configuring some local keys")

            // Expand each request into the app/key-number pairs it needs
            val appKeys = requests.flatMap { request ->
                when (request) {
                    is SmbKeyRequest.SmbDirectoryAndDAK -> listOf(
                        Desfire.AppIdKeyNumPair(Desfire.AppId.CARD_LEVEL_APPID, 1),
                        Desfire.AppIdKeyNumPair(Desfire.AppId.SMB_DIR_APPID, 1),
                        Desfire.AppIdKeyNumPair(Desfire.AppId.SMB_DIR_APPID, 2))
                    is SmbKeyRequest.SiteSpecific -> listOf(Desfire.AppIdKeyNumPair(request.appId, 0))
                    is SmbKeyRequest.SmbDirectoryAndCardMaster -> listOf(
                        Desfire.AppIdKeyNumPair(Desfire.AppId.SMB_DIR_APPID, 0),
                        Desfire.AppIdKeyNumPair(Desfire.AppId.CARD_LEVEL_APPID, 0))
                }
            }

            // Build the lists required
            var keySetMap = mutableMapOf<Desfire.AppId, MutableList<Desfire.KeyNumKeyDataPair>>()
            // appIdList keeps apps in first-seen order, while keySetMap groups every key number
            // under its app. For example, SmbDirectoryAndDAK followed by SmbDirectoryAndCardMaster
            // gives appIdList [CARD_LEVEL_APPID, SMB_DIR_APPID], with card-level keys 1, 0 and
            // directory keys 1, 2, 0.
            var appIdList = mutableListOf<Desfire.AppId>()

            for (p in appKeys) {
                val list = keySetMap[p.appId]
                if (list == null) {
                    appIdList.add(p.appId)
                    keySetMap[p.appId] = mutableListOf(
                        Desfire.KeyNumKeyDataPair(
                            p.keyNumber,
                            getSmbDiversifiedDesfireKey(
                                smbDesfireGglKeySeed,
                                serialNumber,
                                this,
                                smbDesfireSiteKeySeed,
                                p
                            )
                        )
                    )
                } else {
                    // Repeated pairs are not deduplicated; the same key number is appended again.
                    list.add(
                        Desfire.KeyNumKeyDataPair(
                            p.keyNumber,
                            getSmbDiversifiedDesfireKey(
                                smbDesfireGglKeySeed,
                                serialNumber,
                                this,
                                smbDesfireSiteKeySeed,
                                p
                            )
                        )
                    )
                }
            }

            return Observable.just(ReaderDesfireKeySet(appIdList, keySetMap))
        }
        catch (ex: Exception) {
            return Observable.error(ex)
        }
    }

    /**
     * Card-level keys use the GGL seed with the UID, including key 1, unlike
     * getCommandCentreDiversifiedDesfireKey. SMB directory keys also use the GGL seed, except key
     * 0, which is the provider's stored key. Every other app uses the site seed with the UID.
     */
    private fun getSmbDiversifiedDesfireKey(seed: ByteArray, serialNumber: ByteArray, provider: LocalReaderKeyProvider, siteKeySeed: ByteArray, p: Desfire.AppIdKeyNumPair): ByteArray {
        return when (p.appId) {
            Desfire.AppId.CARD_LEVEL_APPID -> Desfire.diversifyKey(seed, serialNumber, p.keyNumber, Desfire.AppId.CARD_LEVEL_APPID)
            Desfire.AppId.SMB_DIR_APPID -> when (p.keyNumber) {
                // Throws FatalError when configure was given no directory key.
                0 -> provider.mSmbDesfireDirKey ?: throw FatalError("App wants the SMB dir master key, but we don't have it")

                // Key #1 of the SMB directory app is not diversified by the card's UID, so it is the same across cards
                1 -> Desfire.diversifyKey(seed, byteArrayOf(), 1, Desfire.AppId.SMB_DIR_APPID)
                else -> Desfire.diversifyKey(seed, serialNumber, p.keyNumber, Desfire.AppId.SMB_DIR_APPID)
            }
            else -> Desfire.diversifyKey(siteKeySeed, serialNumber, p.keyNumber, p.appId)
        }
    }

    public override fun getDiversifiedMifarePlusKeys(serialNumber: ByteArray, sectorNumbers: List<Int>): Observable<ReaderMifareKeySet> = TODO("Not yet implemented")

    /**
     * A new SecureRandom fills a buffer of exactly length bytes on each call. A length of 0 yields
     * an empty array, and a negative length makes the ByteArray constructor throw.
     */
    public override fun generateRandomData(length: Int): ByteArray {
        return ByteArray(length).also { SecureRandom().nextBytes(it) }
    }

    /**
     * Constants that getStaticKey returns for the MAD/CAD key types.
     */
    public companion object {
        /**
         * Six bytes, returned for KeyType.classicMADCAD.
         */
        public val defaultMifareClassicMadCadKey: ByteArray = byteArrayOf(0xa0.toByte(), 0xa1.toByte(), 0xa2.toByte(), 0xa3.toByte(), 0xa4.toByte(), 0xa5.toByte())
        /**
         * Sixteen bytes, returned for KeyType.plusMADCAD.
         */
        public val defaultDesfirePlusMadCadKey: ByteArray = byteArrayOf(0xa0.toByte(), 0xa1.toByte(), 0xa2.toByte(), 0xa3.toByte(), 0xa4.toByte(), 0xa5.toByte(), 0xa6.toByte(), 0xa7.toByte(), 0xa0.toByte(), 0xa1.toByte(), 0xa2.toByte(), 0xa3.toByte(), 0xa4.toByte(), 0xa5.toByte(), 0xa6.toByte(), 0xa7.toByte())
    }
}
