/*
 * Hides the soft keyboard when a touch starts outside the EditText that has focus, given the
 * activity and one MotionEvent it received.
 */
package com.jaltanor.android.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Closes the soft keyboard when a touch starts outside the focused text field.
 */
class TouchEmptyCloseKeyBoardUtils {

    fun autoClose(activity: Activity, ev: MotionEvent) {
        // Only the start of a gesture counts, so a move or lift that began inside the field never
        // closes the keyboard.
        if (ev.action != MotionEvent.ACTION_DOWN) return
        // Nothing happens when no view has focus or the focused view is not an EditText.
        val view = activity.currentFocus as? EditText ?: return
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
