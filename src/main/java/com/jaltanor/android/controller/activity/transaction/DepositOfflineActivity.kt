/*
 * Lets the user pick a receipt image for an offline deposit, compresses it, previews it and then
 * moves on to the confirmation screen. initContent fills the gateway icon and label from
 * App.Deposit, shows the pick panel and wires the clicks. pickImage stores the compressed file in
 * imageFile and swaps the pick panel for the preview. commit goes on only once imageFile is set.
 * The shared instance is set in initContent and cleared in onDestroy.
 */
package com.jaltanor.android.controller.activity.transaction

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.example.library.ImagePicker
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.CustomerServiceUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.FileUtils
import com.jaltanor.android.utils.LoadingUtils

import java.io.File

import kotlinx.android.synthetic.main.activity_deposit_offline.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.shouheng.compress.Compress
import me.shouheng.compress.strategy.Strategies

class DepositOfflineActivity : BaseActivity(){

    companion object {
        /**
         * Holds the most recently initialised screen so other code can reach it. It is cleared
         * when that screen is destroyed.
         */
        var instance: DepositOfflineActivity? = null
    }

    /**
     * Set only after a picked image has been compressed; a repick replaces it, and commit stops
     * with an error dialog while it is null.
     */
    var imageFile: File? = null

    override fun getLayoutResId() = R.layout.activity_deposit_offline

    override fun initContent(savedInstanceState: Bundle?) {
        instance = this
        val title = getString(R.string.bottommenu_text_ck)
        setAppTitle(title)
        initNavBarStatus(true,true,true)
        AnalyticsUtils.onEvent("deposit_s3_offln_img_member")

        Glide.with(this as Activity).load(App.Deposit.depositGatewayIcon).into(iv_icon)
        tv_gateway_name.text = App.Deposit.depositGatewayLabel

        view_pick.visibility = View.VISIBLE
        view_picked.visibility = View.GONE
        // The gateway label fills the placeholder in the hint string before setHtml renders the
        // markup.
        tv_hint.text = String.format(getString(R.string.txt_deposit_offline_hint), App.Deposit.depositGatewayLabel)
        tv_hint.setHtml()
        tv_hint.clickWithTrigger { CustomerServiceUtils.show(this) }
        view_pick.clickWithTrigger {
            pickImage()
        }
        btn_repick.clickWithTrigger {
            pickImage()
        }
        btn_commit.clickWithTrigger {
            commit()
        }

    }

    private fun pickImage() {
        ImagePicker.with(this, getString(R.string.upload_bank)).start { resultCode, data ->
            if(resultCode == Activity.RESULT_OK){
                LoadingUtils.show(this)
                // The image is compressed to JPEG at quality 75 on the IO dispatcher; if the
                // picker returned no Uri, the loading view is hidden and the coroutine returns,
                // leaving imageFile and the panels unchanged.
                lifecycleScope.launch {
                    // 路径压缩成FILE
                    val file = Compress.with(this@DepositOfflineActivity, FileUtils.from(this@DepositOfflineActivity, data?.data ?: run { LoadingUtils.hide(); return@launch }))
                        .setFormat(Bitmap.CompressFormat.JPEG)
                        .setQuality(75)
                        .strategy(Strategies.luban())
                        .get(Dispatchers.IO)
                    imageFile = file
                    // The loading view, the panel swap and the preview are updated on the main
                    // thread, using the file just stored.
                    withContext(Dispatchers.Main) {
                        LoadingUtils.hide()

                        view_pick.visibility = View.GONE
                        view_picked.visibility = View.VISIBLE
                        iv_receipt.setImageURI(imageFile?.let { Uri.fromFile(it) })
                    }
                }
            } else if(resultCode == Activity.RESULT_CANCELED){
                // A cancelled pick shows a dialog only when the picker's error extra mentions a
                // format error; a plain cancel does nothing.
                val errorMsg = data?.getStringExtra("extra.error")
                if (errorMsg?.contains("format_error") == true) {
                    DialogUtils.errorDialog(this, resources.getString(R.string.txt_select_image_format_error), false)
                }
            }
        }
    }
    private fun commit() {
        if (imageFile == null) {
            DialogUtils.errorDialog(this, getString(R.string.txt_please_upload_receipt), false)
            return
        }
        AnalyticsUtils.onEvent("deposit_s3_offln_next_member")
        startNewActivity(DepositOfflineConfirmActivity::class.java)
    }

    override fun onDestroy() {
        // The identity check keeps a newer screen's reference from being cleared when an older
        // screen is destroyed after it.
        if (instance === this) instance = null
        super.onDestroy()
    }
}
