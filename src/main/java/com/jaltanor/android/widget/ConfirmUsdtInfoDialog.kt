package com.jaltanor.android.widget

import android.content.Context
import android.view.View

import com.jaltanor.android.R

/**
 * Asks the user to confirm the USDT network and address about to be saved. It is a PopupDialog
 * (same look) with the server's message, then the network and the address; commit confirms, the
 * close button cancels.
 */
class ConfirmUsdtInfoDialog(private val context: Context) {

    private var imageRes = 0
    private var content = ""
    private var usdtType = ""
    private var usdtAddress = ""
    private var onCommitClickListener: View.OnClickListener? = null

    /** icon is the server's icon code, as in DialogUtils.errorDialog. */
    fun setImageRes(icon: Int?) {
        imageRes = when (icon) {
            1 -> R.drawable.ic_yes
            2 -> R.drawable.ic_alert
            3 -> R.drawable.ic_no
            4 -> R.drawable.ic_clock
            else -> 0
        }
    }

    fun setContent(content: String) {
        this.content = content
    }

    fun setUsdtType(usdtType: String) {
        this.usdtType = usdtType
    }

    fun setUsdtAddress(usdtAddress: String) {
        this.usdtAddress = usdtAddress
    }

    fun setOnCommitClickListener(onCommitClickListener: View.OnClickListener?) {
        this.onCommitClickListener = onCommitClickListener
    }

    fun show() {
        PopupDialog(context).apply {
            imageRes = this@ConfirmUsdtInfoDialog.imageRes
            content = this@ConfirmUsdtInfoDialog.content + "\n\n" +
                context.getString(R.string.txt_usdt_network) + "：" + usdtType + "\n" +
                context.getString(R.string.txt_usdt_address) + "：" + usdtAddress
            btn_txt = context.getString(R.string.confirm2)
            showCloseBtn = true
            setOnCommitClickListener(this@ConfirmUsdtInfoDialog.onCommitClickListener)
        }.show()
    }
}
