/*
 * Reports whether the user lets the app post notifications, checked anew on each call through
 * NotificationManagerCompat.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

class NotificationService {
    private final Context mContext;

    NotificationService(Context context) {
        mContext = context;
    }

    boolean isNotificationsEnabled() {
        return NotificationManagerCompat.from(mContext).areNotificationsEnabled();
    }
}
