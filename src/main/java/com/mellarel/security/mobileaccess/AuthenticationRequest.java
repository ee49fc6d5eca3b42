package com.mellarel.security.mobileaccess;

/** Why a connection is made and what is asked of the reader. */
class AuthenticationRequest {
    private final ConnectReason mConnectReason;
    private final ReaderAction mAction;

    AuthenticationRequest(ConnectReason connectReason, ReaderAction action) {
        mConnectReason = connectReason;
        mAction = action;
    }

    ConnectReason getConnectReason() {
        return mConnectReason;
    }

    ReaderAction getAction() {
        return mAction;
    }
}
