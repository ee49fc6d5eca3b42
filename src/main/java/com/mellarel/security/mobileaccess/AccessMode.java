package com.mellarel.security.mobileaccess;

/** The access mode byte of an access decision; ACCESS when the reader sends the decision alone. */
enum AccessMode {
    ACCESS(0);

    private final int mValue;

    AccessMode(int value) {
        mValue = value;
    }

    int getValue() {
        return mValue;
    }
}
