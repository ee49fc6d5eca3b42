package com.mellarel.libcardreader

/**
 * StatusCodes that are returned by the EHL Reader SDK.
 * These Statuses are not API errors (in general), but indicate the current status of the card. i.e. if it is supported by this SDK.
 */
@Suppress("MemberVisibilityCanBePrivate")
enum class ReaderStatusCode {
    /**
     * All okay, happy days.
     */
    OK,

    /**
     * You didn't read the card.
     */
    CARD_READ_TIMED_OUT,

    /**
     * The card reader told us the read failed.
     */
    READ_FAILED,

    /**
     * The XCard checksum could not be validated
     */
    INTEGRITY_CHECK_FAILED,

    /**
     * The card may or may not be supported, but the Reader SDK does not support it at this time.
     */
    CARD_NOT_SUPPORTED,

    /**
     * ordinal() follows declaration order, so add new values at the end if ordinals are stored. OK
     * and CARD_OPERATION_OK are separate success values, and CARD_EEPROM_ERROR and
     * CARD_OUT_OF_EEPROM_ERROR both describe running out of EEPROM. A check for one value of a
     * pair does not match the other.
     */
    INVALID_CARD_TYPE,

    /**
     * The Reader did not receive an expected response from the card.
     */
    ISO14443A_NOT_SUPPORTED,
    MAD_TOO_SHORT,

    /**
     * Card data is corrupted
     */
    MAD_CORRUPT,

    /**
     * The card doesn't have a MIFARE volunteer area.
     */
    CAD_INDICATES_NOT_ACCESS_CONTROL_CARD,

    /**
     * The card does not contain a CAD. Perhaps corrupt.
     */
    CAD_CORRUPT,

    /**
     * Could not parse signature length from SiteData
     */
    SMB_DIR_SIGNATURE_LENGTH_ERROR,
    /**
     * The SMB directory signature results are separate values, so version, certificate and
     * validity outcomes can each be handled on their own.
     */
    SMB_DIR_SIGNATURE_UNKNOWN_VERSION,
    SMB_DIR_SIGNATURE_UNKNOWN_CERTIFICATE,
    SMB_DIR_SIGNATURE_INVALID,
    SMB_NO_MATCHING_APPLICATION,
    SMB_SITE_APPLICATION_CORRUPT,

    /**
     * There is no space to add another site group id to the card
     */
    SMB_CARD_FULL,

    /**
     * Attempted to add a site group id that already exists
     */
    SMB_SITEGROUPID_ALREADY_EXISTS,

    /**
     * Tag info provided was completely empty
     */
    ATS_INVALID_NO_DATA,

    /**
     * Tag info was too short
     */
    ATS_INVALID_TOO_SHORT,

    /**
     * No CRC_A in tagInfo
     */
    ATS_INVALID_NO_CRC,

    /**
     * Card operation was successful
     */
    CARD_OPERATION_OK,

    /**
     * No change was made to card
     */
    CARD_NO_CHANGES,

    /**
     * The card has run out of EEPROM
     */
    CARD_OUT_OF_EEPROM_ERROR,

    /**
     * The card doesn't understand what you are trying to do
     */
    CARD_ILLEGAL_COMMAND_CODE,

    /**
     * There is a generic card integrity problem
     */
    CARD_INTEGRITY_ERROR,

    /**
     * A key we would expect to find on the card is not found
     */
    CARD_NO_SUCH_KEY,

    /**
     * The ISO7816-4 has been used incorrectly
     */
    CARD_LENGTH_ERROR,

    /**
     * You are not authorised to do what you are trying to do.
     */
    CARD_PERMISSION_DENIED,

    /**
     * Despite the name, this error also represents a problem with SelectApplication.
     */
    CARD_PARAMETER_ERROR,

    /**
     * You have selected an application that is not present on the card or was not created with the expected AID.
     */
    CARD_APPLICATION_NOT_FOUND,

    CARD_APP_INTEGRITY_ERROR,

    /**
     * The incorrect key has been used to unlock the card or application.
     */
    CARD_AUTHENTICATION_ERROR,

    /**
     * Additional data exchange is needed to complete the command
     */
    CARD_ADDITIONAL_FRAME,

    /**
     * You are trying to perform an operation that is outside of the boundaries of the application or file.
     */
    CARD_BOUNDARY_ERROR,

    /**
     * The PICC has several problems and is probably unusable
     */
    CARD_PICC_INTEGRITY_ERROR,

    /**
     * The last Multi Frame transaction has been aborted.
     */
    CARD_COMMAND_ABORTED,

    /**
     * The PICC is disabled.
     */
    CARD_PICC_DISABLED_ERROR,

    /**
     * The maximum number of allowable actions such as key changes has been exceeded
     */
    CARD_COUNT_ERROR,

    /**
     * You can't commit the same application twice
     */
    CARD_DUPLICATE_ERROR,

    /**
     * Card has run out of user EEPROM
     */
    CARD_EEPROM_ERROR,

    /**
     * The file was not found.
     */
    CARD_FILE_NOT_FOUND,

    /**
     * The file is corrupted.
     */
    CARD_FILE_INTEGRITY_ERROR,

    /**
     * The card did not give back a valid DESFire status code after a transaction.
     */
    NO_STATUS_CODE_FROM_CARD
}
