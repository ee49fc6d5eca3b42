package com.mellarel.security.mobileaccess;

/** How the access cloud's TLS certificate is checked. */
public enum CloudTlsValidationMode {
    GALLAGHER_CERTIFICATE_REQUIRED
}
