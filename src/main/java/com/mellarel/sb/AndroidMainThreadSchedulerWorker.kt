package com.mellarel.sb

import android.os.Handler
import android.os.Message
import java.util.concurrent.TimeUnit
import rx.Scheduler
import rx.Subscription
import rx.exceptions.OnErrorNotImplementedException
import rx.functions.Action0
import rx.subscriptions.Subscriptions

/**
 * Schedules tasks on the thread of the given handler
 *
 * @property mHandler The handler the scheduled actions are posted to
 */
class AndroidMainThreadSchedulerWorker(private val mHandler: Handler) : Scheduler.Worker() {
    @Volatile
    private var mIsUnsubscribed: Boolean = false

    override fun schedule(action: Action0): Subscription {
        return schedule(action, 0, TimeUnit.MILLISECONDS)
    }

    override fun schedule(action: Action0, delayTime: Long, unit: TimeUnit): Subscription {
        if (mIsUnsubscribed) {
            return Subscriptions.unsubscribed()
        }
        val scheduledAction = ScheduledAction(action, mHandler)

        // The runnable becomes the message callback, so the handler runs it directly when the
        // message is due.
        val message = Message.obtain(mHandler, scheduledAction)
        message.obj = this  // Used as token for batch unsubscription.

        // toMillis truncates, so a sub-millisecond delay becomes 0 and the action runs on the next
        // loop pass.
        mHandler.sendMessageDelayed(message, unit.toMillis(delayTime))

        // Re-check for unsubscription in case this was called from another thread and unsubscribe() was
        // called before sending the message.
        if (mIsUnsubscribed) {
            mHandler.removeCallbacks(scheduledAction)
            return Subscriptions.unsubscribed()
        }

        return scheduledAction
    }

    override fun unsubscribe() {
        mIsUnsubscribed = true
        // Drops every still-queued message whose obj is this worker, which covers everything this
        // worker scheduled.
        mHandler.removeCallbacksAndMessages(this)
    }

    override fun isUnsubscribed(): Boolean {
        return mIsUnsubscribed
    }

    /**
     * The runnable wrapping an Action0, posted to the handler
     *
     * @property action The action to run
     * @property handler The handler the action is posted to
     */
    class ScheduledAction(private val action: Action0, private val handler: Handler) : Runnable, Subscription {
        @Volatile
        private var mIsUnsubscribed: Boolean = false

        override fun run() {
            try {
                action.call()
            } catch (e: Throwable) {
                // Errors are not rethrown into the Looper. They go to the thread's
                // uncaught-exception handler, wrapped to say whether onError was missing. With no
                // handler set, the error is dropped.
                val err = if (e is OnErrorNotImplementedException) {
                    IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", e)
                } else {
                    IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e)
                }
                val t = Thread.currentThread()
                val exceptionHandler = t.uncaughtExceptionHandler
                exceptionHandler?.uncaughtException(t, err)
            }

        }

        override fun unsubscribe() {
            mIsUnsubscribed = true
            // This only dequeues the action if it is still pending; an action already running is
            // not interrupted.
            handler.removeCallbacks(this)
        }

        override fun isUnsubscribed(): Boolean {
            return mIsUnsubscribed
        }
    }

}
