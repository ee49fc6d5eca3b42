package com.mellarel.security.mobileaccess;

/** The reader asked for a second factor, and none of the credential's authenticators verifies the user. */
class FidoSecondFactorRequiredError extends Exception {
    FidoSecondFactorRequiredError() {
        super("The reader requires a second factor");
    }
}
