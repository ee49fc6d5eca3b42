package com.mellarel.security.mobileaccess;

/** A fragment that does not fit the frame being reassembled. */
class FrameInvalidFragmentsException extends Exception {
    FrameInvalidFragmentsException(String message) {
        super(message);
    }
}
