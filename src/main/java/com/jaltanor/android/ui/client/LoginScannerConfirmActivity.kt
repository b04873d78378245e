/*
 * Asks the user to confirm or cancel a login made by scanning a QR code, using the code id taken
 * from the "id" intent extra. onCreate binds the toolbar and a two-button bar, with Confirm and
 * Cancel sharing one listener class. Back and cancel paths go through cancelClientQrCode, which
 * shows a loading dialog and posts a cancel request. The request's response is handled by
 * CancelResponseCallback.
 */
package com.jaltanor.android.ui.client

import api.ApiClient
import base.BaseActivity
import common.ActivityBinding
import databinding.ConfirmBinding
import databinding.ToolbarBinding
import dialog.LoadingDialogHolder
import listener.CancelResponseCallback
import listener.ConfirmClickListener
import views.ViewFinder
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView

class LoginScannerConfirmActivity : BaseActivity() {

    lateinit var binding: ConfirmBinding

    var qrCodeId = ""

    /**
     * Any dialog already in the shared holder is dismissed before a new LoadingView replaces it,
     * so only one loading dialog is shown at a time. The request body carries qrCodeId as read in
     * onCreate.
     */
    fun cancelClientQrCode() {
        val app = App.instance
        LoadingDialogHolder.getInstance().dialog?.dismiss()
        LoadingDialogHolder.getInstance().dialog = LoadingView(this)
        LoadingDialogHolder.getInstance().dialog?.show()
        ApiClient.service().clientQRCodeCancel(
            ApiClient.toRequestBody(
                JsonModel.ReqClientQRCode(qrCodeId = qrCodeId)
            )
        ).T(CancelResponseCallback(this))
    }

    /**
     * Back does not call super, so pressing back only sends the cancel request and never finishes
     * the activity directly from here.
     */
    override fun onBackPressed() {
        cancelClientQrCode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_login_scanner_confirm, null, false)
        var missingId = R.id.layout_buttons
        val buttonView = ViewFinder.findChildViewById(view, R.id.layout_buttons)
        if (buttonView != null) {
            val buttonBar = ActivityBinding.bind(buttonView)
            val toolbarView = ViewFinder.findChildViewById(view, R.id.toolbar)
            if (toolbarView != null) {
                val toolbar = ToolbarBinding.bind(toolbarView)
                val root = view as RelativeLayout
                binding = ConfirmBinding(root, buttonBar, toolbar)
                setContentView(root)

                setToolbarTitle(binding.toolbar, getString(R.string.qr_code))
                setToolbarOptions(binding.toolbar,
                    invisible = true,
                    visibility = true
                )

                // qrCodeId must be set before either button can be tapped, since
                // cancelClientQrCode sends it.
                qrCodeId = extras().getString("id", "")

                (binding.buttonBar.first as AppCompatButton).apply {
                    text = getString(R.string.confirm)
                    // The listener gets 0 for the confirm button and 1 for the cancel button.
                    d_2.m(this, ConfirmClickListener(this@LoginScannerConfirmActivity, 0))
                }
                (binding.buttonBar.second as AppCompatButton).apply {
                    text = getString(R.string.cancel)
                    d_2.m(this, ConfirmClickListener(this@LoginScannerConfirmActivity, 1))
                }
                return
            }
            // Reached only when the toolbar lookup failed; a missing button bar skips this and
            // keeps R.id.layout_buttons as the reported id.
            missingId = R.id.toolbar
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
