/*
 * Shows the result of a submitted offline deposit from the Bundle that
 * DepositOfflineConfirmActivity builds. Each field reads one string extra and falls back to an
 * empty string when it is absent. The user can take a screenshot as a record or go on to the
 * transaction list, which closes this screen.
 */
package com.jaltanor.android.controller.activity.transaction

import android.os.Bundle

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.PhotoUtils

import kotlinx.android.synthetic.main.activity_deposit_offline_success.*

class DepositOfflineSuccessActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_deposit_offline_success
    }

    override fun initContent(savedInstanceState: Bundle?) {

        AnalyticsUtils.onEvent("deposit_s4_offln_page_member")

        val title = getString(R.string.bottommenu_text_ck)
        setAppTitle(title)

        btn_capture.clickWithTrigger {
            AnalyticsUtils.onEvent("deposit_s4_offln_capt_member")
            // The capture button saves the current screen through PhotoUtils, so the user can keep
            // the receipt details.
            PhotoUtils.takeScreenshot(this)
        }

        btn_commit.clickWithTrigger {
            AnalyticsUtils.onEvent("deposit_s4_offln_conf_member")
            // This screen finishes after opening the records list, so back does not return to a
            // deposit that is already done.
            startNewActivity(TransactionRecordActivity::class.java)
            finish()
        }

        setField()
    }

    private fun setField() {
        // These keys must match the ones put by the confirm screen, or the field shows empty.
        val b = intentBundle
        tv_apply_date.text = b.getString("datetime") ?: ""
        tv_transaction_id.text = b.getString("transaction_id") ?: ""
        // The localized currency label is shown, not the currency code.
        tv_ccy.text = b.getString("deposit_currency_lang") ?: ""
        // The amount is shown exactly as the server returned it, without the grouping that the
        // confirm screen applies.
        tv_amt.text = b.getString("deposit_request_amount") ?: ""
        tv_method.text = b.getString("deposit_method") ?: ""
        tv_client.text = b.getString("deposit_client_fullname") ?: ""
        tv_transaction_status.text = b.getString("deposit_status") ?: ""
    }

}
