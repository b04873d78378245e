/*
 * Runs the offline deposit screen: it shows the chosen gateway's icon and label from App.Deposit,
 * lists the offline account details as copyable rows, takes a receipt image, and then moves on to
 * DepositScotranConfirmActivity. initContent wires the views and calls initScotranInfo, which sets
 * the hint texts and tabs and then calls clickTab to build the detail rows. pickImage compresses
 * the chosen image into imageFile, and commit only moves on once that field is set. The companion
 * instance points at the most recently initialized screen and is cleared when that same screen is
 * destroyed.
 */
package com.jaltanor.android.controller.activity.transaction

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.example.library.ImagePicker
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.copyToClipboard
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.FileUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.widget.PopupDialog

import java.io.File

import kotlinx.android.synthetic.main.activity_deposit_scotran.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.shouheng.compress.Compress
import me.shouheng.compress.strategy.Strategies

class DepositScotranActivity : BaseActivity() {
    private var model: JsonModel.UserDefaults? = null
    /**
     * Null until a picked image has been compressed; commit checks it before leaving the screen,
     * and a later pick replaces it.
     */
    var imageFile: File? = null
    /**
     * Index of the account whose rows are shown; starting at 0 means the first render shows the
     * first account.
     */
    private var tabSelectedIndex = 0

    companion object {
        var instance: DepositScotranActivity? = null
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_deposit_scotran
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check keeps an older screen being destroyed after a newer one started from
        // clearing the newer reference.
        if (instance === this) instance = null
    }

    override fun initContent(savedInstanceState: Bundle?) {
        instance = this
        setAppTitle(getString(R.string.bottommenu_text_ck))
        initNavBarStatus(true, true, true)
        AnalyticsUtils.onEvent("deposit_s3_offln_img_member")

        model = UserDataUtils.model()

        Glide.with(this).load(App.Deposit.depositGatewayIcon).into(iv_icon)

        tv_gateway_name.text = App.Deposit.depositGatewayLabel

        // Starts in the pick state; the picked view is only shown after a compressed image exists.
        view_pick.visibility = View.VISIBLE
        view_picked.visibility = View.GONE
        view_pick.clickWithTrigger { pickImage() }
        btn_repick.clickWithTrigger { pickImage() }
        btn_commit.clickWithTrigger { commit() }

        initScotranInfo()
    }

    private fun initScotranInfo() {
        // With no offline accounts the method returns and the layout keeps its default hints and
        // tabs; sizes other than 1 or 2 match no branch, so nothing is set and no rows are built.
        val offline_account = App.Deposit.depositGatewayOfflineAccount ?: return
        val accountSize = offline_account.size

        when(accountSize) {
            // With one account, both hints are formatted with the gateway label and rendered as
            // HTML; tapping them opens the login or tutorial URL, and the tab bar is hidden.
            1 -> {
                val tabTitle = App.Deposit.depositGatewayLabel
                tv_hint_1.text = String.format(getString(R.string.txt_deposit_scotran_hint_1), tabTitle)
                tv_hint_2.text = String.format(getString(R.string.txt_deposit_scotran_hint_2), tabTitle)

                tv_hint_1.setHtml()
                tv_hint_2.setHtml()

                tv_hint_1.clickWithTrigger {
                    popupWebView(App.Deposit.depositGatewayOfflineUrl?.login_url)
                }

                tv_hint_2.clickWithTrigger {
                    popupWebView(App.Deposit.depositGatewayOfflineUrl?.tutorial_url)
                }

                tabLayout.visibility = View.GONE

                clickTab(tabSelectedIndex)
            }
            2 -> {
                val tabTitle = App.Deposit.depositGatewayLabel

                tv_hint_2.visibility = View.GONE
                // The second account's content decides the layout: a list of size 0 selects hint 3
                // and hides the tabs, while a null content or list gives null == 0, which is
                // false, so hint 4 and both tabs are shown.
                val emptyHint = App.Deposit.depositGatewayOfflineAccount?.get(1)?.content?.size == 0
                if (emptyHint) {
                    tv_hint_1.text = String.format(getString(R.string.txt_deposit_scotran_hint_3), tabTitle)
                    tabLayout.visibility = View.GONE
                } else {
                    tv_hint_1.text = String.format(getString(R.string.txt_deposit_scotran_hint_4), tabTitle)
                }
                tab1.text = offline_account?.get(0)?.title
                tab2.text = offline_account?.get(1)?.title

                // Renders the current tab, which is 0 on first entry, so the first account's rows
                // appear even when the tab bar is hidden.
                clickTab(tabSelectedIndex)

                tab1.setOnClickListener {
                    clickTab(0)
                }
                tab2.setOnClickListener {
                    clickTab(1)
                }
            }
        }
    }

    /**
     * Marks the selected tab with the primary text color on white, and the other with hint color,
     * unchecked background and a visible underline, then rebuilds the detail rows for that index.
     */
    private fun clickTab(index: Int) {
        tabSelectedIndex = index

        when (index) {
            0 -> {
                tab1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                tab1.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
                tab1_underline.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))

                tab2.setTextColor(ContextCompat.getColor(this, R.color.color_txt_hint))
                tab2.setBackgroundColor(ContextCompat.getColor(this, R.color.color_tab_uncheck))
                tab2_underline.setBackgroundColor(ContextCompat.getColor(this, R.color.color_underline))
            }
            1 -> {
                tab1.setTextColor(ContextCompat.getColor(this, R.color.color_txt_hint))
                tab1.setBackgroundColor(ContextCompat.getColor(this, R.color.color_tab_uncheck))
                tab1_underline.setBackgroundColor(ContextCompat.getColor(this, R.color.color_underline))

                tab2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                tab2.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
                tab2_underline.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
            }
        }

        // Clearing first means switching tabs replaces the rows instead of appending to them.
        layout_scotran_info.removeAllViews()

        // A null entry at this index leaves the container empty.
        App.Deposit.depositGatewayOfflineAccount?.get(index) ?: return

        val content = App.Deposit.depositGatewayOfflineAccount!![index]?.content!!
        // Each content entry becomes one inflated row holding its title, its value and a copy
        // button.
        for (contentValue in content) {
            val contentView = layoutInflater.inflate(R.layout.cell_scotran_info, null)
            val tv_title = contentView.findViewById<TextView>(R.id.tv_title)
            val tv_content = contentView.findViewById<TextView>(R.id.tv_content)
            val btn_copy = contentView.findViewById<Button>(R.id.btn_copy)

            tv_title.text = contentValue.title
            tv_content.text = contentValue.value

            btn_copy.clickWithTrigger {
                // Copies the raw value, then shows a confirmation popup that closes itself after
                // 2000 ms.
                copyToClipboard(contentValue.value)

                PopupDialog(this).apply {
                    setAutoCountDown(true)
                    setImageRes(R.drawable.ic_yes)
                    setContent(getString(R.string.txt_content_copy))
                    setAutoCountDown(true)
                    setCountDownTime(2000)
                    show()
                }
            }

            layout_scotran_info.addView(contentView)
        }
    }

    private fun pickImage() {
        ImagePicker
                .with(this, getString(R.string.upload_bank))
                .start { resultCode: Int, data: Intent? ->
                    if (resultCode == RESULT_OK) {
                        // Loading is shown before the coroutine starts and is hidden on both exit
                        // paths below.
                        LoadingUtils.show(this)
                        lifecycleScope.launch {
                            // A successful result without a URI stops here and leaves any earlier
                            // imageFile and preview unchanged.
                            val uri = data?.data ?: run {
                                LoadingUtils.hide()
                                return@launch
                            }
                            // Compresses the picked content into a JPEG at quality 75 using the
                            // Luban strategy, with the work done on the IO dispatcher.
                            imageFile = Compress
                                    .with(this@DepositScotranActivity, FileUtils.from(this@DepositScotranActivity, uri))
                                    .setFormat(Bitmap.CompressFormat.JPEG)
                                    .setQuality(75)
                                    .strategy(Strategies.luban())
                                    .get(Dispatchers.IO)
                            // View changes run on the main thread after compression finishes: the
                            // pick prompt is swapped for the preview.
                            withContext(Dispatchers.Main) {
                                LoadingUtils.hide()
                                view_pick.visibility = View.GONE
                                view_picked.visibility = View.VISIBLE
                                // A null imageFile passes a null URI, so the preview is set to
                                // null.
                                iv_receipt.setImageURI(imageFile?.let { Uri.fromFile(it) })
                            }
                        }
                    }
                    // the picker reports errors as RESULT_CANCELED
                    else if (resultCode == Activity.RESULT_CANCELED) {
                        // On a cancel result, the picker's "extra.error" string decides what
                        // happens; only a format error shows a dialog, and any other cancel is
                        // silent.
                        val error = data?.getStringExtra("extra.error")
                        if(error?.contains("format_error") == true) {
                            DialogUtils.errorDialog(this, resources.getString(R.string.txt_select_image_format_error), false)
                        }
                    }
                }
    }

    /**
     * Null or empty URLs are ignored; any other URL is opened with an ACTION_VIEW intent followed
     * by the slide-up transition.
     */
    private fun popupWebView(url: String?) {
        if (url.isNullOrEmpty()) return

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
        TransitionUtils.animateSlideUp(this)
    }

    /**
     * Without a receipt this shows an error and stays on the screen; otherwise it logs the
     * next-step event and starts the confirm screen, passing nothing in the Intent.
     */
    private fun commit() {
        if (imageFile == null) {
            DialogUtils.errorDialog(this, getString(R.string.txt_please_upload_receipt), false)
        }
        else {
            AnalyticsUtils.onEvent("deposit_s3_offln_next_member")
            startNewActivity(DepositScotranConfirmActivity::class.java)
        }
    }
}
