// A stand-in for the Umeng analytics SDK (com.umeng.analytics), which no registry serves. Analytics
// is not needed to run the app: the called member does nothing.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    /** Umeng saves its session data here before the process ends. */
    fun onKillProcess(context: Context) {
    }
}
