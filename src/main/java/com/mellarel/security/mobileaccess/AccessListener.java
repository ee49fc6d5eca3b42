package com.mellarel.security.mobileaccess;

/** Events of one access attempt at a reader, on the main thread. */
public interface AccessListener {
    void onAccessStarted(Reader reader);

    /** Exactly one of accessResult and error is non-null. */
    void onAccessCompleted(Reader reader, AccessResult accessResult, ReaderConnectionError error);
}
