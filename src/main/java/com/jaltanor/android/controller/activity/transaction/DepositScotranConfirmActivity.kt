/*
 * Shows the offline deposit summary from App.Deposit together with the receipt image chosen in
 * DepositScotranActivity, and submits both through depositPay. The image is read through
 * DepositScotranActivity.instance, so that screen must still be alive when setField and commit
 * run; a null instance leaves the receipt text empty. On status 0 the decrypted reply is packed
 * into a Bundle for DepositOfflineSuccessActivity and every earlier screen of the flow is
 * finished. Any other status shows an error dialog that closes them instead.
 */
package com.jaltanor.android.controller.activity.transaction

import android.net.Uri
import android.os.Bundle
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

class DepositScotranConfirmActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_deposit_scotran_confirm
    }

    override fun initContent(savedInstanceState: Bundle?) {
        AnalyticsUtils.onEvent("deposit_s3_offln_page_member")

        setAppTitle(getString(R.string.bottommenu_text_ck))
        initNavBarStatus(true, true, true)
        btn_commit.clickWithTrigger {
            AnalyticsUtils.onEvent("deposit_s3_offln_submit_member")
            commit()
        }
        setField()
    }

    private fun setField() {
        tv_ccy.text = App.Deposit.depositCurrencyName

        val myFormatter = DecimalFormat(",##0.00")
        // Unlike the online screen, a non-numeric amount shows empty text here; "500" shows
        // "500.00".
        tv_amt.text = App.Deposit.depositRequestAmount?.toDoubleOrNull()?.let { myFormatter.format(it) } ?: ""

        tv_type.text = App.Deposit.depositGatewayLabel
        tv_client.text = UserDataUtils.model().client_full_name
        tv_client_id.text = UserDataUtils.model().client_id

        // Show only the file name of the selected receipt image
        val imageUrl = DepositScotranActivity.instance?.imageFile?.let { Uri.fromFile(it).path }
        // Keeps the part after the last slash, e.g. "/data/cache/receipt.jpg" gives "receipt.jpg";
        // a path without a slash is kept whole, because lastIndexOf returns -1 and the substring
        // starts at 0.
        tv_receipt.text = if (imageUrl.isNullOrEmpty()) "" else imageUrl.substring(imageUrl.lastIndexOf("/") + 1)
        iv_receipt.setImageURI(DepositScotranActivity.instance?.imageFile?.let { Uri.fromFile(it) })
    }

    private fun commit() {

        // The receipt goes in the same request as the deposit fields, as base64 text plus the type
        // detected from its Uri.
        val imageStr = PhotoUtils.fileToBase64(DepositScotranActivity.instance?.imageFile)
        val imageType = PhotoUtils.getImageType(this, DepositScotranActivity.instance?.imageFile?.let { Uri.fromFile(it) })
        val params = JsonModel.ReqDepositPay(
            depositType = App.Deposit.depositType ?: "",
            depositCurrency = App.Deposit.depositCurrency ?: "",
            depositRequestAmount = App.Deposit.depositRequestAmount ?: "",
            depositGatewayId = App.Deposit.depositGatewayId ?: 0,
            base64 = imageStr,
            imageType = imageType
        )
        val request = APIUtils.postData(params)
        LoadingUtils.show(this@DepositScotranConfirmActivity)
        APIUtils.apiService.depositPay(request).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                if (response.body()?.status == 0) {
                    val dataResponse = EncryptUtil.responseDecrypt(response, JsonModel.ResDepositPay::class.java)

                    // These keys are what the success screen is started with; each value is null
                    // when decryption returns nothing.
                    val data = Bundle()
                    data.putString("datetime", dataResponse?.deposit_create_datetime)
                    data.putString("transaction_id", dataResponse?.deposit_id)
                    data.putString("deposit_currency", dataResponse?.deposit_currency)
                    data.putString("deposit_currency_lang", dataResponse?.deposit_currency_lang)
                    data.putString("deposit_request_amount", dataResponse?.deposit_request_amount)
                    data.putString("deposit_method", dataResponse?.deposit_method)
                    data.putString("deposit_client_fullname", dataResponse?.deposit_client_fullname)
                    data.putString("deposit_status", dataResponse?.deposit_status)
                    startNewActivity(DepositOfflineSuccessActivity::class.java,data)
                    // Finishes the selection screen, the upload screen and this one, so the
                    // success screen replaces the whole deposit flow.
                    DepositSelectActivity.instance?.finish()
                    DepositScotranActivity.instance?.finish()
                    this@DepositScotranConfirmActivity.finish()

                } else {
                    // Dismissing the error also closes both earlier screens before leaving this
                    // one.
                    DialogUtils.errorDialog(this@DepositScotranConfirmActivity,response.body()?.status, response.body()?.icon, response.body()?.message, listener = {
                        DepositSelectActivity.instance?.finish()
                        DepositScotranActivity.instance?.finish()
                        onBackPressed()
                    })
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                // A network failure only hides the loader and posts the "onApiFailure" event;
                // every screen stays open.
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

}
