/*
 * Starts a transparent host activity on demand and hands the created instance to the caller. start
 * subscribes the caller to a shared static subject and then launches the activity; onCreate
 * publishes the new instance into that subject. The caller later calls finish(delayMs) to close
 * it.
 */
package com.mellarel.security.fidoauthenticators;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/** A transparent activity that hosts the fingerprint prompt, so it can show from the background. */
public class FidoUiHostActivity extends Activity {
    private static final PublishSubject<FidoUiHostActivity> sCreated = PublishSubject.create();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Starts a host; emits it once it is created. */
    static Observable<FidoUiHostActivity> start(final Context context) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<FidoUiHostActivity>() {
            @Override
            public void call(Subscriber<? super FidoUiHostActivity> subscriber) {
                // Subscribing before startActivity matters because a PublishSubject does not
                // replay, so an onCreate that ran first would be missed; take(1) ends the stream
                // after one host.
                sCreated.take(1).unsafeSubscribe(subscriber);
                context.startActivity(new Intent(context, FidoUiHostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCreated.onNext(this);
    }

    void finish(long delayMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delayMs);
    }
}
