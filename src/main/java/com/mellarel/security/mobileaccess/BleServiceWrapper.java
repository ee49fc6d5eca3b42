package com.mellarel.security.mobileaccess;

import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.mellarel.sb.AndroidMainThreadScheduler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

/**
 * Owns the start-and-bind lifecycle of BleBackgroundService. mBinder is non-null only while
 * connected, and mBindInProgress stops a second bindService call before the first one's callback
 * arrives.
 */
class BleServiceWrapper implements ServiceConnection {

    private static final Logger LOG = LoggerFactory.getLogger(BleServiceWrapper.class);

    public BleServiceWrapper(Context applicationContext) {
        // The application context is kept so the binding outlives whatever activity or context was
        // passed in.
        mApplicationContext = applicationContext.getApplicationContext();
    }

    private BleBackgroundService.BluetoothServiceBinder mBinder;

    private ForegroundNotification mForegroundNotification;

    private boolean mBindInProgress = false;

    private Subscription mStartRetry = Subscriptions.empty();

    private final Context mApplicationContext;

    /**
     * The notification is stored so a later connection can apply it. If already bound, the service
     * is moved to the foreground straight away.
     */
    public void setForegroundNotification(ForegroundNotification foregroundNotification) {
        mForegroundNotification = foregroundNotification;
        if (mBinder != null) {
            mBinder.getService().startForeground(foregroundNotification);
        }
    }

    /**
     * Matches running services by class name. Returns false when no ActivityManager is available,
     * which leads start() to start the service again.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) mApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(BleBackgroundService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels a pending start retry, and otherwise does nothing unless bound. The service is reached
     * through mBinder, so mBinder is cleared only after unbinding and stopping.
     */
    public void stop() {
        mStartRetry.unsubscribe();
        if(mBinder == null) {
            return;
        }
        mApplicationContext.unbindService(this);
        mBinder.getService().stopSelf();

        mBinder = null;
    }

    /**
     * Does nothing while bound or while a bind is pending. The service is started only if it isn't
     * already running, and bound either way unless that start is refused.
     */
    public void start() {
        if(mBinder != null) {
            return;
        }

        if(!mBindInProgress) {
            if (!isServiceRunning()) {
                //Start is needed to make the service running in the background
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From S onwards a foreground start can throw while the app is in the
                    // background. The retry runs on the main thread after 5 seconds and re-enters
                    // start(), so start()'s early returns still apply; stop() cancels it.
                    try {
                        mApplicationContext.startForegroundService(new Intent(mApplicationContext, BleBackgroundService.class));
                    } catch (ForegroundServiceStartNotAllowedException ignore) {
                        LOG.error("Failed to start service as app is still in the background. Trying again in 5 seconds");
                        mStartRetry = Observable.timer(5, TimeUnit.SECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long aLong) {
                                    BleServiceWrapper.this.start();
                                }
                            });
                        return;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mApplicationContext.startForegroundService(new Intent(mApplicationContext, BleBackgroundService.class));
                } else {
                    mApplicationContext.startService(new Intent(mApplicationContext, BleBackgroundService.class));
                }
            }

            //Bind to the service to obtain its binder
            mApplicationContext.bindService(new Intent(mApplicationContext, BleBackgroundService.class), this, Context.BIND_ABOVE_CLIENT);
            // Set only after bindService is called. Either connection callback clears it.
            mBindInProgress = true;
        }
    }

    /**
     * A repeated connection is ignored and the first binder is kept. Foreground promotion only
     * happens on O and above, and only once a notification has been set.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mBindInProgress = false;
        if(mBinder != null) {
            return;
        }
        mBinder = (BleBackgroundService.BluetoothServiceBinder) service;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mForegroundNotification != null) {
            mBinder.getService().startForeground(mForegroundNotification);
        }
    }

    /**
     * Clearing both fields lets a later start() bind again after the service goes away.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        mBinder = null;
        mBindInProgress = false;
    }
}
