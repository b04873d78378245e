/*
 * Shows a statement page built from the statement params of MainActivity.directToPage: a toolbar
 * title, a content text inside a scroll view and up to two bottom buttons. When btn1_counter
 * parses to a non-zero number, the first button starts with the bg_sheet_unable background and a
 * counter in its label. A StatementTimer, given the binding and params, then runs while the page
 * is visible. onStart restarts that timer unless timerStopped is set, and onStop cancels it.
 */
package com.jaltanor.android.ui.main

import common.ActivityBinding

import content.ContextCompatHelper

import strings.NumberParser

import databinding.ToolbarBinding

import base.BaseActivity

import handlers.LoginButtonClickListener
import handlers.StatementButtonClickListener
import handlers.StatementContentClickListener

import actions.StatementNavigationListener
import actions.StatementTimer

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView

import com.bumptech.glide.d_2
import com.jaltanor.android.R

import views.ViewUtils

class StatementActivity : BaseActivity() {

    lateinit var binding: ActivityBinding

    var countDownTimer: StatementTimer? = null

    var timerStopped = false

    companion object {
        const val defaultValue = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(2131492921, null, false)

        // Fails the same way a generated view binding does when a view is missing from the layout
        fun findRequiredView(id: Int): View = ViewUtils.findChildViewById(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // The bottom button container and the toolbar are bound as nested bindings. The root
        // binding holds them as primary and secondary, with the content text as tertiary.
        val bottomButtons = ActivityBinding.bind(findRequiredView(2131296738))
        // The scroll view is only looked up to make sure the layout contains it
        findRequiredView(2131297168) as NestedScrollView
        val toolbarBinding = ToolbarBinding.bind(findRequiredView(2131297287))
        val contentView = findRequiredView(2131297339) as TextView
        binding = ActivityBinding(view as RelativeLayout, bottomButtons, toolbarBinding, contentView, 12)
        setContentView(view)

        val params = MainActivity.directToPage?.statement?.params

        setToolbarTitle(binding.secondary as ToolbarBinding, params?.header, true)

        val contentText = binding.tertiary as TextView
        contentText.text = params?.content
        d_2.J(contentText)
        d_2.C(contentText, StatementContentClickListener(this, 4))

        // Null params, a null counter or a null parse result all give 0, so an absent counter
        // means no timer. When params is null, tick is therefore 0 and the first branch runs.
        val tick = params?.btn1_counter?.let { NumberParser.toIntOrNull(it) } ?: 0

        val buttons = binding.primary as ActivityBinding
        val firstButton = buttons.primary as AppCompatButton
        if (tick == 0) {
            firstButton.text = params?.btn1_text
            firstButton.background = ContextCompatHelper.getDrawable(this, R.drawable.bg_sheet_start)
        } else {
            // With btn1_text "Agree" and a tick of 5, the label reads "Agree（5", followed by the
            // s14 string and "）".
            firstButton.text = "${params?.btn1_text}（$tick${getString(R.string.s14)}）"
            firstButton.background = ContextCompatHelper.getDrawable(this, R.drawable.bg_sheet_unable)
            val second = 1000L
            // A counter of 5 gives 5 * 1000 + 1000 = 6000 ms; because second is a Long, the
            // multiplication is done in Long.
            val millisInFuture = tick * second + second
            countDownTimer = StatementTimer(this, binding, params, millisInFuture)
        }
        d_2.m(firstButton, StatementButtonClickListener(binding, params, this, 5))

        val secondButton = buttons.secondary as AppCompatButton
        // A null or empty btn2_text hides the second button and attaches no listener to it.
        if (params?.btn2_text.isNullOrEmpty()) {
            secondButton.visibility = View.GONE
        } else {
            secondButton.visibility = View.VISIBLE
            secondButton.text = params?.btn2_text
            d_2.m(secondButton, LoginButtonClickListener(12, params, this))
        }

        topAndBottomSystemBar(this, binding.secondary as ToolbarBinding, isTopStatement = true, isOtherPage = true)
        val toolbar = binding.secondary as ToolbarBinding
        d_2.m(toolbar.navIcon as AppCompatImageView, StatementNavigationListener(this, 0))
        d_2.m(toolbar.actionIcon as AppCompatImageView, StatementNavigationListener(this, 1))
    }

    override fun onBackPressed() {}

    override fun onStart() {
        super.onStart()
        // countDownTimer stays null when the counter was 0, so these calls do nothing in that
        // case.
        if (!timerStopped) {
            countDownTimer?.cancel()
            countDownTimer?.start()
        }
    }

    override fun onStop() {
        super.onStop()
        countDownTimer?.cancel()
    }

}
