/*
 * An RxJava Scheduler that runs work on the Android main thread. instance() lazily creates one
 * shared scheduler over the main Looper, and each createWorker call returns a new worker posting
 * to the same Handler.
 */
package com.mellarel.sb

import android.os.Handler
import android.os.Looper
import kotlin.jvm.JvmStatic
import rx.Scheduler

class AndroidMainThreadScheduler private constructor(looper: Looper) : Scheduler() {

    private val mHandler: Handler = Handler(looper)

    override fun createWorker(): Scheduler.Worker {
        return AndroidMainThreadSchedulerWorker(mHandler)
    }

    companion object {
        /**
         * Holds the single shared scheduler once instance() has first created it.
         */
        private var sInstance: AndroidMainThreadScheduler? = null

        @JvmStatic
        fun instance(): AndroidMainThreadScheduler {
            var scheduler = sInstance
            if (scheduler == null) {
                val mainLooper = Looper.getMainLooper()
                scheduler = AndroidMainThreadScheduler(mainLooper)
                sInstance = scheduler
            }
            return scheduler
        }
    }

}
