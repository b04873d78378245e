/*
 * Shows a cyclic loading indicator over an Activity and hides it again. The single field holds the
 * current view: show replaces it, hide clears it, and isShow checks it for null.
 */
package com.example.library.util

import android.app.Activity
import android.content.Context
import com.example.library.R
import com.rw.loadingdialog.LoadingView

/**
 * 加载动画类，短暂的菊花而已
 */
object LoadingUtils {
    private var dialog: LoadingView? = null

    /**
     * 显示动画
     */
    fun show(context: Context?) {
        if (context == null) {
            return
        }
        dialog = LoadingView.Builder(context)
            .setProgressColorResource(R.color.colorPrimary)
            .setBackgroundColorRes(R.color.colorWhiteTrans)
            .setProgressStyle(LoadingView.ProgressStyle.CYCLIC)
            .attachTo(context as Activity)
        dialog?.show()
    }

    /**
     * 隐藏动画
     */
    fun hide() {
        dialog?.hide()
        dialog = null
    }

    /**
     * 判断是否在显示动画
     */
    fun isShow(): Boolean {
        // Reports only whether a view is held. It does not check whether it is visible on screen.
        return dialog != null
    }
}
