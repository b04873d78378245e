/*
 * Shows the privacy policy before first use. onCreate checks that the button bar, a scroll view
 * and two text views exist, then builds the binding and sets the content view. It then attaches
 * listeners to two buttons in the button bar and hides its fourth view. Finally it shows a loading
 * dialog while the policy text is requested, and the callback receives this activity. onStart logs
 * a screen view with both analytics tools, but only when the shared screen name is not already
 * "launch_policy".
 */
package com.jaltanor.android.ui.first

import B0.ActivityBinding
import B0.AreaChartEditorAddBinding
import U4.BaseActivity
import V4.LoginButtonClickListener
import W4.PrivacyPolicyCallback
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
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.NestedScrollView

import com.bumptech.glide.ViewClickHelper
import com.jaltanor.android.App
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent

class PrivacyPolicyActivity : BaseActivity() {
    lateinit var binding: AreaChartEditorAddBinding

    /**
     * The empty body does not call super, so back presses are ignored here.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(2131492914, null, false)
        // Each lookup first sets missingId, so the thrown message names the view that failed.
        var missingId = 2131296738
        val buttonBarView = ViewBindingUtils.findChildViewById(view, 2131296738)
        if (buttonBarView != null) {
            val buttonBar = ActivityBinding.bind(buttonBarView)
            missingId = 2131297168
            // The scroll view is only checked for presence; it is not passed into the binding.
            if ((ViewBindingUtils.findChildViewById(view, 2131297168) as NestedScrollView?) != null) {
                missingId = 2131297339
                val firstTextView = ViewBindingUtils.findChildViewById(view, 2131297339) as TextView?
                if (firstTextView != null) {
                    missingId = 2131297449
                    val secondTextView = ViewBindingUtils.findChildViewById(view, 2131297449) as TextView?
                    if (secondTextView != null) {
                        val layout = view as RelativeLayout
                        // The two text views are passed in the order they were found.
                        binding = AreaChartEditorAddBinding(layout, buttonBar, firstTextView, secondTextView, 10)
                        setContentView(layout)

                        // In this binding the button bar sits in the third slot, not the second as
                        // in the intro screen.
                        val buttons = binding.third as ActivityBinding
                        (buttons.fourth as LinearLayout).visibility = View.INVISIBLE
                        // Both buttons share request code 4 in their listeners, with this activity
                        // passed to each.
                        val listener = LoginButtonClickListener(4, this, binding)
                        ViewClickHelper.setClickListener(buttons.third as AppCompatButton, listener)
                        ViewClickHelper.setClickListener(buttons.second as AppCompatButton, ItemClickListener(this, 4))

                        // Any old loading dialog is dismissed first, so a repeat onCreate does not
                        // stack dialogs.
                        LoadingDialogHolder.getInstance().dialog?.dismiss()
                        LoadingDialogHolder.getInstance().dialog = LoadingView(this)
                        LoadingDialogHolder.getInstance().dialog?.show()

                        ApiClient.createService().getPrivacyPolicy(AppPrefs.requestParams(null)).enqueue(PrivacyPolicyCallback(this))
                        return
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()

        // Logging only on a change of screen name prevents duplicate screen_view events when the
        // activity restarts.
        if (App.my_mScreenName != "launch_policy") {
            if (!App.my_mScreenName.isNullOrEmpty()) MobclickAgent.onPageEnd(App.my_mScreenName)

            App.my_mScreenName = "launch_policy"

            val o = EventParams.of("screen_name", "launch_policy", "screen_class", "launch_policy")
            AnalyticsTracker.get().logEvent(o, "screen_view")

            MobclickAgent.onPageStart(App.my_mScreenName)
        }
    }

    companion object {
        const val REQUEST_NONE = 0
    }
}
