package com.mellarel.security.mobileaccess;

/** DEFAULT: de-register the credential at the access cloud, then delete it from the phone. */
public enum DeleteOption {
    DEFAULT
}
