/*
 * Names how a credential is authenticated; UNSPECIFIED is its only value.
 */
package com.mellarel.security.mobileaccess;

public enum MobileCredentialAuthType {
    UNSPECIFIED
}
