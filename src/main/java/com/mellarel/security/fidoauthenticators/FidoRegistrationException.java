package com.mellarel.security.fidoauthenticators;

/** The authenticator cannot be used on this device. */
public class FidoRegistrationException extends Exception {
    FidoRegistrationException(String message) {
        super(message);
    }
}
