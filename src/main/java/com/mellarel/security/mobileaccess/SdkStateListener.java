/*
 * Callback that gets the scanning flag and the current MobileAccessState values.
 */
package com.mellarel.security.mobileaccess;

import java.util.Collection;

public interface SdkStateListener {
    void onStateChanged(boolean isScanning, Collection<MobileAccessState> states);
}
