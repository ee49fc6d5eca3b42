package com.mellarel.libcardreader

import rx.Observable

/**
 * The three key lookups return rx Observables, so candidate key sets arrive asynchronously.
 * getStaticKey and generateRandomData return directly. generateRandomData output is used for
 * nonces and sometimes keys, and its length argument is the number of bytes produced.
 */
interface ReaderKeyProvider {

    /**
     * This method gets called when the credential on a card is unsecured. It should produce a list of candidate keys that can be used to unlock the card credential.
     */
    fun getDiversifiedMifarePlusKeys(serialNumber: ByteArray, sectorNumbers: List<Int>): Observable<ReaderMifareKeySet>

    /**
     * This method gets called when the credential on a card is unsecured. It should produce a list of candidate keys that can be used to unlock the card credential.
     */
    fun getDiversifiedDesfireKeys(serialNumber: ByteArray, appIds: List<Desfire.AppIdKeyNumPair>): Observable<ReaderDesfireKeySet>

    /**
     * This method gets called when the credential on a card is unsecured and the application requires some facility code data to compare with a card read by an SMB device. It should produce a list of candidate keys that can be used to unlock an SMB file on a Desfire card
     */
    fun getDiversifiedSmbDesfireKeys(serialNumber: ByteArray, requests: List<SmbKeyRequest>): Observable<ReaderDesfireKeySet>

    /**
     * This method gets called when a class needs a key for something that is independant of the particular card being read
     */
    fun getStaticKey(type: String): ByteArray?

    /**
     * The Reader uses this method to generate some random data for either the Nonce sent to the card, or sometime the key.
     */
    fun generateRandomData(length: Int): ByteArray
}
