package com.mellarel.security.mobileaccess;

import rx.Scheduler;
import rx.functions.Func1;

/**
 * Every timed or thread-hopping operator takes its scheduler through wrap(); in production it is the scheduler
 * itself. A test may set a wrapper (e.g. one returning a TestScheduler) to run timeouts in virtual time.
 */
public final class Clock {
    private static volatile Func1<Scheduler, Scheduler> sWrapper;

    private Clock() {
    }

    public static Scheduler wrap(Scheduler scheduler) {
        final Func1<Scheduler, Scheduler> wrapper = sWrapper;
        return wrapper == null ? scheduler : wrapper.call(scheduler);
    }

    public static void setWrapper(Func1<Scheduler, Scheduler> wrapper) {
        sWrapper = wrapper;
    }
}
