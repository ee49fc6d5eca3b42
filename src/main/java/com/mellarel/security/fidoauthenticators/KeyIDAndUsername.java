package com.mellarel.security.fidoauthenticators;

/** A registration's UAF KeyID and the username its key handle holds. */
class KeyIDAndUsername {
    final String keyID;
    final String username;

    KeyIDAndUsername(String keyID, String username) {
        this.keyID = keyID;
        this.username = username;
    }
}
