package com.mellarel.security.mobileaccess;

import java.util.Collections;
import java.util.List;

/**
 * What one authentication at a reader ends with: an access decision, the outcome of a reader action, or the
 * reader's list of actions.
 */
abstract class AuthenticationResult {
    private final AccessResult mAccessResult;
    private final boolean mIsAccessible;
    private final List<ReaderAction> mReaderActions;

    private AuthenticationResult(AccessResult accessResult, boolean isAccessible, List<ReaderAction> readerActions) {
        mAccessResult = accessResult;
        mIsAccessible = isAccessible;
        mReaderActions = readerActions;
    }

    /** The decision; null unless this is an AccessDecision. */
    AccessResult getAccessResult() {
        return mAccessResult;
    }

    boolean isAccessible() {
        return mIsAccessible;
    }

    /** The reader's actions; null unless this is an Enumerate. */
    List<ReaderAction> getReaderActions() {
        return mReaderActions;
    }

    @java.lang.Override
    public String toString() {
        return getClass().getSimpleName() + "{accessResult=" + mAccessResult + ", isAccessible=" + mIsAccessible
                + ", readerActions=" + mReaderActions + "}";
    }

    static final class AccessDecision extends AuthenticationResult {
        AccessDecision(AccessResult accessResult) {
            super(accessResult, accessResult.isAccessGranted(), null);
        }
    }

    static final class Override extends AuthenticationResult {
        Override(boolean isAccessible) {
            super(null, isAccessible, null);
        }
    }

    static final class Enumerate extends AuthenticationResult {
        Enumerate(boolean isAccessible, List<ReaderAction> readerActions) {
            super(null, isAccessible, Collections.unmodifiableList(readerActions));
        }
    }
}
