package com.jaltanor.android.controller.activity.register

import android.widget.ScrollView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.utils.LogUtils
import kotlin.jvm.internal.Ref

// This file shows only part of the RegisterInfoInvestActivity class. This part scrolls the
// form to the position of the first field that has an error, and overrides the back press.
class RegisterInfoInvestActivity : BaseActivity() {

    /** Scrolls the form so that the first field with an error is visible. */
    private fun setFieldError(firstViewTop: Ref.ObjectRef<Int?>, activity: RegisterInfoInvestActivity) {
        // A null element means no field has an error, so nothing scrolls.
        firstViewTop.element?.also { top ->
            LogUtils.println("smoothScrollTo $top")
            // Horizontal offset stays 0; the call is skipped when no scrollView is found in the
            // layout.
            activity.findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, top)
        }
    }

    /**
     * super is not called, so the back key does not close this screen.
     */
    override fun onBackPressed() {

    }

}
