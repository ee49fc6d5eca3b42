package com.mellarel.security.mobileaccess;

import rx.Subscriber;

/** A subscriber that handles values and errors; completion is ignored. */
abstract class NextErrorSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }
}
