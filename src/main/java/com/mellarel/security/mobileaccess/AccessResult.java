package com.mellarel.security.mobileaccess;

/**
 * A reader's access decision: the decision byte and the access mode byte of CUSTOM_ACCESS_DECISION.
 */
public class AccessResult {
    /** Decision codes (the readers and their stand-ins use them). */
    public enum AccessDecision {
        GRANTED(1),
        DENIED(2);

        private final int mValue;

        AccessDecision(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private final AccessDecision mAccessDecision;
    private final int mMode;

    private AccessResult(AccessDecision accessDecision, int mode) {
        mAccessDecision = accessDecision;
        mMode = mode;
    }

    /** Null for an unknown decision. */
    static AccessResult parse(byte decision, int mode) {
        for (AccessDecision value : AccessDecision.values()) {
            if (value.mValue == (decision & 0xFF)) {
                return new AccessResult(value, mode);
            }
        }
        return null;
    }

    public AccessDecision getAccessDecision() {
        return mAccessDecision;
    }

    public boolean isAccessGranted() {
        return mAccessDecision == AccessDecision.GRANTED;
    }

    @Override
    public String toString() {
        return "AccessResult{" + mAccessDecision + ", mode " + mMode + "}";
    }
}
