package com.mellarel.security.mobileaccess;

/** Which stored mobile credentials Database.getMobileCredentials returns. */
enum MobileCredentialFilter {
    ALL,
    ACTIVE,
    REVOKED
}
