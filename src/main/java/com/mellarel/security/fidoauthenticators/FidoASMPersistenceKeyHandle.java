package com.mellarel.security.fidoauthenticators;

/** A stored key handle (base64url, see {@link EncryptedKeyHandle}) and the UAF KeyID it belongs to. */
class FidoASMPersistenceKeyHandle {
    final String keyID;
    final String keyHandle;

    FidoASMPersistenceKeyHandle(String keyID, String keyHandle) {
        this.keyID = keyID;
        this.keyHandle = keyHandle;
    }
}
