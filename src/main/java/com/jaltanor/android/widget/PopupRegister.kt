/*
 * Shows a modal message whose title, body and single button text all come from the constructor
 * strings, and builds its layout in onCreate. Tapping the button runs the optional listener first
 * and then dismisses the dialog.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger

class PopupRegister(
    context: Context,
    private val title: String?,
    private val content: String?,
    private val btnContent: String?,
    private val clickListener: View.OnClickListener? = null
) : Dialog(context, R.style.DialogTheme) {
    private var mContext: Context? = context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    /**
     * Back presses are ignored, so the back key cannot close this dialog.
     */
    override fun onBackPressed() {

    }

    fun initContent() {
        val inflater = layoutInflater
        val view: View = inflater.inflate(R.layout.popup_register, null)
        setContentView(view)

        view?.findViewById<TextView>(R.id.tv_title)?.run {
            text = title
        }

        view?.findViewById<TextView>(R.id.tv_content)?.run {
            text = content
        }

        view?.findViewById<Button>(R.id.btn_commit)?.run {
            // The button is hidden when there is no text for it
            visibility = if (btnContent.isNullOrEmpty()) View.GONE else View.VISIBLE
            text = btnContent

            clickWithTrigger {
                // The listener gets null instead of the button, so it must not use its view
                // argument.
                clickListener?.onClick(null)
                dismiss()
            }
        }
    }



}
