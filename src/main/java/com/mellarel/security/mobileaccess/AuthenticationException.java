package com.mellarel.security.mobileaccess;

/** Why an authentication at a reader failed; each kind is a nested class. "User id" is the credential id. */
class AuthenticationException extends Exception {
    AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    /** No credential is registered for the reader's site. */
    static class CouldNotFindUserId extends AuthenticationException {
        CouldNotFindUserId() {
            super("No credential for this site", null);
        }
    }

    /** The reader answered something the protocol does not allow at that point. */
    static class InvalidResponseReceived extends AuthenticationException {
        InvalidResponseReceived(String message) {
            super(message, null);
        }
    }

    /** The reader did not answer the credential (for instance within the time limit). */
    static class ErrorAfterSendingUserId extends AuthenticationException {
        ErrorAfterSendingUserId(Throwable cause) {
            super("No answer after sending the credential", cause);
        }
    }

    static class ErrorWaitingForDeviceUnlock extends AuthenticationException {
        ErrorWaitingForDeviceUnlock(Throwable cause) {
            super("The device was not unlocked", cause);
        }
    }

    /** The FIDO request could not be read or signed. */
    static class InvalidFidoResponse extends AuthenticationException {
        InvalidFidoResponse(Throwable cause) {
            super("FIDO authentication failed", cause);
        }
    }

    static class ErrorWaitingForAccessDecision extends AuthenticationException {
        ErrorWaitingForAccessDecision(Throwable cause) {
            super("No access decision from the reader", cause);
        }
    }

    /** An access decision of the wrong length; the message is its body in hex. */
    static class InvalidAccessDecision extends AuthenticationException {
        InvalidAccessDecision(String hex) {
            super("Invalid access decision: " + hex, null);
        }
    }
}
