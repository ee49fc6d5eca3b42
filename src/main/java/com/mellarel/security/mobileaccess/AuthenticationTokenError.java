/*
 * Each final subclass passes a fixed code string, which becomes both the exception message and the
 * value stringValue() returns, and keeps the cause it was given. The constructors are
 * package-private, so only classes of this package create these errors, while code outside can
 * still catch and inspect them.
 */
package com.mellarel.security.mobileaccess;

/** Why no authentication token could be had for a credential; stringValue() is the kind's code. */
public abstract class AuthenticationTokenError extends Exception implements StringValueConvertible {
    private final String mCode;

    AuthenticationTokenError(String code, Throwable cause) {
        super(code, cause);
        mCode = code;
    }

    @Override
    public String stringValue() {
        return mCode;
    }

    public static final class NetworkError extends AuthenticationTokenError {
        NetworkError(Throwable cause) {
            super("networkError", cause);
        }
    }

    public static final class CredentialNotFound extends AuthenticationTokenError {
        CredentialNotFound(Throwable cause) {
            super("credentialNotFound", cause);
        }
    }

    public static final class Cancelled extends AuthenticationTokenError {
        Cancelled(Throwable cause) {
            super("cancelled", cause);
        }
    }

    public static final class Unexpected extends AuthenticationTokenError {
        Unexpected(Throwable cause) {
            super("unexpected", cause);
        }
    }
}
