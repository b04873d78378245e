/*
 * Shows one app-wide loading indicator of either kind: a LoadingView attached to the hosting
 * Activity, or a PopupRegisterLoading popup. Each kind keeps one instance, which show replaces and
 * hide clears.
 */
package com.jaltanor.android.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.jaltanor.android.R
import com.jaltanor.android.widget.PopupRegisterLoading
import com.rw.loadingdialog.LoadingView

object LoadingUtils {

    private var dialog: LoadingView? = null
    private var popupRegister: PopupRegisterLoading? = null

    /**
     * Only the LoadingView counts; an open register popup leaves this false.
     */
    fun isShow() = dialog != null

    fun show(context: Context?, isRegisterLoading: Boolean = false) {

        if (context == null)
            return

        if (isRegisterLoading) {
            popupRegister?.dismiss()
            PopupRegisterLoading(context).also {
                popupRegister = it
            }.also {
                it.show()
            }
        } else {
            // attachTo needs an Activity, so a context with no Activity under its wrappers makes
            // getActivity throw out of show.
            val activity = getActivity(context)
            dialog?.hide()
            dialog = LoadingView.Builder(context)
                .setProgressColorResource(R.color.colorPrimary)
                .setBackgroundColorRes(R.color.colorWhiteTrans)
                .setProgressStyle(LoadingView.ProgressStyle.CYCLIC)
                .attachTo(activity)?.also {
                    it.show()
                }
        }
    }

    /**
     * Unwraps ContextWrapper layers one by one until it reaches an Activity.
     */
    private fun getActivity(context: Context): Activity {
        if (context is Activity) {
            return context
        } else if (context is ContextWrapper) {
            return getActivity(context.baseContext)
        }
        throw IllegalStateException("Non Activity based context")
    }

    fun hide() {
        dialog?.let {
            it.hide()
            dialog = null
        }
        popupRegister?.let {
            it.dismiss()
            popupRegister = null
        }
    }

}
