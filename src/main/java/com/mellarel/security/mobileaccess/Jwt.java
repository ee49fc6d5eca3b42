package com.mellarel.security.mobileaccess;

/** A compact JSON web token from the access cloud; toString() gives the token. */
public final class Jwt {
    private final String mToken;

    Jwt(String token) {
        mToken = token;
    }

    @Override
    public String toString() {
        return mToken;
    }
}
