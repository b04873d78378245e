// A stand-in for com.rw.loadingdialog's LoadingView, which no registry serves: a full-screen overlay
// over an activity's content, in the background colour, with a spinning ProgressBar in the progress
// colour in its middle. While shown it takes every touch.
package com.rw.loadingdialog

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

class LoadingView private constructor(private val activity: Activity, private val overlay: FrameLayout) {

    enum class ProgressStyle { CYCLIC }

    fun show() {
        if (overlay.parent == null) {
            activity.findViewById<ViewGroup>(android.R.id.content)?.addView(
                overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
    }

    fun hide() {
        (overlay.parent as? ViewGroup)?.removeView(overlay)
    }

    class Builder(private val context: Context) {
        private var progressColor = 0
        private var backgroundColor = 0

        fun setProgressColorResource(@ColorRes res: Int): Builder {
            progressColor = ContextCompat.getColor(context, res)
            return this
        }

        fun setBackgroundColorRes(@ColorRes res: Int): Builder {
            backgroundColor = ContextCompat.getColor(context, res)
            return this
        }

        /** CYCLIC, the only style: an indeterminate spinner. */
        fun setProgressStyle(style: ProgressStyle) = this

        fun attachTo(activity: Activity): LoadingView {
            val progressBar = ProgressBar(activity).also {
                it.isIndeterminate = true
                it.indeterminateTintList = ColorStateList.valueOf(progressColor)
            }
            val overlay = FrameLayout(activity).also {
                it.setBackgroundColor(backgroundColor)
                it.isClickable = true
                it.isFocusable = true
                it.addView(progressBar, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            return LoadingView(activity, overlay)
        }
    }
}
