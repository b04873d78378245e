/*
 * Shows the last review step of an offline deposit and submits it. The screen reads the amount,
 * currency and gateway from the shared App.Companion.Deposit state, and the receipt image from the
 * still-open DepositOfflineActivity instance, so that screen must stay alive until submit
 * finishes. On submit it sends a depositPay request with the receipt as base64. A status of 0
 * leads to DepositOfflineSuccessActivity with the decrypted result in a Bundle, and then the whole
 * deposit stack is finished.
 */
package com.jaltanor.android.controller.activity.transaction

import android.net.Uri
import android.os.Bundle
import android.view.View

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.PhotoUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_deposit_scotran_confirm.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DepositOfflineConfirmActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_deposit_scotran_confirm
    }

    override fun initContent(savedInstanceState: Bundle?) {

        AnalyticsUtils.onEvent("deposit_s3_offln_page_member")

        val title = getString(R.string.bottommenu_text_ck)
        setAppTitle(title)

        initNavBarStatus(true, true, true)

        btn_commit.clickWithTrigger {
            AnalyticsUtils.onEvent("deposit_s3_offln_submit_member")
            commit()
        }

        setField()
    }

    private fun setField() {
        tv_ccy.text = App.Companion.Deposit.depositCurrencyName

        // With comma grouping and a dot decimal, "1234.5" shows as "1,234.50"; a null or
        // non-numeric amount leaves the field empty.
        val df = DecimalFormat(",##0.00")
        tv_amt.text = App.Companion.Deposit.depositRequestAmount?.toDoubleOrNull()?.let { df.format(it) } ?: ""

        tv_type.text = App.Companion.Deposit.depositGatewayLabel
        tv_client.text = UserDataUtils.model().client_full_name
        tv_client_id.text = UserDataUtils.model().client_id

        // This is null when the upload screen is gone or holds no image, and then both the name
        // and the preview stay blank.
        val photo = DepositOfflineActivity.instance?.imageFile?.let { Uri.fromFile(it).path }
        // Show only the file name of the receipt
        tv_receipt.text = if (photo.isNullOrEmpty()) "" else photo.substring(photo.lastIndexOf("/") + 1)
        iv_receipt.setImageURI(DepositOfflineActivity.instance?.imageFile?.let { Uri.fromFile(it) })
    }

    private fun commit() {
        // The receipt is read from disk only now, on submit, and not when the screen opens.
        val image = PhotoUtils.fileToBase64(DepositOfflineActivity.instance?.imageFile)
        val imageType = PhotoUtils.getImageType(this, DepositOfflineActivity.instance?.imageFile?.let { Uri.fromFile(it) })
        // Missing shared values fall back to "" and gateway id 0 instead of stopping the request.
        val orderData = APIUtils.postData(JsonModel.ReqDepositPay(
                null, null, null, null, null, null,
                App.Companion.Deposit.depositType ?: "",
                App.Companion.Deposit.depositCurrency ?: "",
                App.Companion.Deposit.depositRequestAmount ?: "",
                App.Companion.Deposit.depositGatewayId ?: 0,
                image,
                imageType))
        // The loading overlay is hidden in both callbacks, so it closes on a response and on a
        // network failure alike.
        LoadingUtils.show(this)
        APIUtils.getApiService().depositPay(orderData).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                // Any status other than 0 counts as an error, and so does a missing body, because
                // null != 0.
                if (response.body()?.status != 0) {
                    DialogUtils.errorDialog(
                            this@DepositOfflineConfirmActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message,
                            null,
                            View.OnClickListener {
                                // Dismissing the error ends the whole deposit flow by closing the
                                // selection and upload screens before going back.
                                DepositSelectActivity.instance?.finish()
                                DepositOfflineActivity.instance?.finish()
                                onBackPressed()
                            })
                } else {
                    // If decryption yields null, every extra below is null, and the success screen
                    // shows blanks.
                    val model = EncryptUtil.responseDecrypt(response, JsonModel.ResDepositPay::class.java)

                    val b = Bundle()
                    b.putString("datetime", model?.deposit_create_datetime)
                    b.putString("transaction_id", model?.deposit_id)
                    b.putString("deposit_currency", model?.deposit_currency)
                    b.putString("deposit_currency_lang", model?.deposit_currency_lang)
                    b.putString("deposit_request_amount", model?.deposit_request_amount)
                    b.putString("deposit_method", model?.deposit_method)
                    b.putString("deposit_client_fullname", model?.deposit_client_fullname)
                    b.putString("deposit_status", model?.deposit_status)
                    // The success screen is started before the earlier screens are finished, so
                    // the user never lands on an empty back stack in between.
                    startNewActivity(DepositOfflineSuccessActivity::class.java, b)

                    DepositSelectActivity.instance?.finish()
                    DepositOfflineActivity.instance?.finish()
                    this@DepositOfflineConfirmActivity.finish()
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                // Network failures are not shown here; the string event is posted on the default
                // EventBus for whatever subscriber handles it.
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

}
