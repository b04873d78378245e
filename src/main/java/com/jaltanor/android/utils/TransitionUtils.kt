package com.jaltanor.android.utils

import android.app.Activity
import android.content.Context

import com.jaltanor.android.R

/**
 * Activity transitions; each runs right after startActivity or finish on the given activity, and
 * does nothing for a context that is not an activity.
 */
object TransitionUtils {

    /** The new screen comes in from the right. */
    fun animateSlideLeft(context: Context?) {
        (context as? Activity)?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /** Back: the previous screen comes in from the left. */
    fun animateSlideRight(context: Context?) {
        (context as? Activity)?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /** The new screen comes up from the bottom, pushing the old one out at the top. */
    fun animateSlideUp(context: Context?) {
        (context as? Activity)?.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_up)
    }

    /** The next screen comes down from the top, pushing the old one out at the bottom. */
    fun animateSlideDown(context: Context?) {
        (context as? Activity)?.overridePendingTransition(R.anim.slide_down, R.anim.slide_out_down)
    }
}
