package com.mellarel.security.mobileaccess;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import rx.Observable;
import rx.subjects.PublishSubject;

/** Counts the app's started activities: the app is in the foreground while one is started. */
class ActivityMonitoringService implements Application.ActivityLifecycleCallbacks {
    private final PublishSubject<Activity> mEnteredForeground = PublishSubject.create();
    private final PublishSubject<Void> mEnteredBackground = PublishSubject.create();
    private int mStartedActivities;

    ActivityMonitoringService(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    boolean hasActiveActivity() {
        return mStartedActivities > 0;
    }

    /** The activity that brought the app to the foreground, each time the count goes from 0 to 1. */
    Observable<Activity> applicationEnteredForeground() {
        return mEnteredForeground;
    }

    /** Each time the last started activity stops. */
    Observable<Void> applicationEnteredBackground() {
        return mEnteredBackground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0) {
            mEnteredForeground.onNext(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            mEnteredBackground.onNext(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
