package com.mellarel.security.fidoauthenticators;

/** A key store, crypto or counter failure in an authenticator. */
public class AuthenticatorException extends Exception {
    AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
