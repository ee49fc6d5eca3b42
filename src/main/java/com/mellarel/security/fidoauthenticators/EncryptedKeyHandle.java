package com.mellarel.security.fidoauthenticators;

/** A key handle as stored: IV ‖ AES ciphertext ‖ HMAC-SHA256 of both. */
class EncryptedKeyHandle {
    private final byte[] mBytes;

    EncryptedKeyHandle(byte[] bytes) {
        mBytes = bytes;
    }

    String getBase64UrlSafe() {
        return Base64.encodeBase64UrlSafe(mBytes);
    }
}
