/*
 * Collects a deposit currency and amount, then requests deposit gateways and opens the gateway
 * selection screen. Each onResume clears the amount and fetches the available currencies into two
 * parallel arrays: ccyList holds currency codes and ccyNameList holds display labels at the same
 * index. setCurrency keeps the ccy field and the read-only currency text in step with those
 * arrays, and the picker dialog, opened when the field gains focus, chooses from them. commit
 * sends ccy and the cleaned amount, stores the reply and the selection in App.Companion.Deposit,
 * then starts DepositSelectActivity.
 */
package com.jaltanor.android.controller.fragment

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.transaction.DepositSelectActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.CurrencyEditText
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DepositFragment : BaseFragment() {
    /**
     * Index i of ccyList and index i of ccyNameList describe the same currency; setCurrency and
     * commit rely on this pairing through indexOf.
     */
    private var ccyList = arrayOf<String?>()
    private var ccyNameList = arrayOf<String?>()
    /**
     * This is the chosen currency code, and empty means none. It survives onResume, so an earlier
     * choice is kept if the newly fetched list still contains it.
     */
    private var ccy = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_deposit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsUtils.onPageStart("DepositPage")
        // Because the amount is cleared here, every return to this screen starts with an empty
        // amount, including a return through the error dialog's confirm.
        requireView().findViewById<CurrencyEditText>(R.id.et_amount).text?.clear()

        getAvailableCurrency()
    }

    private fun getAvailableCurrency() {
        LoadingUtils.show(mContext)

        // Request available currency
        val r = JsonModel.Request()
        val data = APIUtils.postData(r)
        APIUtils.apiService.getAvailableCurrency(data).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                LoadingUtils.hide()

                if (response.body()?.status == 0) {
                    // Get available currency decrypted result
                    val res = EncryptUtil.responseDecrypt(
                        response,
                        JsonModel.AvailableCurrency::class.java
                    )
                    // Both arrays are resized to the returned count, or to zero when the decrypted
                    // result or its list is null, so entries from an earlier fetch are dropped.
                    ccyList = arrayOfNulls(res?.available_currency?.size ?: 0)
                    ccyNameList = arrayOfNulls(res?.available_currency?.size ?: 0)
                    if (res != null) {
                        res.available_currency?.let {
                            for (i in 0 until it.size) {
                                ccyList[i] = res.available_currency[i]?.currency
                                ccyNameList[i] =
                                    "${res.available_currency[i]?.lang} ${res.available_currency[i]?.symbol}"
                            }

                            // With no earlier choice, default_currency is used if it is listed;
                            // otherwise the earlier ccy is kept if it is still listed. For
                            // example, with list [A, B], an empty ccy and default B, the field
                            // shows B's label.
                            if (ccy.isEmpty() && ccyList.contains(res.default_currency)) {
                                setCurrency(res.default_currency)
                            } else if (ccy.isNotEmpty() && ccyList.contains(ccy)) {
                                setCurrency(ccy)
                            }
                            // Fall back to the first currency when the field shows none of the listed ones
                            if (!ccyNameList.contains(
                                    requireView().findViewById<EditText>(
                                        R.id.et_ccy
                                    ).text.toString()
                                ) && ccyList.isNotEmpty()
                            ) {
                                // If an earlier choice C is no longer returned, the field still
                                // shows C's label, which is absent from ccyNameList, so the first
                                // code in the list is chosen instead.
                                setCurrency(ccyList[0])
                            }
                        }
                    }
                } else {
                    // A non-zero status clears the choice and both arrays, so the picker has
                    // nothing to show.
                    setCurrency(null)
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                setCurrency(null)

                // Failures are broadcast as the plain string onApiFailure on the default EventBus,
                // and any handling is left to subscribers of that event.
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    /**
     * A null or empty value resets the code, both arrays and the text field together. Otherwise
     * the code is looked up in ccyList and the label at the same index in ccyNameList is shown, so
     * the code is expected to be in the current list.
     */
    fun setCurrency(ccy: String?) {
        if (ccy.isNullOrEmpty()) {
            this.ccy = ""
            ccyList = arrayOf()
            ccyNameList = arrayOf()
            requireView().findViewById<EditText>(R.id.et_ccy).setText("")
        } else {
            this.ccy = ccy
            requireView().findViewById<EditText>(R.id.et_ccy).setText(ccyNameList[ccyList.indexOf(ccy)])
        }
    }

    override fun initView() {
        // Removing the key listener and using TYPE_NULL stops typing. Focusable-in-touch-mode lets
        // a tap give the field focus, and gaining focus opens the picker instead of a keyboard.
        requireView().findViewById<EditText>(R.id.et_ccy).keyListener = null

        requireView().findViewById<EditText>(R.id.et_ccy).apply {
            setInputType(InputType.TYPE_NULL)
            isFocusableInTouchMode = true
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                hideKeyboard()
                if (hasFocus) selectDialog()
            }
        }
        requireView().findViewById<CurrencyEditText>(R.id.et_amount).hint =
            resources.getString(R.string.txt_enter_amt)
        requireView().findViewById<Button>(R.id.btn_commit).clickWithTrigger { commit() }
    }

    private fun selectDialog() {
        // With no currencies loaded, a tap does nothing, since the dialog builds its items
        // straight from these arrays.
        if (ccyList.isNotEmpty() && ccyNameList.isNotEmpty()) {
            val builder = AlertDialog.Builder(mContext)
            // Focus is cleared after a pick or a cancel because the picker opens only when focus
            // is gained; if the field kept focus, tapping it again would not reopen the dialog.
            builder.setItems(ccyNameList) { _, position ->
                (view as? ViewGroup)?.focusedChild?.clearFocus()
                setCurrency(ccyList[position])
            }
            val dialog = builder.create()
            dialog.setOnCancelListener {
                (view as? ViewGroup)?.focusedChild?.clearFocus()
            }
            dialog.show()
        }
    }

    private fun commit() {
        LoadingUtils.show(mContext)

        // The same cleaned value from CurrencyEditText is read separately for this event, the
        // request and the stored deposit amount.
        AnalyticsUtils.onEvent(
            "deposit_s1_next_member", bundleOf(
                "amount_type" to ccy,
                "amount" to requireView().findViewById<CurrencyEditText>(R.id.et_amount)
                    .cleanStringValue(),
            )
        )

        // Request
        val r = JsonModel.ReqDepositGateway(
            amount_type = ccy,
            amount = requireView().findViewById<CurrencyEditText>(R.id.et_amount)
                .cleanStringValue()
        )
        val data = APIUtils.postData(r)
        APIUtils.apiService.getDepositGateway(data)
            .enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {
                    LoadingUtils.hide()

                    if (response.body()?.status == 0) {
                        val res = EncryptUtil.responseDecrypt(
                            response,
                            JsonModel.ResDepositGateway::class.java
                        )

                        // The gateways, the currency code, its label and the amount are written to
                        // App.Companion.Deposit before DepositSelectActivity starts; the label
                        // comes from the same index pairing that setCurrency uses.
                        App.Companion.Deposit.depositGateway = res?.deposit_gateways
                        App.Companion.Deposit.depositCurrency = ccy
                        App.Companion.Deposit.depositCurrencyName = ccyNameList[ccyList.indexOf(ccy)]

                        App.Companion.Deposit.depositRequestAmount =
                            requireView().findViewById<CurrencyEditText>(R.id.et_amount)
                                .cleanStringValue()

                        startNewActivity(DepositSelectActivity::class.java)
                    } else {
                        // On an error status the dialog's confirm calls onResume directly, which
                        // clears the amount and reloads the currency list.
                        DialogUtils.errorDialog(
                            mContext,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message,
                            onConfirm = { onResume() }
                        )
                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    LoadingUtils.hide()

                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }
}
