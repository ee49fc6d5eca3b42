package com.mellarel.security.fidoauthenticators;

/** A failed authenticator operation, with its UAF ASM status. */
public class FidoAuthenticationException extends Exception {
    private final FidoASMStatusCode mStatusCode;

    FidoAuthenticationException(String message, FidoASMStatusCode statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public FidoASMStatusCode getStatusCode() {
        return mStatusCode;
    }
}
