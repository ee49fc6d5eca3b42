package com.mellarel.security.mobileaccess;

import android.app.PendingIntent;

/**
 * The app's notification channels and intents: the unlock pair for "unlock to continue" at a two-factor reader, the
 * foreground pair for the notification of the background scanning service. The app creates the channels.
 */
public final class NotificationsConfiguration {
    final String unlockChannelId;
    final PendingIntent unlockIntent;
    final String foregroundChannelId;
    final PendingIntent foregroundIntent;

    public NotificationsConfiguration(String unlockChannelId, PendingIntent unlockIntent, String foregroundChannelId,
                                      PendingIntent foregroundIntent) {
        this.unlockChannelId = unlockChannelId;
        this.unlockIntent = unlockIntent;
        this.foregroundChannelId = foregroundChannelId;
        this.foregroundIntent = foregroundIntent;
    }
}
