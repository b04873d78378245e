/*
 * Base activity that wraps its base context with ContextUtils.updateLocale and passes every touch
 * event to TouchEmptyCloseKeyBoardUtils before normal dispatch.
 */
package com.jaltanor.android.controller.activity.utils

import android.content.Context
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity

import com.baidu.mobstat.IIgnoreAutoTrace
import com.jaltanor.android.utils.ContextUtils
import com.jaltanor.android.utils.TouchEmptyCloseKeyBoardUtils

abstract class SmartKeyboardActivity : AppCompatActivity(), IIgnoreAutoTrace {

    /** 自動收鍵盤 */
    private val mTouchEmptyCloseKeyBoardUtils by lazy { TouchEmptyCloseKeyBoardUtils() }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextUtils.updateLocale(newBase))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs before super, so the helper sees every event, even ones a child view later
        // consumes. It does not change the return value.
        mTouchEmptyCloseKeyBoardUtils.autoClose(this, ev)
        return super.dispatchTouchEvent(ev)
    }
}
