/*
 * A ViewPager whose touch handling can be switched off while it runs. While pagingEnabled is
 * false, both touch hooks return false without asking the ViewPager.
 */
package com.jaltanor.android.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off; pages can still be changed in code.
 */
class DeactivatedViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The pager consumes no touch, so a drag can never turn a page.
        return pagingEnabled && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The pager never takes a gesture away from its children, so views inside a page still get
        // their own touches while swiping is off.
        return pagingEnabled && super.onInterceptTouchEvent(ev)
    }
}
