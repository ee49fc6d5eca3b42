/*
 * Holds the values for building the notification, fixed at construction;
 * MobileAccessProvider.configure fills it from the app's icon, a fixed text and the foreground
 * channel and intent of its configuration.
 */
package com.mellarel.security.mobileaccess;

import android.app.PendingIntent;

/** The ongoing notification BleBackgroundService shows while it runs in the foreground. */
class ForegroundNotification {
    final String channelId;
    final CharSequence body;
    /**
     * MobileAccessProvider.configure passes 0 here.
     */
    final int colorArgb;
    final int iconId;
    final PendingIntent pendingIntent;

    ForegroundNotification(String channelId, CharSequence body, int colorArgb, int iconId, PendingIntent pendingIntent) {
        this.channelId = channelId;
        this.body = body;
        this.colorArgb = colorArgb;
        this.iconId = iconId;
        this.pendingIntent = pendingIntent;
    }
}
