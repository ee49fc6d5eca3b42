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

        Fail(Throwable authenticationError) {
            this.authenticationError = authenticationError;
        }
    }
}
