package com.jaltanor.android.utils

import android.os.Bundle

/**
 * Analytics: the analytics service is not part of this build, so events are only logged. Nothing
 * is collected before the user accepts the privacy policy.
 */
object AnalyticsUtils {

    private var isEnabled = false
    private var userType: String? = null

    /** Collection goes on at start when the privacy policy was accepted before. */
    fun init() {
        isEnabled = UserDataUtils.model().isShowPrivatePolicy == true
    }

    /** Called once the privacy policy is accepted. */
    fun setAnalyticsEnable() {
        isEnabled = true
    }

    /** withUserId adds the client id to the event; events before login pass false. */
    fun onEvent(name: String, params: Bundle? = null, withUserId: Boolean = true, isNeeded: Boolean = true) {
        if (!isEnabled) return
        val values = params?.keySet()?.joinToString { "$it=${params.get(it)}" } ?: ""
        val user = if (withUserId) " client_id=${UserDataUtils.model().client_id}" else ""
        LogUtils.println("Analytics event $name [$values]$user user_type=$userType needed=$isNeeded")
    }

    fun onEventUserType(isGuest: Boolean) {
        userType = if (isGuest) Consts.guest else Consts.member
    }

    fun onPageStart(page: String) {
        if (!isEnabled) return
        LogUtils.println("Analytics page $page")
    }
}
