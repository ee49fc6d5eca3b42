package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mellarel.sb.AndroidMainThreadScheduler;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.subscriptions.CompositeSubscription;

/**
 * Asks the user, with a notification on the app's unlock channel, to unlock the phone so that a two-factor reader can
 * be answered. The answer is true once the phone is unlocked (ACTION_USER_PRESENT) or the app comes to the foreground,
 * false after UNLOCK_TIMEOUT_MILLISECONDS; the notification is then removed. That timeout is shorter than the unlock wait
 * of AuthenticationProcess (10 s), so that a phone left locked ends the access in UnlockRequired.
 */
class NotificationScheduler {
    private static final int UNLOCK_NOTIFICATION_ID = 1846125;
    private static final int UNLOCK_TIMEOUT_MILLISECONDS = 9000;

    private final Context mContext;
    private final Environment mEnvironment;
    private final ActivityMonitoringService mActivityMonitoringService;
    private final NotificationsConfiguration mConfiguration;

    NotificationScheduler(Context context, Environment environment, ActivityMonitoringService activityMonitoringService,
                          NotificationsConfiguration configuration) {
        mContext = context;
        mEnvironment = environment;
        mActivityMonitoringService = activityMonitoringService;
        mConfiguration = configuration;
    }

    void scheduleUnlockNotification(Reader reader, final Runnable1<Boolean> onResult) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(UNLOCK_NOTIFICATION_ID,
                new NotificationCompat.Builder(mContext, mConfiguration.unlockChannelId)
                        .setSmallIcon(mContext.getApplicationInfo().icon)
                        .setContentTitle(reader.getName())
                        .setContentText("Unlock your phone to continue")
                        .setContentIntent(mConfiguration.unlockIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .build());

        final CompositeSubscription waits = new CompositeSubscription();
        final Action1<Boolean> finish = new Action1<Boolean>() {
            @Override
            public void call(Boolean unlocked) {
                if (waits.isUnsubscribed()) {
                    return;
                }
                waits.unsubscribe();
                notificationManager.cancel(UNLOCK_NOTIFICATION_ID);
                onResult.call(unlocked);
            }
        };
        waits.add(mEnvironment.addBroadcastReceiver(Intent.ACTION_USER_PRESENT, new Action2<Context, Intent>() {
            @Override
            public void call(Context context, Intent intent) {
                finish.call(true);
            }
        }));
        waits.add(mActivityMonitoringService.applicationEnteredForeground().subscribe(new Action1<Object>() {
            @Override
            public void call(Object activity) {
                finish.call(true);
            }
        }));
        waits.add(Observable.timer(UNLOCK_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long ignored) {
                        finish.call(false);
                    }
                }));
    }
}
