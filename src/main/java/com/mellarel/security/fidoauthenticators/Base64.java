package com.mellarel.security.fidoauthenticators;

/** Base64url without padding or line breaks. */
final class Base64 {
    private static final int URL_SAFE = android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP;

    private Base64() {
    }

    /** @throws IllegalArgumentException when the text is not base64url */
    static byte[] decodeBase64UrlSafe(String value) {
        return android.util.Base64.decode(value, URL_SAFE);
    }

    static String encodeBase64UrlSafe(byte[] data) {
        return android.util.Base64.encodeToString(data, URL_SAFE);
    }
}
