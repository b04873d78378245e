package com.jaltanor.android.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.jaltanor.android.utils.Consts

import org.greenrobot.eventbus.EventBus

/**
 * Tells the screens that connectivity changed; each checks NetworkUtils.isAvailable() itself.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        EventBus.getDefault().post(Consts.onInternetStateChanged)
    }
}
