/*
 * Shows a dialog whose loading image keeps spinning while the dialog is open. The back key does
 * nothing, so only code that holds the dialog can close it.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.jaltanor.android.R

class PopupRegisterLoading(context: Context) : Dialog(context, R.style.DialogTheme) {
    private var mContext: Context? = context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    override fun onBackPressed() {

    }

    fun initContent() {
        val inflater = layoutInflater
        val view: View = inflater.inflate(R.layout.popup_register_loading, null)
        setContentView(view)

        val ivProgress = view.findViewById<ImageView>(R.id.iv_loading)
        // A pivot of 0.5 relative to self on both axes turns the image about its own centre, from
        // 0 to 360 degrees.
        val rotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.duration = 1200
        // One turn per 1200 ms, repeated without end.
        rotateAnimation.repeatCount = Animation.INFINITE
        // With its default start time, the attached animation begins on the first frame in which
        // the image is drawn.
        ivProgress.animation = rotateAnimation
    }


}
