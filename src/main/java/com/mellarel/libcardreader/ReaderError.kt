package com.mellarel.libcardreader

/**
 * Represents errors with functionality at the API level. Should not be interpreted as a Card Status
 */
open class ReaderError(val code: Code, message: String? = null, var cardSerialNumber: ByteArray? = null) : Exception(message) {

    /**
     * super.message is null only when no message was passed, and then the code is shown, for
     * example "Reader Error: INVALID_CARD".
     */
    override val message: String
        get() = super.message ?: "Reader Error: $code"

    /**
     * Code names the failure category, and StatusCode adds the card-level ReaderStatusCode detail.
     */
    enum class Code {
        /**
         * Card was not able to be identified as a valid card type.
         */
        INVALID_CARD,

        /**
         * Key hierarchy was corrupt such that the returned diversified keys were invalid.
         */
        INVALID_DIVERSIFIED_KEYS,

        /**
         * This version of the library does not support Mifare cards.
         */
        MIFARE_NOT_SUPPORTED,

        /**
         * This version of the library does not support DESFire cards.
         */
        DESFIRE_NOT_SUPPORTED,

        /**
         * A generic error in the crypto library used.
         */
        CRYPT_OPERATION_FAILED,

        /**
         * Unable to find the requested application on the card.
         */
        CARD_APPLICATION_NOT_FOUND,

        /**
         * Volunteer data did not match facility code sent by SMB.
         */
        CAD_FACILITY_CODE_NO_MATCH,

        /**
         * We could not parse the MAD data from the card.
         */
        MIFARE_INVALID_MAD,

        /**
         * We could not parse the CAD data from the card.
         */
        MIFARE_INVALID_CAD,

        /**
         * The protocol thing between reader and card was broken.
         */
        MIFARE_PROTOCOL_ERROR,

        /**
         * The protocol thing between the reader and MIFARE Desfire card was broken.
         */
        DESFIRE_PROTOCOL_ERROR,

        PIV_PROTOCOL_ERROR,

        /**
         * We could not verify the integrity of the data on the card.
         */
        TIRIS_INTEGRITY_CHECK_FAILED,

        /**
         * The type of card does not seem to be supported.
         */
        CARD_TYPE_NOT_SUPPORTED,

        /**
         * The SMB credential presented could not be interpreted by the Reader SDK.
         */
        SMB_ENCODING_ERROR,

        /**
         * The SMB data was successfully read from the card, but was invalid.
         */
        SMB_READ_ERROR
    }

    /**
     * Carries the reader status code that caused the error.
     */
    class StatusCode(code: Code, val readerStatusCode: ReaderStatusCode) : ReaderError(code, "ReaderError.StatusCode code=$code statusCode=$readerStatusCode")

    /**
     * Reported as Code.CARD_APPLICATION_NOT_FOUND; keyType appears only in the message text, not
     * as a field.
     */
    class NoKeyForCard(keyType: String) : ReaderError(Code.CARD_APPLICATION_NOT_FOUND, "No key for card of type $keyType")
}
