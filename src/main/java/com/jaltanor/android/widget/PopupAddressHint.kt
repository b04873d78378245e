package com.jaltanor.android.widget

import android.content.Context

import com.jaltanor.android.R

/**
 * Tells which documents serve as proof of address, in a PopupDialog closed by its button.
 */
class PopupAddressHint(private val context: Context) {

    fun show() {
        PopupDialog(context).apply {
            imageRes = R.drawable.ic_alert
            content = context.getString(R.string.txt_address_image_hint)
            btn_txt = context.getString(R.string.confirm2)
        }.show()
    }
}
