/*
 * Android Service that local code reaches through a binder returning the service itself, so
 * callers in the same process can call startForeground on it. It asks to be restarted after being
 * killed, and on destroy removes the notification it posted.
 */
package com.mellarel.security.mobileaccess;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background service that can be promoted to an Android Foreground Service with an ongoing
 * notification.
 */

public class BleBackgroundService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(BleBackgroundService.class);
    private final BluetoothServiceBinder mBinder = new BluetoothServiceBinder();
    /**
     * The same id is used to post the foreground notification and to cancel it in onDestroy, so
     * both refer to the same notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1846124;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which this method does not read.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.info("BleBackgroundService created");
    }

    /**
     * Builds an ongoing notification from the caller's channel id, text, colour and icon; the
     * content intent is set only when one is given.
     */
    void startForeground(ForegroundNotification foregroundNotification) {
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, foregroundNotification.channelId)
                        .setOngoing(true)
                        .setContentText(foregroundNotification.body)
                        .setColor(foregroundNotification.colorArgb)
                        .setSmallIcon(foregroundNotification.iconId);

        if (foregroundNotification.pendingIntent != null) {
            notificationBuilder.setContentIntent(
                    foregroundNotification.pendingIntent);
        }

        startForeground(FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.info("BleBackgroundService destroyed");
        // getSystemService(Class) needs API 23, so older versions skip the cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
            }
        }
    }

    /**
     * Works only for clients in the same process, since it returns the service object directly.
     */
    class BluetoothServiceBinder extends Binder {
        BleBackgroundService getService() {
            return BleBackgroundService.this;
        }
    }
}
