package com.mellarel.security.mobileaccess;

/** A failed FIDO authentication or registration, with the reason when the authenticator gave one. */
class FidoAuthenticationException extends Exception {
    private final FidoResult mResult;

    FidoAuthenticationException(String message, FidoResult result, Throwable cause) {
        super(message, cause);
        mResult = result;
    }

    /** Null when the failure has no FIDO reason. */
    FidoResult getResult() {
        return mResult;
    }
}
