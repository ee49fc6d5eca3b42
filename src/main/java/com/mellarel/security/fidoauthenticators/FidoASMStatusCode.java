package com.mellarel.security.fidoauthenticators;

/** The UAF ASM status codes that the authenticators report. */
public enum FidoASMStatusCode {
    UAF_ASM_STATUS_ERROR,
    UAF_ASM_STATUS_ACCESS_DENIED,
    UAF_ASM_STATUS_USER_CANCELLED,
    UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY,
    UAF_ASM_STATUS_USER_LOCKOUT,
    UAF_ASM_STATUS_USER_NOT_ENROLLED
}
