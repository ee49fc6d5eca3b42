package com.mellarel.security.mobileaccess;

/** The steps of a credential registration that need the user. */
public interface SmsRegistrationListener {
    void onAuthenticationTypeSelectionRequested(SecondFactorAuthenticationTypeSelector selector);

    void onSmsVerificationCodeRequested(SmsCodeVerifier verifier);

    /** Exactly one of credential and error is non-null. */
    void onRegistrationCompleted(MobileCredential credential, RegistrationError error);
}
