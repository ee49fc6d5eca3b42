/*
 * Errors that an SMS verification code check can report, one final subclass per kind. Each
 * subclass passes a fixed code, which is also used as the exception message and returned by
 * stringValue(). Each one keeps the cause it was built from.
 */
package com.mellarel.security.mobileaccess;

/** Why an SMS verification code was not accepted; stringValue() is the kind's code. */
public abstract class SmsVerificationError extends Exception implements StringValueConvertible {
    /**
     * Matches getMessage(), because the constructor passes the code as the message.
     */
    private final String mCode;

    SmsVerificationError(String code, Throwable cause) {
        super(code, cause);
        mCode = code;
    }

    @Override
    public String stringValue() {
        return mCode;
    }

    public static final class InvitationExpired extends SmsVerificationError {
        InvitationExpired(Throwable cause) {
            super("invitationExpired", cause);
        }
    }

    public static final class TooManySmsMessagesSent extends SmsVerificationError {
        TooManySmsMessagesSent(Throwable cause) {
            super("tooManySmsMessagesSent", cause);
        }
    }

    /**
     * The user typed the wrong code; SmsCodeVerifier allows another checkVerificationCode call
     * after an error.
     */
    public static final class VerificationCodeIncorrect extends SmsVerificationError {
        VerificationCodeIncorrect(Throwable cause) {
            super("verificationCodeIncorrect", cause);
        }
    }

    public static final class Unexpected extends SmsVerificationError {
        Unexpected(Throwable cause) {
            super("unexpected", cause);
        }
    }
}
