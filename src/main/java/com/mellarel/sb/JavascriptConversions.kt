/*
 * Turns mobile-access and card-reader objects into JSONObject payloads and string codes for a web
 * page, and runs scripts in a WebView. Every wrap builds a new JSONObject. Wrappers for subtypes
 * cast to a parent type, call that parent's wrap, and then add or overwrite keys, so
 * ReaderAttributes output also carries the id and name from Reader.wrap. The enum-to-string
 * functions use when expressions with no else branch, so an unmapped new constant stops
 * compilation. The error wrappers start from Throwable.wrap and then replace "message" with a
 * fixed English text.
 */
package com.mellarel.sb

import android.webkit.WebView
import com.mellarel.libcardreader.ReaderError
import com.mellarel.libcardreader.ReaderStatusCode
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AuthenticationTokenError
import com.mellarel.security.mobileaccess.Jwt
import com.mellarel.security.mobileaccess.MobileAccessState
import com.mellarel.security.mobileaccess.MobileCredential
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAction
import com.mellarel.security.mobileaccess.ReaderActionType
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderDistance
import com.mellarel.security.mobileaccess.ReaderUpdateType
import com.mellarel.security.mobileaccess.RegistrationError
import com.mellarel.security.mobileaccess.SmsVerificationError
import com.mellarel.security.mobileaccess.StringValueConvertible
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts the script to the view's handler so evaluateJavascript runs on the view's thread. When the
 * view is not attached, handler is null and the safe call drops the script without an error. The
 * default callback ignores the result string.
 */
fun evaluateJavaScript(webView: WebView, script: String, result: (String) -> Unit = { _ -> }) {
    webView.handler?.post {
        webView.evaluateJavascript(script, result)
    }
}

/**
 * Formats to minute precision, so seconds and milliseconds are dropped. Each call creates its own
 * formatter, so no SimpleDateFormat instance is shared between threads.
 */
fun Date.toISO8601UTC(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US)
    // Without this line the device's default zone would be used, and the literal 'Z' suffix would
    // then label local time as UTC.
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(this)
}

/**
 * The registration date uses the minute-precision UTC format above, and the session URI is sent as
 * its string form.
 */
fun MobileCredential.wrap(): JSONObject = JSONObject().apply {
    put("id", id)
    put("facilityId", facilityId)
    put("facilityName", facilityName)
    put("isSecondFactor", isSecondFactor)
    put("registeredDate", registeredDate.toISO8601UTC())
    put("sessionUrl", sessionUri.toString())
}

/**
 * this@wrap is required because a bare toString inside apply would call JSONObject.toString
 * instead of the token's.
 */
fun Jwt.wrap() = JSONObject().apply {
    put("token", this@wrap.toString())
}

fun Reader.wrap() = JSONObject().apply {
    put("id", id)
    put("name", name)
}

/**
 * The cast makes the call resolve to Reader.wrap rather than to this function, so id and name come
 * first. The attribute keys are then added to that same object.
 */
fun ReaderAttributes.wrap() = (this as Reader).wrap().apply {
    put("measuredPathLoss", measuredPathLoss)
    put("manualConnectPathLoss", manualConnectPathLoss)
    put("autoConnectPathLoss", autoConnectPathLoss)
    put("distance", readerDistance.stringValue())
    put("isNfcEnabled", isNfcEnabled)
    put("isBleActionsEnabled", isBleActionsEnabled)
    put("isBleAutoConnectEnabled", isBleAutoConnectEnabled)
    put("isBleManualConnectEnabled", isBleManualConnectEnabled)
    put("isSecondFactorRequired", isSecondFactorRequired)
    put("isNfcDiscovery", isNfcDiscovery)
}

/**
 * This when has no else branch, so the compiler requires every ReaderDistance constant to be
 * mapped.
 */
fun ReaderDistance.stringValue(): String {
    return when (this) {
        ReaderDistance.NEAR -> "near"
        ReaderDistance.MEDIUM -> "medium"
        ReaderDistance.FAR -> "far"
    }
}

fun ReaderUpdateType.stringValue(): String {
    return when (this) {
        ReaderUpdateType.ATTRIBUTES_CHANGED -> "attributesChanged"
        ReaderUpdateType.READER_UNAVAILABLE -> "readerUnavailable"
    }
}

/**
 * Each constant maps to a camelCase string. Because the when is exhaustive, a new state fails to
 * compile until it is given a string here.
 */
fun MobileAccessState.stringValue(): String {
    return when (this) {
        MobileAccessState.ERROR_DEVICE_NOT_SUPPORTED -> "errorDeviceNotSupported"
        MobileAccessState.ERROR_NO_PASSCODE_SET -> "errorNoPasscodeSet"
        MobileAccessState.ERROR_NO_CREDENTIALS -> "errorNoCredentials"
        MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION -> "errorUnsupportedOsVersion"
        MobileAccessState.ERROR_NO_BLE_FEATURE -> "errorNoBleFeature"
        MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED -> "bleErrorLocationServiceDisabled"
        MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION -> "bleErrorNoLocationPermission"
        MobileAccessState.BLE_ERROR_DISABLED -> "bleErrorDisabled"
        MobileAccessState.BLE_ERROR_UNAUTHORIZED -> "bleErrorUnauthorized"
        MobileAccessState.NFC_ERROR_DISABLED -> "nfcErrorDisabled"
        MobileAccessState.NO_NFC_FEATURE -> "noNfcFeature"
        MobileAccessState.CREDENTIAL_REQUIRES_BIOMETRICS_ENROLMENT -> "credentialRequiresBiometricsEnrolment"
        MobileAccessState.EXTENDED_BACKGROUND_SCANNING_REQUIRES_LOCATION_SERVICES -> "extendedBackgroundScanningRequiresLocationServices"
        MobileAccessState.BLE_ERROR_NO_BACKGROUND_LOCATION_PERMISSION -> "bleErrorNoBackgroundLocationPermission"
        MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION -> "bleErrorNoBluetoothConnectPermission"
        MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION -> "bleErrorNoBluetoothScanPermission"
        MobileAccessState.BLE_WARNING_NO_LOCATION_PERMISSION -> "bleWarningNoLocationPermission"
        MobileAccessState.BLE_WARNING_LOCATION_SERVICE_DISABLED -> "bleWarningLocationServiceDisabled"
    }
}

/**
 * "type" holds the camelCase action name produced by ReaderActionType.stringValue.
 */
@Throws(JSONException::class)
fun ReaderAction.wrap() = JSONObject().apply {
    put("id", id)
    put("name", name)
    put("type", type.stringValue())
}

/**
 * The decision is sent twice, as its toString name and as its numeric value. The page can
 * therefore match on either form.
 */
fun AccessResult.wrap() = JSONObject().apply {
    put("accessDecision", accessDecision.toString())
    put("accessDecisionCode", accessDecision.value)
    put("isAccessGranted", isAccessGranted)
}

fun ReaderActionType.stringValue(): String {
    return when (this) {
        ReaderActionType.ARM -> "arm"
        ReaderActionType.DISARM -> "disarm"
        ReaderActionType.MODE1 -> "mode1"
        ReaderActionType.MODE2 -> "mode2"
        ReaderActionType.SCHEDULE -> "schedule"
        ReaderActionType.ARM_MODE1 -> "armMode1"
        ReaderActionType.ARM_MODE2 -> "armMode2"
        ReaderActionType.DISARM_MODE1 -> "disarmMode1"
        ReaderActionType.DISARM_MODE2 -> "disarmMode2"
        ReaderActionType.OUTPUT -> "output"
        ReaderActionType.REQUEST_ACCESS -> "requestAccess"
        ReaderActionType.ENUMERATE -> "enumerate"
    }
}

/**
 * The cast runs the generic Throwable.wrap first, and the fixed text below then overwrites any
 * "message" it set. The else branch catches subclasses that are not listed and reports them as
 * "Unexpected".
 */
@Throws(JSONException::class)
fun RegistrationError.wrap() = (this as Throwable).wrap().apply {
    put("message", when (this@wrap) {
        is RegistrationError.InvalidResponse -> "Invalid Response"
        is RegistrationError.NetworkFailure -> "Network Failure"
        is RegistrationError.UserCancelledRegistration -> "User Cancelled Registration"
        is RegistrationError.InvitationGone -> "Too many invalid SMS messages sent. " +
                "Your invitation has been canceled"
        is RegistrationError.InvitationNotFound -> "Invitation Not Found"
        is RegistrationError.UserNotEnrolled -> "Please configure a fingerprint in System " +
                "Settings and try again"
        is RegistrationError.Unexpected -> "Unexpected"
        else -> "Unexpected"
    })
    // JSONObject has no stringValue member, so this call resolves against the error. It adds a
    // stable code next to the display text.
    put("code", stringValue())
}

/**
 * Follows the same pattern as RegistrationError.wrap: a generic wrap first, then a fixed
 * "message", then "code" from stringValue.
 */
fun SmsVerificationError.wrap() = (this as Throwable).wrap().apply {
    put("message", when (this@wrap) {
        is SmsVerificationError.InvitationExpired -> "Invitation Expired"
        is SmsVerificationError.TooManySmsMessagesSent -> "Too many invalid codes entered. " +
                "Your invitation has been canceled."
        is SmsVerificationError.VerificationCodeIncorrect -> "Incorrect code. Please try again."
        is SmsVerificationError.Unexpected -> "Unexpected"
        else -> "Unexpected"
    })
    put("code", stringValue())
}

/**
 * Follows the same pattern as the other error wrappers, with "Unexpected" as the fallback for
 * unlisted subclasses.
 */
fun AuthenticationTokenError.wrap() = (this as Throwable).wrap().apply {
    put("message", when (this@wrap) {
        is AuthenticationTokenError.NetworkError -> "Network Error"
        is AuthenticationTokenError.CredentialNotFound ->
            "Unable to find the credential on the Gallagher Cloud."
        is AuthenticationTokenError.Cancelled -> "Cancelled"
        is AuthenticationTokenError.Unexpected -> "Unexpected"
        else -> "Unexpected"
    })
    put("code", stringValue())
}

@Throws(JSONException::class)
fun ReaderError.wrap() = JSONObject().apply {
    // Only four codes get fixed names. Any other code falls back to its toString, so a new code
    // still gets a value without a change here.
    put("code", when (this@wrap.code) {
        ReaderError.Code.INVALID_CARD -> "invalidCard"
        ReaderError.Code.SMB_READ_ERROR -> "readError"
        ReaderError.Code.SMB_ENCODING_ERROR -> "encodeError"
        ReaderError.Code.DESFIRE_PROTOCOL_ERROR -> "desfireProtocolError"
        else -> this@wrap.code.toString()
    })
    // "uid" is added only when a card serial number exists, so the page has to handle the key
    // being absent.
    cardSerialNumber?.let { put("uid", Base64.encode(it)) }
    message?.let { put("message", it) }
    // When both messages are non-null, this put replaces the one above, so localizedMessage wins.
    localizedMessage?.let { put("message", it) }
}

@Throws(JSONException::class)
fun ReaderError.StatusCode.wrap() = (this as ReaderError).wrap().apply {
    put("readerStatusCode", when(this@wrap.readerStatusCode) {
        ReaderStatusCode.SMB_NO_MATCHING_APPLICATION -> "noMatchingApplication"
        ReaderStatusCode.SMB_SITE_APPLICATION_CORRUPT -> "siteApplicationCorrupt"
        ReaderStatusCode.SMB_CARD_FULL -> "cardFull"
        ReaderStatusCode.SMB_SITEGROUPID_ALREADY_EXISTS -> "siteGroupAlreadyExists"
        ReaderStatusCode.CARD_NOT_SUPPORTED -> "cardNotSupported"
        ReaderStatusCode.SMB_DIR_SIGNATURE_LENGTH_ERROR -> "dirSignatureLengthError"
        ReaderStatusCode.SMB_DIR_SIGNATURE_UNKNOWN_VERSION -> "dirSignatureUnknownVersion"
        ReaderStatusCode.SMB_DIR_SIGNATURE_UNKNOWN_CERTIFICATE -> "dirSignatureUnknownCertificate"
        ReaderStatusCode.SMB_DIR_SIGNATURE_INVALID -> "dirSignatureInvalid"
        ReaderStatusCode.CARD_NO_SUCH_KEY -> "noSuchKey"
        ReaderStatusCode.CARD_PERMISSION_DENIED -> "permissionDenied"
        ReaderStatusCode.CARD_APPLICATION_NOT_FOUND -> "applicationNotFound"
        ReaderStatusCode.CARD_AUTHENTICATION_ERROR -> "authenticationError"
        ReaderStatusCode.CARD_BOUNDARY_ERROR -> "boundaryError"
        ReaderStatusCode.CARD_DUPLICATE_ERROR -> "duplicateError"
        ReaderStatusCode.CARD_FILE_NOT_FOUND -> "fileNotFound"
        else -> this@wrap.readerStatusCode.toString()
    })
}

/**
 * Returns the text "null" for a null receiver and the string unchanged otherwise, with no quoting
 * added. For example, null gives "null" and "abc" gives "abc".
 */
fun String?.orNullLiteral(): String = this ?: "null"

/**
 * A StringValueConvertible error reports its stringValue as "message". Any other error takes
 * message and then localizedMessage, with the second overwriting the first. If both are null, the
 * result is an empty object.
 */
fun Throwable.wrap() = JSONObject().apply {
    when (this@wrap) {
        is StringValueConvertible -> put("message", this@wrap.stringValue())
        else -> {
            this@wrap.message?.let { put("message", it) }
            this@wrap.localizedMessage?.let { put("message", it) }
        }
    }
}

/**
 * "keyUrl" is written for every event, and "type" is set by the matching subclass. The error keys
 * use localizedMessage, and org.json's put with a null value removes the key, so "error" is absent
 * when the exception has no message.
 */
fun OfflineCacheEvent.wrap(): JSONObject = JSONObject().apply {
    put("keyUrl", keyUrl)
    when (this@wrap) {
        is OfflineCacheEvent.ConfigurationFailed -> {
            put("type", "configurationFailed")
            put("error", exception.localizedMessage)
        }
        is OfflineCacheEvent.UpdateStart -> put("type", "updateStart")
        is OfflineCacheEvent.UpdateCheckFetchedIndex -> put("type", "updateCheckFetchedIndex")
        is OfflineCacheEvent.UpdateCheckFetchedAppDefinition ->
            put("type", "updateCheckFetchedAppDefinition")
        is OfflineCacheEvent.UpdateCheckComplete -> {
            put("type", "updateCheckComplete")
            put("version", version)
        }
        is OfflineCacheEvent.UpdateCheckFailed -> {
            put("type", "updateCheckFailed")
            put("error", exception.localizedMessage)
        }
        is OfflineCacheEvent.FileDownloadStart -> {
            put("type", "fileDownloadStart")
            put("file", name)
        }
        is OfflineCacheEvent.FileDownloadComplete -> {
            put("type", "fileDownloadComplete")
            put("file", name)
        }
        is OfflineCacheEvent.FileDownloadFailed -> {
            put("type", "fileDownloadFailed")
            put("file", name)
            put("error", exception.localizedMessage)
        }
        is OfflineCacheEvent.UpdateComplete -> {
            put("type", "updateComplete")
            put("version", version)
        }
        is OfflineCacheEvent.UpdateFailed -> {
            // A failed update reports the version it was trying along with the error text, so the
            // page can tell which version failed.
            put("type", "updateFailed")
            put("version", version)
            put("error", exception.localizedMessage)
        }
        is OfflineCacheEvent.UpdateCompleteForceInstall -> {
            put("type", "updateCompleteForceInstall")
            put("version", version)
        }
    }
}
