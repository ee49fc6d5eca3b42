package com.mellarel.security.mobileaccess;

public interface SecondFactorAuthenticationTypeSelector {
    /** type is null when succeeded is false (the user cancelled). */
    void select(boolean succeeded, SecondFactorAuthenticationType type);
}
