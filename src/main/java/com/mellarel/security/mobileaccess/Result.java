package com.mellarel.security.mobileaccess;

/** How an authentication attempt ends, carried into the Disconnected state. */
abstract class Result {
    private Result() {
    }

    static final class Ok extends Result {
        final AuthenticationResult authenticationResult;

        Ok(AuthenticationResult authenticationResult) {
            this.authenticationResult = authenticationResult;
        }
    }

    static final class Fail extends Result {
        final Throwable authenticationError;

        /**
         * A FIDO failure (such as the user cancelling the fingerprint), a ReaderConnectionError (such as an unlock
         * that was refused) or a missing second factor is reported in place of the AuthenticationException that
         * wraps it, so that the error given to the user tells what happened.
         */
        Fail(Throwable authenticationError) {
            Throwable reported = authenticationError;
            for (Throwable cause = authenticationError; cause != null; cause = cause.getCause()) {
                if (cause instanceof FidoAuthenticationException || cause instanceof ReaderConnectionError
                        || cause instanceof FidoSecondFactorRequiredError) {
                    reported = cause;
                    break;
                }
            }
            this.authenticationError = reported;
        }
    }
}
