/*
 * Shows a full-screen launch banner with a skip label and a countdown that runs only while the
 * screen is visible. onCreate builds the binding from the inflated layout and applies the "bw"
 * app-mode flag to the root view. It also attaches LaunchBannerClickListener variants 0 and 1 to
 * the banner image and the skip label, and creates the timer without starting it. onStart records
 * the screen with both analytics services and restarts the timer, and onStop cancels it.
 * App.currentPage is shared with other screens, so each screen switch ends the old page and starts
 * the new one exactly once.
 */
package com.jaltanor.android.ui.main

import common.ActivityBinding
import base.BaseActivity
import actions.LaunchBannerClickListener
import actions.LaunchBannerTimer

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.b_2
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.umeng.analytics.MobclickAgent

import json.JsonParser

import prefs.AppPrefs

import analytics.AnalyticsTracker
import tracking.EventParams

import views.ViewUtils

class LaunchBannerActivity : BaseActivity() {

    lateinit var binding: ActivityBinding

    var countDownTimer: LaunchBannerTimer? = null

    /**
     * This class only reads this flag and never sets it to true; once it is true, onStart stops
     * restarting the countdown.
     */
    var timerStopped = false

    companion object {
        const val defaultValue = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPopup = false
        // Each required view is looked up by ID and cast; a missing ID throws at once with its
        // resource name, and a view of the wrong type fails the cast.
        val view = layoutInflater.inflate(2131492906, null, false)

        // Fails the same way a generated view binding does when a view is missing from the layout
        fun findRequiredView(id: Int): View = ViewUtils.findChildViewById(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        binding = ActivityBinding(
            view as RelativeLayout,
            findRequiredView(2131296838) as AppCompatImageView,
            findRequiredView(2131297438) as TextView,
            9
        )
        setContentView(view)

        val imageView = binding.secondary as AppCompatImageView

        // app_mode_effect must equal "bw" exactly; a missing app_mode or any other value takes the
        // false branch.
        if (JsonParser().fromJson(JsonModel.AppConfig::class.java, AppPrefs.getAppConfigJson()).app_mode?.app_mode_effect == "bw") {
            d_2.B(binding.primary as RelativeLayout, true)
        } else {
            d_2.B(binding.primary as RelativeLayout, false)
        }

        // An exception from this chain is dropped, so the banner screen still opens when
        // App.launchBanner or its image is null.
        try {
            b_2.b(this).d(this).g(App.launchBanner?.image).b().G(imageView)
        } catch (e: java.lang.Exception) {
        }

        d_2.m(imageView, LaunchBannerClickListener(this, 0))

        val sToPressSkip = getString(R.string.s18)
        val skipText = binding.tertiary as TextView
        skipText.text = sToPressSkip
        d_2.M(skipText)
        d_2.m(skipText, LaunchBannerClickListener(this, 1))

        // The timer is only created here; onStart, which runs after onCreate, is what first starts
        // it.
        countDownTimer = LaunchBannerTimer(0, binding, this)
    }

    override fun onBackPressed() {}

    override fun onStart() {
        super.onStart()
        // Because of this guard, coming back to this page from the background logs no second
        // screen_view. A null or empty previous page gets no onPageEnd call.
        if (App.currentPage != "launch_ad") {
            val currentPage = App.currentPage
            if (!currentPage.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentPage)
            }
            App.currentPage = "launch_ad"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.create(
                    "screen_name",
                    "launch_ad", "screen_class",
                    "launch_ad"
                ),
                "screen_view"
            )
            MobclickAgent.onPageStart("launch_ad")
        }
        if (!timerStopped) {
            // The timer is cancelled before each start, so a return to the foreground restarts the
            // countdown rather than adding a second run.
            countDownTimer?.cancel()
            countDownTimer?.start()
        }
    }

    override fun onStop() {
        super.onStop()
        // onStart starts the countdown again.
        countDownTimer?.cancel()
    }

}
