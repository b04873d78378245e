package com.jaltanor.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.jaltanor.android.utils.LogUtils

/**
 * Counts the started activities to tell when the app comes to the foreground (first one started)
 * and goes to the background (last one stopped), and takes destroyed activities off App's list.
 */
class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        if (startedCount == 0) LogUtils.println("App foreground => ${activity.localClassName}")
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0) LogUtils.println("App background => ${activity.localClassName}")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) = App.getInstance().removeActivity(activity)
}
