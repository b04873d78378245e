/*
 * Shows the intro pager. onCreate inflates the layout and checks each required child view in turn.
 * It then builds the binding and wires a page-change listener and the button-bar buttons. Last, it
 * shows a loading dialog and requests intro content, and the callback receives this activity.
 * onStart logs a screen view to both analytics tools, but only when the shared screen name
 * changes. The companion instance lets other code reach the live activity until onDestroy.
 */
package com.jaltanor.android.ui.first

import B0.ActivityBinding
import U4.BaseActivity
import V4.ActionClickListener
import W4.AppIntroCallback
import W4.PageChangeListener
import S4.ItemClickListener
import Q4.LoadingDialogHolder
import N3.AnalyticsTracker
import J7.ViewBindingUtils
import x1.EventParams
import i5.AppPrefs
import j5.ApiClient

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.ViewClickHelper
import com.lwj.widget.viewpagerindicator.ViewPagerIndicator
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent

class IntroActivity : BaseActivity() {
    lateinit var binding: ActivityBinding
    var pageLoaded = false

    /**
     * The empty body does not call super, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept in the companion so other code can reach the live screen. It is cleared in onDestroy
        // while it still points at this instance.
        instance = this

        val view = layoutInflater.inflate(2131492905, null, false)
        // missingId is moved forward before each lookup, so the exception at the end names the
        // first view that was not found.
        var missingId = 2131296738
        val buttonBarView = ViewBindingUtils.findChildViewById(view, 2131296738)
        if (buttonBarView != null) {
            val buttonBar = ActivityBinding.bind(buttonBarView)
            missingId = 2131297513
            val indicator = ViewBindingUtils.findChildViewById(view, 2131297513) as ViewPagerIndicator?
            if (indicator != null) {
                missingId = 2131297514
                val pager = ViewBindingUtils.findChildViewById(view, 2131297514) as ViewPager?
                if (pager != null) {
                    // The root view must be a RelativeLayout, or this cast throws before the
                    // content view is set.
                    val layout = view as RelativeLayout
                    binding = ActivityBinding(layout, buttonBar, indicator, pager, 8)
                    setContentView(layout)

                    // ViewPager stuff
                    val pageListener = PageChangeListener(binding, this)
                    (binding.fourth as ViewPager).addOnPageChangeListener(pageListener)

                    // The binding's second slot holds the nested button-bar binding bound above;
                    // its fourth view is hidden here.
                    val buttons = binding.second as ActivityBinding
                    (buttons.fourth as LinearLayout).visibility = View.INVISIBLE
                    val next = buttons.second as AppCompatButton
                    ViewClickHelper.setClickListener(next, ActionClickListener(next, this, binding, 2))
                    val skip = buttons.third as AppCompatButton
                    skip.text = getString(R.string.first_login_skip)
                    ViewClickHelper.setClickListener(skip, ItemClickListener(this, 3))

                    // Any loading dialog still showing is dismissed before a new one replaces it,
                    // so only one is on screen.
                    LoadingDialogHolder.getInstance().dialog?.dismiss()
                    LoadingDialogHolder.getInstance().dialog = LoadingView(this)
                    LoadingDialogHolder.getInstance().dialog?.show()

                    // The request runs asynchronously, and onCreate returns before any intro
                    // content arrives.
                    ApiClient.createService().getAppIntro(AppPrefs.requestParams(null)).enqueue(AppIntroCallback(this))
                    return
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()

        // Skipping when the name is already "launch_intro" keeps a restart of this screen from
        // logging a second screen view.
        if (App.my_mScreenName != "launch_intro") {
            // The previous page is ended in Umeng before the new one starts, so the two page calls
            // stay paired.
            if (!App.my_mScreenName.isNullOrEmpty()) MobclickAgent.onPageEnd(App.my_mScreenName)

            App.my_mScreenName = "launch_intro"

            val o = EventParams.of("screen_name", "launch_intro", "screen_class", "launch_intro")
            AnalyticsTracker.get().logEvent(o, "screen_view")

            MobclickAgent.onPageStart(App.my_mScreenName)
        }
    }

    override fun onDestroy() {
        // The identity check means that if a newer IntroActivity has already registered itself,
        // its reference is kept.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        var instance: IntroActivity? = null
    }
}
