/*
 * Error states for an SDK feature: cloud connection failed or notifications disabled.
 */
package com.mellarel.security.mobileaccess;

enum SdkFeatureState {
    ERROR_CLOUD_CONNECTION_FAILED,
    ERROR_NOTIFICATIONS_DISABLED
}
