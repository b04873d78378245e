/*
 * Lets the user draw a signature in a dialog that back presses cannot close, starting from
 * `App.Information.registrationSignBitmap` when it is set. Confirm sends the drawn bitmap to the
 * current `RegisterInfoSignActivity` instance and closes. Return closes without sending anything.
 * Clear wipes the pad.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.register.RegisterInfoSignActivity
import com.jaltanor.android.ext.clickWithTrigger

class PopupSignaturePad(context: Context) : Dialog(context, R.style.DialogTheme) {

    private var mContext: Context? = context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    fun initContent() {
        val view = layoutInflater.inflate(R.layout.popup_signature_pad, null)
        setContentView(view)

        val btnReturn = view.findViewById<Button>(R.id.btn_return)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm)
        val tv_clear = view.findViewById<TextView>(R.id.tv_clear)

        val raw = App.Information.registrationSignBitmap

        // Restores the previously saved signature so the user can edit it instead of starting
        // over.
        raw?.let {
            findViewById<SignaturePad>(R.id.signature_pad)?.setSignatureBitmap(it)
        }


        tv_clear?.paint?.isUnderlineText = true
        tv_clear?.clickWithTrigger {

            findViewById<SignaturePad>(R.id.signature_pad)?.clear()
        }

        btnReturn?.clickWithTrigger {
            dismiss()
        }



        btnConfirm?.clickWithTrigger {

            // An empty pad is sent as null. When no activity instance exists, nothing is
            // delivered, but the dialog still closes.
            RegisterInfoSignActivity.instance?.setSign(if (findViewById<SignaturePad>(R.id.signature_pad)?.isEmpty == true) null else findViewById<SignaturePad>(R.id.signature_pad)?.transparentSignatureBitmap)
            dismiss()
        }
    }

    override fun onBackPressed() {
        // 禁用任何方式关闭dialog
    }
}
