package com.mellarel.security.mobileaccess;

/** Optional SDK features an app can enable in MobileAccessProvider.configure. */
public enum SdkFeature {
    NOTIFICATIONS
}
