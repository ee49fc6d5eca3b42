package com.mellarel.security.mobileaccess;

/** A UAF request in JSON, and whether the reader's demand for a second factor cannot be met. */
class FidoJsonResult {
    private final String mJsonString;
    private final boolean mIsMissingRequiredSecondFactor;

    FidoJsonResult(String jsonString, boolean isMissingRequiredSecondFactor) {
        mJsonString = jsonString;
        mIsMissingRequiredSecondFactor = isMissingRequiredSecondFactor;
    }

    String getJsonString() {
        return mJsonString;
    }

    boolean isMissingRequiredSecondFactor() {
        return mIsMissingRequiredSecondFactor;
    }
}
