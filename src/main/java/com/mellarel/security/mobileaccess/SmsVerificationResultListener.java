/*
 * Receives the outcome of one SMS code check: an error or success.
 */
package com.mellarel.security.mobileaccess;

public interface SmsVerificationResultListener {
    void onSmsVerificationError(SmsVerificationError error);

    void onSmsVerificationSucceeded();
}
