package com.mellarel.security.mobileaccess;

/** How near a reader is, from its path loss and thresholds (DefaultReader states the rule). */
public enum ReaderDistance {
    NEAR,
    MEDIUM,
    FAR
}
