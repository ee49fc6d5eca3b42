/*
 * The two kinds of update that ReaderUpdateListener.onReaderUpdated reports.
 */
package com.mellarel.security.mobileaccess;

public enum ReaderUpdateType {
    ATTRIBUTES_CHANGED,
    READER_UNAVAILABLE
}
