package com.mellarel.security.mobileaccess;

/** The state of a stored notification; getCode() is the value kept in the database. */
enum NotificationStatus {
    UNREAD(0),
    READ(1);

    private final int mCode;

    NotificationStatus(int code) {
        mCode = code;
    }

    int getCode() {
        return mCode;
    }

    static NotificationStatus fromCode(int code) {
        for (NotificationStatus status : values()) {
            if (status.mCode == code) {
                return status;
            }
        }
        throw new IllegalStateException("The database has an unknown notification status " + code);
    }
}
