/*
 * The two second factors a user can select: PIN or fingerprint.
 */
package com.mellarel.security.mobileaccess;

public enum SecondFactorAuthenticationType {
    PIN,
    FINGERPRINT
}
