/*
 * The outcome of sending a notification token: either the credentials it was sent for, or the
 * error that stopped it. Callers tell the two apart with instanceof and then read the matching
 * getter.
 */
package com.mellarel.security.mobileaccess;

import java.util.List;

public abstract class SendNotificationTokenResult {
    /**
     * The private constructor lets only the nested Success and Failure classes extend this type.
     */
    private SendNotificationTokenResult() {
    }

    /** The credentials the token was sent for. */
    public static final class Success extends SendNotificationTokenResult {
        private final List<MobileCredential> mMobileCredentials;

        Success(List<MobileCredential> mobileCredentials) {
            // Keeps the list it is given without copying it.
            mMobileCredentials = mobileCredentials;
        }

        public List<MobileCredential> getMobileCredentials() {
            return mMobileCredentials;
        }
    }

    public static final class Failure extends SendNotificationTokenResult {
        private final Throwable mError;

        Failure(Throwable error) {
            mError = error;
        }

        public Throwable getError() {
            return mError;
        }
    }
}
