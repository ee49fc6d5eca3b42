package com.mellarel.security.mobileaccess;

/**
 * Why an access attempt at a reader failed. A reader that is not (or no longer) in range is ReaderUnavailable;
 * a reader action or enumeration the reader refuses is AccessDenied.
 */
public abstract class ReaderConnectionError extends Exception {
    ReaderConnectionError(String message, Throwable cause) {
        super(message, cause);
    }

    /** The phone had to be unlocked for a two-factor reader and was not. */
    public static final class UnlockRequired extends ReaderConnectionError {
        UnlockRequired() {
            super("The device must be unlocked", null);
        }
    }

    public static final class InvalidatedCredential extends ReaderConnectionError {
        InvalidatedCredential() {
            super("The credential's key is no longer valid", null);
        }
    }

    public static final class UserCancelled extends ReaderConnectionError {
        UserCancelled() {
            super("Cancelled by the user", null);
        }
    }

    public static final class SecondFactorRequired extends ReaderConnectionError {
        SecondFactorRequired() {
            super("The reader requires a second factor", null);
        }
    }

    public static final class ReaderUnavailable extends ReaderConnectionError {
        ReaderUnavailable() {
            super("The reader is not in range", null);
        }
    }

    public static final class AccessDenied extends ReaderConnectionError {
        AccessDenied() {
            super("The reader refused the action", null);
        }
    }

    public static final class Unexpected extends ReaderConnectionError {
        Unexpected(Throwable cause) {
            super("Unexpected error: " + cause, cause);
        }
    }
}
