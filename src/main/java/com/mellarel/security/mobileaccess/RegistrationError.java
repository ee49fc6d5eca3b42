/*
 * Errors that a credential registration can end with, one final subclass per kind. Each subclass
 * passes a fixed camel-case code to the base constructor, which uses it as the exception message
 * and returns it from stringValue(), so callers can tell the kinds apart by code without
 * instanceof checks. Every subclass keeps the lower-level cause it was built from.
 */
package com.mellarel.security.mobileaccess;

/** Why a credential registration failed; stringValue() is the kind's code. */
public abstract class RegistrationError extends Exception implements StringValueConvertible {
    /**
     * The same text as getMessage(), because the constructor passes the code as the message.
     */
    private final String mCode;

    /**
     * Package-private, so only this package can create these errors; code must be one of the fixed
     * strings that the subclasses pass in.
     */
    RegistrationError(String code, Throwable cause) {
        super(code, cause);
        mCode = code;
    }

    @Override
    public String stringValue() {
        return mCode;
    }

    public static final class InvalidResponse extends RegistrationError {
        InvalidResponse(Throwable cause) {
            super("invalidResponse", cause);
        }
    }

    public static final class NetworkFailure extends RegistrationError {
        NetworkFailure(Throwable cause) {
            super("networkFailure", cause);
        }
    }

    public static final class UserCancelledRegistration extends RegistrationError {
        UserCancelledRegistration(Throwable cause) {
            super("userCancelledRegistration", cause);
        }
    }

    public static final class InvitationGone extends RegistrationError {
        InvitationGone(Throwable cause) {
            super("invitationGone", cause);
        }
    }

    public static final class InvitationNotFound extends RegistrationError {
        InvitationNotFound(Throwable cause) {
            super("invitationNotFound", cause);
        }
    }

    public static final class UserNotEnrolled extends RegistrationError {
        UserNotEnrolled(Throwable cause) {
            super("userNotEnrolled", cause);
        }
    }

    /**
     * Catches every failure that none of the named kinds above covers; its code is "unexpected",
     * the same as SmsVerificationError.Unexpected.
     */
    public static final class Unexpected extends RegistrationError {
        Unexpected(Throwable cause) {
            super("unexpected", cause);
        }
    }
}
