package com.mellarel.security.fidoauthenticators;

/** A registration's assertion, with the key handle and registration count packet to store for it. */
class FidoRegistrationAndMetadata {
    private final String mFidoRegData;
    private final String mEncryptedKeyHandle;
    private final String mNewRegistrationCountPacket;

    FidoRegistrationAndMetadata(String fidoRegData, String encryptedKeyHandleB64Url, String newRegistrationCountPacket) {
        mFidoRegData = fidoRegData;
        mEncryptedKeyHandle = encryptedKeyHandleB64Url;
        mNewRegistrationCountPacket = newRegistrationCountPacket;
    }

    /** The UAF registration assertion, base64url. */
    String getFidoRegData() {
        return mFidoRegData;
    }

    String getEncryptedKeyHandle() {
        return mEncryptedKeyHandle;
    }

    String getNewRegistrationCountPacket() {
        return mNewRegistrationCountPacket;
    }
}
