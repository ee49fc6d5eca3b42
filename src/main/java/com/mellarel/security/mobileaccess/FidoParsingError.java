package com.mellarel.security.mobileaccess;

/** A FIDO request or response that is missing a part or cannot be read. */
class FidoParsingError extends Exception {
    FidoParsingError(String message) {
        super(message);
    }

    FidoParsingError(String message, Throwable cause) {
        super(message, cause);
    }
}
