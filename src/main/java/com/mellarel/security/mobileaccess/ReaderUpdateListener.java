/*
 * Callback that receives a reader's attributes and the kind of update.
 */
package com.mellarel.security.mobileaccess;

public interface ReaderUpdateListener {
    void onReaderUpdated(ReaderAttributes reader, ReaderUpdateType updateType);
}
