/*
 * Shows a summary of the pending online deposit held in App.Deposit, loads gateway-specific
 * confirmation text into the footer, and on commit asks the server for a payment URL that it opens
 * with an ACTION_VIEW intent. initContent wires the button and calls setField, which fills the
 * fields and starts the terms request. commit sends depositPay and hands the returned url to
 * popupWebView. popupWebView sets isGoTransactionRecord, and the next onStart, after the user
 * returns, uses that flag to swap this flow for the transaction records screen.
 */
package com.jaltanor.android.controller.activity.transaction

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import java.text.DecimalFormat
import kotlinx.android.synthetic.main.activity_deposit_online.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DepositOnlineActivity : BaseActivity() {

    /**
     * Decrypted terms response; it is set only when the terms request returns status 0.
     */
    private var tac : JsonModel.DepositTermsAndConditions? = null
    /**
     * Stays false until a payment page is launched, so onStart can tell a return from that page
     * apart from the first start.
     */
    private var isGoTransactionRecord = false

   override fun onStart() {
        super.onStart()

       // Once the external payment page has been opened, move on to the transaction records
       val handler = Handler(Looper.getMainLooper())
       // The check runs half a second after every start; on the first start the flag is still
       // false, so nothing happens.
       handler.postDelayed({
           if (isGoTransactionRecord) {
               startNewActivity(TransactionRecordActivity::class.java)
               // Also closes the earlier selection screen and this one, leaving the records screen
               // in place of the deposit flow.
               DepositSelectActivity.instance?.finish()
               this.finish()
           }
       }, 500)
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_deposit_online
    }

    override fun initContent(savedInstanceState: Bundle?) {
        AnalyticsUtils.onEvent("deposit_s3_page_member")

        setAppTitle(getString(R.string.bottommenu_text_ck))
        initNavBarStatus(true, true, true)
        btn_commit.clickWithTrigger {
            AnalyticsUtils.onEvent("deposit_s3_next_member")
            commit()
        }
        setField()
    }

    private fun setField() {
        tv_ccy.text = App.Deposit.depositCurrencyName

        val myFormatter = DecimalFormat(",##0.00")
        // Numeric amounts get grouping and two decimals, e.g. "1234.5" becomes "1,234.50"; a
        // non-numeric string is shown unchanged, and null shows empty text.
        tv_amt.text = App.Deposit.depositRequestAmount?.toDoubleOrNull()?.let { myFormatter.format(it) } ?: App.Deposit.depositRequestAmount ?: ""

        tv_type.text = App.Deposit.depositGatewayLabel
        tv_client.text = UserDataUtils.model().client_full_name
        tv_client_id.text = UserDataUtils.model().client_id

        // Each call starts from an empty footer, so cells from an earlier load do not stack.
        layout_footer.removeAllViews()
        LoadingUtils.show(this)
        APIUtils.apiService.getDepositTermsAndConditions(APIUtils.postData(JsonModel.Request(lang = UserDataUtils.model().lang ?: "sc"))).enqueue(object :
            Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                // A missing body or any non-zero status leaves the footer empty and shows no
                // error.
                if (response.body()?.status == 0) {
                    tac = EncryptUtil.responseDecrypt(response, JsonModel.DepositTermsAndConditions::class.java)

                    // The footer is built only when the chosen gateway has a confirm message with
                    // at least one content block; a null map, a missing key or an empty list all
                    // count as size 0.
                    if (tac?.data?.confirm_message?.get(App.Deposit.depositGatewayId)?.content?.size ?: 0 > 0) {
                        // The size check above ensures this entry exists, so the non-null
                        // assertion holds.
                        val header = tac?.data?.confirm_message?.get(App.Deposit.depositGatewayId)!!
                        // Only the first content block is used; each of its strings becomes one
                        // footer cell rendered as HTML.
                        for (item in header.content[0].content) {
                            val view = layoutInflater.inflate(R.layout.cell_deposit_footer_content,null)
                            val content = view.findViewById<TextView>(R.id.tv_content)
                            content.text = item
                            content.setHtml()
                            layout_footer.addView(view)
                        }
                    }

                }

            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    private fun commit() {
        val params = JsonModel.ReqDepositPay(
            depositType = App.Deposit.depositType ?: "",
            depositCurrency = App.Deposit.depositCurrency ?: "",
            depositRequestAmount = App.Deposit.depositRequestAmount ?: "",
            depositGatewayId = App.Deposit.depositGatewayId ?: 0
        )
        val request = APIUtils.postData(params)
        LoadingUtils.show(this@DepositOnlineActivity)
        APIUtils.apiService.depositPay(request).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                // Status 0 means a payment url can be read from the decrypted body; any other
                // status shows the server's error dialog.
                if (response.body()?.status == 0) {
                    val dataResponse = EncryptUtil.responseDecrypt(response, JsonModel.ResDepositPay::class.java)

                    popupWebView(dataResponse?.url)

                } else {
                    // Dismissing the error closes the selection screen and then leaves this one.
                    DialogUtils.errorDialog(this@DepositOnlineActivity,response.body()?.status, response.body()?.icon, response.body()?.message, listener = {
                        DepositSelectActivity.instance?.finish()
                        onBackPressed()
                    })
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    private fun popupWebView(url: String?) {
        // Set before launching, so the onStart that runs when the user comes back moves on to the
        // transaction records.
        isGoTransactionRecord = true
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
        TransitionUtils.animateSlideUp(this)
    }
}
