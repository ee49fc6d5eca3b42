package com.mellarel.security.mobileaccess;

public interface SmsCodeVerifier {
    /** May be called again after an error. */
    void checkVerificationCode(int code, SmsVerificationResultListener listener);
}
