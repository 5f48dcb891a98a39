package com.galnotro.maa

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Turns the callbacks of single activities into those of the whole app: it is started while any
 * of its activities is started and resumed while any is resumed.
 */
class ActivityLifecycleHandler(private val listener: LifecycleListener) : Application.ActivityLifecycleCallbacks {

    interface LifecycleListener {
        fun onApplicationStarted()
        fun onApplicationPaused()
        fun onApplicationResumed()
        fun onApplicationStopped()
    }

    private var started = 0
    private var resumed = 0

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) listener.onApplicationStarted()
    }

    override fun onActivityResumed(activity: Activity) {
        if (resumed++ == 0) listener.onApplicationResumed()
    }

    override fun onActivityPaused(activity: Activity) {
        if (--resumed == 0) listener.onApplicationPaused()
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) listener.onApplicationStopped()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
