/*
 * Shows one calendar article. onCreate inflates the layout, looks up each required child view in a
 * fixed order and stores them in binding before the content view is set; if any lookup fails, it
 * throws and names the first missing id. Otherwise it sets up the title and toolbar and, when the
 * launching bundle carries a non-empty id, enqueues a content request whose CalendarDetailCallback
 * receives this activity. onStart reports the screen to two analytics tools through the shared
 * App.SCREEN_NAME_PAGE.
 */
package com.jaltanor.android.ui.quotes

import databinding.ActivityPasswordEditBinding
import databinding.ToolbarBinding

import base.BaseActivity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import calendar.CalendarDetailCallback

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.skydoves.androidveil.VeilLayout
import com.umeng.analytics.MobclickAgent

import prefs.AppPrefs

import api.ApiClient

import viewbinding.ViewFinder

import analytics.AnalyticsTracker

import events.EventParams

class QuotesCalendarDetailActivity: BaseActivity(){

    /**
     * Assigned once in onCreate before setContentView. Reading it earlier, or after onCreate
     * threw, raises UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityPasswordEditBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent and attached only by setContentView below. The root is later
        // cast to LinearLayout, so the layout's top element must be one.
        val view: View = layoutInflater.inflate(2131492896, null, false)
        // id of the first view that is missing from the layout
        var missingId = 2131296909
        // missingId is updated just before each lookup, so when a lookup returns null the value
        // left behind is that view's id. For example, a null third TextView leaves missingId at
        // the third text id, skips every later lookup and is named in the exception.
        val contentLayout = ViewFinder.findChildViewById(view, 2131296909) as LinearLayout?
        if (contentLayout != null) {
            missingId = 2131297168
            // This scroll view is only checked for presence and is not kept in the binding.
            if ((ViewFinder.findChildViewById(view, 2131297168) as NestedScrollView?) != null) {
                missingId = 2131297287
                val toolbarView = ViewFinder.findChildViewById(view, 2131297287)
                if (toolbarView != null) {
                    // The toolbar is an included layout, so it is wrapped in its own
                    // ToolbarBinding instead of being stored as a plain view.
                    val toolbar = ToolbarBinding.bind(toolbarView)
                    missingId = 2131297314
                    val firstText = ViewFinder.findChildViewById(view, 2131297314) as TextView?
                    if (firstText != null) {
                        missingId = 2131297344
                        val secondText = ViewFinder.findChildViewById(view, 2131297344) as TextView?
                        if (secondText != null) {
                            missingId = 2131297345
                            val thirdText = ViewFinder.findChildViewById(view, 2131297345) as TextView?
                            if (thirdText != null) {
                                missingId = 2131297381
                                val fourthText = ViewFinder.findChildViewById(view, 2131297381) as TextView?
                                if (fourthText != null) {
                                    missingId = 2131297409
                                    val fifthText = ViewFinder.findChildViewById(view, 2131297409) as TextView?
                                    if (fifthText != null) {
                                        missingId = 2131297410
                                        val sixthText = ViewFinder.findChildViewById(view, 2131297410) as TextView?
                                        if (sixthText != null) {
                                            missingId = 2131297449
                                            val seventhText = ViewFinder.findChildViewById(view, 2131297449) as TextView?
                                            if (seventhText != null) {
                                                missingId = 2131297465
                                                val eighthText = ViewFinder.findChildViewById(view, 2131297465) as TextView?
                                                if (eighthText != null) {
                                                    missingId = 2131297467
                                                    val ninthText = ViewFinder.findChildViewById(view, 2131297467) as TextView?
                                                    if (ninthText != null) {
                                                        // Unlike the earlier lookups, missingId is set to
                                                        // this id only after the check fails, so falling
                                                        // through from here still names the veil layout.
                                                        val veilLayout = ViewFinder.findChildViewById(view, 2131297478) as VeilLayout?
                                                        if (veilLayout != null) {
                                                            val root = view as LinearLayout
                                                            // Every field is filled from a lookup that passed
                                                            // its null check, so none of them is null once
                                                            // binding is assigned.
                                                            val newBinding = ActivityPasswordEditBinding(0)
                                                            newBinding.contentLayout = contentLayout
                                                            newBinding.toolbar = toolbar
                                                            newBinding.firstText = firstText
                                                            newBinding.secondText = secondText
                                                            newBinding.thirdText = thirdText
                                                            newBinding.fourthText = fourthText
                                                            newBinding.fifthText = fifthText
                                                            newBinding.sixthText = sixthText
                                                            newBinding.seventhText = seventhText
                                                            newBinding.eighthText = eighthText
                                                            newBinding.ninthText = ninthText
                                                            newBinding.veilLayout = veilLayout
                                                            binding = newBinding
                                                            // The content view is set only after all views
                                                            // passed their checks, so a layout with missing
                                                            // views never reaches the screen half bound.
                                                            setContentView(root)
                                                            BaseActivity.initTitle(this, binding.toolbar as ToolbarBinding, getString(R.string.calendar_detail), false, 4)
                                                            BaseActivity.initToolbar(this, binding.toolbar as ToolbarBinding, true, true, false, false, 114)
                                                            (binding.veilLayout as VeilLayout).e()
                                                            // A missing key yields the empty default. With no id
                                                            // the method returns before any request, leaving the
                                                            // screen as it was set up above.
                                                            val id = getBundle().getString("id", "")
                                                            if (id.isNullOrEmpty()){
                                                                return
                                                            }
                                                            // The request runs asynchronously. The callback gets
                                                            // the id and this activity, so it, not onCreate,
                                                            // fills the views when the response arrives.
                                                            ApiClient.getService(null, null, 7).getCalendarContent(id, AppPrefs.getCurrentLanguage(null)).enqueue(CalendarDetailCallback(id, this))
                                                            return
                                                        }
                                                        missingId = 2131297478
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns missingId into its
        // resource name for the message.
        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(missingId)))
    }

    override fun onStart() {
        super.onStart()
        // App.SCREEN_NAME_PAGE is shared across screens. While it already reads calendar_article,
        // returning to this screen logs nothing again.
        if (App.SCREEN_NAME_PAGE != "calendar_article") {
            if (!App.SCREEN_NAME_PAGE.isNullOrEmpty())
                // The previous page is ended under its own name before the field is overwritten; a
                // null or empty name means no page is open.
                MobclickAgent.onPageEnd(App.SCREEN_NAME_PAGE)
            App.SCREEN_NAME_PAGE = "calendar_article"
            // Logs screen_view with calendar_article as both screen_name and screen_class, then
            // opens the matching page under the name just stored.
            AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "calendar_article", "screen_class", "calendar_article"), "screen_view")
            MobclickAgent.onPageStart(App.SCREEN_NAME_PAGE)
        }
    }
}
