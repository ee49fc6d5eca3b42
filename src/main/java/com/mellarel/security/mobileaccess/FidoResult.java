package com.mellarel.security.mobileaccess;

/** Why a FIDO operation failed, from the authenticator's UAF ASM status. */
enum FidoResult {
    NO_MATCH,
    KEY_DISAPPEARED_PERMANENTLY,
    USER_NOT_ENROLLED,
    CANCELED,
    ERROR
}
