package com.jaltanor.android.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View

object KeyboardUtils {

    /**
     * Calls listener(isShown, keyboardHeight) each time the soft keyboard opens or closes. It is
     * taken as open when it covers more than 15% of the activity's content view.
     */
    fun addKeyboardToggleListener(activity: Activity, listener: (isShown: Boolean, height: Int) -> Unit) {
        val contentView = activity.findViewById<View>(android.R.id.content)
        var wasShown = false
        contentView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            contentView.getWindowVisibleDisplayFrame(rect)
            val screenHeight = contentView.rootView.height
            val keyboardHeight = screenHeight - rect.bottom
            val isShown = keyboardHeight > screenHeight * 0.15
            if (isShown != wasShown) {
                wasShown = isShown
                listener(isShown, if (isShown) keyboardHeight else 0)
            }
        }
    }
}
