package com.mellarel.security.mobileaccess;

/** Automatic (BLE in range, NFC tap) access events, on the main thread. */
public interface AutomaticAccessListener extends AccessListener {
    /** An NFC reader lost the phone while a second factor was asked for: the user must hold it to the reader again. */
    void onReturnToReaderRequired(Reader reader);

    void onReturnedToReader(Reader reader);
}
