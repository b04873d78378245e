/*
 * Shows the receipt after a withdrawal request, filled from string extras in the launching intent.
 * The client_allow_usdt flag in App.Information decides whether the bank or wallet rows appear.
 * Their titles follow App.Withdrawal.withdrawalMethod, so both values must be set before this
 * screen opens. The screenshot button keeps the user here, while confirm moves on to the
 * transaction record and finishes this screen.
 */
package com.jaltanor.android.controller.activity.transaction

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.PhotoUtils

class WithdrawSuccessActivity : BaseActivity() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_withdraw_success
    }

    override fun initContent(savedInstanceState: Bundle?) {
        AnalyticsUtils.onEvent("withdraw_s4_page_member")
        setAppTitle(getString(R.string.txt_withdrawal))
        findViewById<Button>(R.id.btn_capture).clickWithTrigger {
            AnalyticsUtils.onEvent("withdraw_s4_capt_member")
            PhotoUtils.takeScreenshot(this)
        }
        findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            AnalyticsUtils.onEvent("withdraw_s4_conf_member")
            startNewActivity(TransactionRecordActivity::class.java)
            // Finishing here means going back from the record list skips this receipt.
            finish()
        }
        setField()
    }

    private fun setField() {
        val clientAllowUsdt = App.Information.informationModel?.bank?.client_allow_usdt
        // Only an explicit true hides the rows. A false flag, a missing bank section or a missing
        // information model all show them.
        if (clientAllowUsdt != true) {
            findViewById<LinearLayout>(R.id.cell_bank)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.cell_bank_id)?.visibility = View.VISIBLE
            // Any method other than "bank" or "usdt" leaves whatever titles the layout already
            // defines.
            when (App.Withdrawal.withdrawalMethod) {
                "bank" -> {
                    findViewById<TextView>(R.id.tv_bank_title).text = getString(R.string.txt_client_bank_name)
                    findViewById<TextView>(R.id.tv_bank_id_title).text =
                        getString(R.string.txt_client_bank_account_number)
                }
                "usdt" -> {
                    findViewById<TextView>(R.id.tv_bank_title).text = getString(R.string.txt_usdt_network)
                    findViewById<TextView>(R.id.tv_bank_id_title).text =
                        getString(R.string.txt_usdt_wallet_address)
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.cell_bank)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.cell_bank_id)?.visibility = View.GONE
        }

        // A key missing from the extras shows as empty text. The bank values are written even when
        // their rows were hidden above.
        intentBundle.apply {
            findViewById<TextView>(R.id.tv_apply_date).text = getString("datetime").orEmpty()
            findViewById<TextView>(R.id.tv_transaction_id).text = getString("transaction_id").orEmpty()
            findViewById<TextView>(R.id.tv_amt).text = getString("client_amount").orEmpty()
            findViewById<TextView>(R.id.tv_client).text = getString("client_name").orEmpty()
            findViewById<TextView>(R.id.tv_client_id).text = getString("client_id").orEmpty()
            findViewById<TextView>(R.id.tv_bank).text = getString("bank").orEmpty()
            findViewById<TextView>(R.id.tv_bank_id).text = getString("bank_id").orEmpty()
        }
    }
}
