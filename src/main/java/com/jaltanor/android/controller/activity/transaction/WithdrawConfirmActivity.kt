/*
 * Shows the final confirmation step of a withdrawal and submits it. The request amount and method
 * come from the shared App.Withdrawal state, and client and bank details come from UserDataUtils
 * and App.Information. The labels are filled only when a "refresh" string arrives on the event
 * bus. initContent merely starts the UserDataUtils loading. commit posts the withdrawal and, on
 * success, passes the texts shown on screen to the success screen before closing both withdrawal
 * screens.
 */
package com.jaltanor.android.controller.activity.transaction

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import java.text.DecimalFormat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WithdrawConfirmActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_withdraw_confirm
    }

    /**
     * Sets up analytics, title, nav bar and the commit button, then starts the UserDataUtils
     * loading; setField is not called here, so the amount, client and bank rows stay unfilled
     * until onEvent runs.
     */
    override fun initContent(savedInstanceState: Bundle?){
        AnalyticsUtils.onEvent("withdraw_s3_page_member")
        val title = getString(R.string.txt_withdrawal)
        setAppTitle(title)
        initNavBarStatus(true, true, true)

        findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            AnalyticsUtils.onEvent("withdraw_s3_next_member")
            commit()
        }

        UserDataUtils.initStaticData()
        UserDataUtils.initInformationModel(this)
    }

    /**
     * Delivered on the main thread because setField writes views; any string other than "refresh"
     * is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        if (state == "refresh") {
            setField()
            LoadingUtils.hide()
        }
    }

    private fun setField() {
        // The pattern groups thousands and keeps two decimals using the default locale's symbols,
        // e.g. "1234.5" becomes "1,234.50" where the comma is the grouping sign; a null or
        // non-numeric amount shows as an empty string.
        val formatter = DecimalFormat(",##0.00")
        findViewById<TextView>(R.id.tv_amt).text = App.Withdrawal.withdrawalRequestAmount?.toDoubleOrNull()?.let { formatter.format(it) } ?: ""
        findViewById<TextView>(R.id.tv_client).text = UserDataUtils.model().client_full_name
        findViewById<TextView>(R.id.tv_client_id).text = UserDataUtils.model().client_id

        // When USDT is allowed, both bank rows are hidden whatever the withdrawal method is, and
        // tv_bank and tv_bank_id are not written, so commit forwards whatever text they already
        // hold.
        if (App.Information.informationModel?.bank?.client_allow_usdt == true) {
            findViewById<RelativeLayout>(R.id.cell_bank)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.cell_bank_id).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.cell_bank)?.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.cell_bank_id).visibility = View.VISIBLE

            // Each branch of the when assigns both values exactly once, which the compiler
            // requires for these vals.
            val bankText: String
            val bankIdText: String
            // A null or unrecognised method takes the else branch, which leaves both row titles
            // unchanged and blanks both values.
            when (App.Withdrawal.withdrawalMethod) {
                "bank" -> {
                    findViewById<TextView>(R.id.tv_bank_title).text = getString(R.string.txt_client_bank_name)
                    findViewById<TextView>(R.id.tv_bank_id_title).text = getString(R.string.txt_client_bank_account_number)
                    // Country "1" maps client_bank through bankList, and an unknown key gives "".
                    // Any other country, or the other bank "999", shows the free-text client_bank_name.
                    bankText = if (App.Information.informationModel?.bank?.client_bank_country == "1" && App.Information.informationModel?.bank?.client_bank != "999") {
                        if (App.Information.informationModel?.bank?.client_bank_country == "1") {
                            App.Information.bankList[App.Information.informationModel?.bank?.client_bank] ?: ""
                        } else {
                            ""
                        }
                    } else {
                        App.Information.informationModel?.bank?.client_bank_name ?: ""
                    }
                    bankIdText = App.Information.informationModel?.bank?.client_bank_account_number ?: ""
                }
                "usdt" -> {
                    // For USDT the two rows are relabelled to show the network type and the wallet
                    // address instead of the bank name and account number.
                    findViewById<TextView>(R.id.tv_bank_title).text = getString(R.string.txt_usdt_network)
                    findViewById<TextView>(R.id.tv_bank_id_title).text = getString(R.string.txt_usdt_wallet_address)
                    bankText = App.Information.informationModel?.bank?.client_usdt_type ?: ""
                    bankIdText = App.Information.informationModel?.bank?.client_usdt_address ?: ""
                }
                else -> {
                    bankText = ""
                    bankIdText = ""
                }
            }
            findViewById<TextView>(R.id.tv_bank).text = bankText
            findViewById<TextView>(R.id.tv_bank_id).text = bankIdText
        }
    }

    /**
     * Any missing method, amount or stored password is sent as an empty string rather than
     * stopping the request.
     */
    private fun commit() {
        val postData = JsonModel.WithdrawalOffline(
            withdrawal_method = App.Withdrawal.withdrawalMethod ?: "",
            withdrawal_cash = App.Withdrawal.withdrawalRequestAmount ?: "",
            client_password = UserDataUtils.model().password ?: ""
        )

        val data = APIUtils.postData(postData)
        // The loading indicator is shown before enqueueing, and each callback hides it first.
        LoadingUtils.show(this@WithdrawConfirmActivity)
        APIUtils.apiService.withdrawalOffline(data).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                // Network failures are not shown here; they are reported as the "onApiFailure"
                // string on the event bus.
                EventBus.getDefault().post("onApiFailure")
            }

            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                // A missing body also counts as an error: its status is null, null != 0 is true,
                // so the generic dialog opens with null status, icon and message.
                if (response.body()?.status != 0) {
                    // Error codes are matched by substring, so any error text containing the key
                    // selects this branch.
                    if (response.body()?.error?.contains("msg_withdrawal.bank_information_update_in_progress_withdrawal") == true ) {
                        DialogUtils.errorDialog(
                            this@WithdrawConfirmActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message,
                            cancelable = true
                        )
                    }else if(response.body()?.error?.contains("msg_withdrawal.time_out") == true){
                        // Only the timeout dialog has a click listener, which closes the earlier
                        // withdrawal screen if one is held and then goes back from this one.
                        DialogUtils.errorDialog(
                            this@WithdrawConfirmActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message,
                            listener = View.OnClickListener {
                                WithdrawActivity.instance?.finish()
                                onBackPressed()
                        }, cancelable = true)
                    }else{
                        DialogUtils.errorDialog(
                            this@WithdrawConfirmActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message
                        )
                    }
                } else {
                    // The decrypted data may be null, in which case transaction_id and datetime
                    // are put into the bundle as null.
                    val mData = EncryptUtil.responseDecrypt(response, JsonModel.TransactionData::class.java)
                    // The success screen gets the displayed texts, not the raw values, so
                    // client_amount is the formatted string such as "1,234.50".
                    startNewActivity(
                        WithdrawSuccessActivity::class.java, bundleOf(
                            "transaction_id" to mData?.transaction_id,
                            "datetime" to mData?.create_datetime,
                            "client_amount" to findViewById<TextView>(R.id.tv_amt).text.toString(),
                            "client_name" to findViewById<TextView>(R.id.tv_client).text.toString(),
                            "client_id" to findViewById<TextView>(R.id.tv_client_id).text.toString(),
                            "bank" to findViewById<TextView>(R.id.tv_bank).text.toString(),
                            "bank_id" to findViewById<TextView>(R.id.tv_bank_id).text.toString()
                        )
                    )
                    // Closes the earlier withdrawal screen if an instance is held, then this one,
                    // so only the success screen remains from this flow.
                    WithdrawActivity.instance?.finish()
                    finish()
                }
            }
        })
    }


}
