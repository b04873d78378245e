/*
 * Runs the withdrawal-amount screen: on start it fetches the available withdrawal methods, then
 * the terms and conditions, and finally sends the entered amount for verification before opening
 * WithdrawConfirmActivity. The two server calls are chained, and one loading indicator stays up
 * across both of them. The state they share is the parallel key/name arrays, the chosen
 * arrivalMethod and the decrypted terms in tac. initTermsAndConditions re-renders the terms
 * section whenever tac arrives or the method changes. commit sends whatever amount, checkbox state
 * and method are current, and branches on the error keys in the response.
 */
package com.jaltanor.android.controller.activity.transaction

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.CompoundButtonCompat

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.CurrencyEditText

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WithdrawActivity : BaseActivity() {

    companion object{
        /**
         * Static handle to the live screen, set in initContent and cleared in onDestroy.
         */
        var instance : WithdrawActivity?= null
    }

    /**
     * Decrypted terms for every method; null until getTermsAndConditions succeeds, and while null
     * the terms section stays hidden.
     */
    private var tac : JsonModel.WithdrawalTermsAndConditions?= null
    /**
     * Method key sent in commit; an empty string means nothing has been picked yet.
     */
    private var arrivalMethod : String = ""
    /**
     * methodKeyList and methodNameList are parallel: the same index holds an option's key and its
     * display label.
     */
    private var methodKeyList = arrayOf<String>()
    private var methodNameList = arrayOf<String>()

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the confirm screen, so an earlier amount
        // never lingers in the field.
        findViewById<CurrencyEditText>(R.id.et_amount).text?.clear()
    }

    override fun onDestroy() {
        // The identity check stops an older instance being destroyed from clearing a reference
        // that a newer instance has already set.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun getLayoutResId(): Int?  = R.layout.activity_withdraw

    override fun initContent(savedInstanceState: Bundle?) {
        AnalyticsUtils.onEvent("withdraw_s2_page_member")

        instance = this
        setAppTitle(getString(R.string.txt_withdrawal))
        initNavBarStatus(true, true, true)

        initView()

        //withdrawal option
        LoadingUtils.show(this)
        val request = JsonModel.Request()
        val postData = APIUtils.postData(request)
        APIUtils.getApiService().getWithdrawalOption(postData).enqueue(object :
            Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                if (response.body()?.status == 0){
                    val model = EncryptUtil.responseDecrypt(response, JsonModel.GetWithdrawalOption::class.java)
                    // If the options are missing, the loading is hidden and onResponse returns;
                    // both arrays stay empty, so selectDialog does nothing.
                    val optionList = model?.options?: run { LoadingUtils.hide(); return }
                    // Both arrays are sized to the option count; for example, two options fill
                    // indices 0 and 1 in each.
                    methodKeyList = Array(optionList.size){""}
                    methodNameList = Array(optionList.size){""}
                    optionList.forEachIndexed { index, option ->
                        methodKeyList[index] = option.method
                        methodNameList[index] = option.lang
                    }

                    // Keys ["bank"] hide the picker and preselect bank. Keys ["bank","usdt"] or
                    // ["usdt"] show the picker and reset arrivalMethod to empty until the user
                    // chooses.
                    if (methodKeyList.contains("bank") && !methodKeyList.contains("usdt")){
                        findViewById<LinearLayout>(R.id.field_method).visibility = View.GONE
                        arrivalMethod = "bank"
                    }else{
                        findViewById<LinearLayout>(R.id.field_method).visibility = View.VISIBLE
                        arrivalMethod = ""
                        findViewById<EditText>(R.id.et_arrival_method).setText(getString(R.string.select))
                    }

                    // Chained so the terms can render for any preselected method; the loading
                    // stays visible until this second call answers.
                    getTermsAndConditions()
                }else{
                    LoadingUtils.hide()
                    findViewById<LinearLayout>(R.id.field_method).visibility = View.GONE
                    DialogUtils.errorDialog(this@WithdrawActivity, response.body()?.status, response.body()?.icon, response.body()?.message)
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                findViewById<LinearLayout>(R.id.field_method).visibility = View.GONE
                // Failures are broadcast as the string "onApiFailure" on the default EventBus
                // rather than handled here.
                EventBus.getDefault().post("onApiFailure")
            }
        })


    }

    private fun initView(){
        findViewById<CurrencyEditText>(R.id.et_amount).setHint(resources.getString(R.string.txt_enter_amt))

        findViewById<EditText>(R.id.et_arrival_method).apply {
            // TYPE_NULL keeps the soft keyboard from opening, so the field only works as a picker
            // that is triggered by focus.
            inputType = InputType.TYPE_NULL
            isFocusableInTouchMode = true
            // hideKeyboard runs on every focus change, but the picker opens only when the field
            // gains focus.
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                hideKeyboard()
                 if (hasFocus) {
                     selectDialog()
                 }
            }
        }

        // The terms section stays hidden until a method with non-empty terms content is known.
        findViewById<LinearLayout>(R.id.layout_tac).visibility = View.GONE

        CompoundButtonCompat.setButtonTintList(
            findViewById(R.id.cb_xy),
            ContextCompat.getColorStateList(this, R.color.checkbox_tint_theme)
        )
        findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            commit()
        }
    }

    private fun selectDialog(){
        // This guard covers the time before the options load and the case where the response had
        // no options.
        if (methodKeyList.isNotEmpty() && methodNameList.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setItems(methodNameList) { dialog, which ->
                currentFocus?.clearFocus()
                // which indexes both parallel arrays, so the stored key always matches the label
                // shown in the field.
                arrivalMethod = methodKeyList[which] ?: ""
                findViewById<EditText>(R.id.et_arrival_method).setText(methodNameList[which])
                // Re-renders the terms for the new method and unchecks the agreement box.
                initTermsAndConditions()
            }
            val dialog = builder.create()
            //clear focus when the dialog is cancelled
            dialog.setOnCancelListener(DialogInterface.OnCancelListener { currentFocus?.clearFocus() })
            dialog.show()
        }
    }

    private fun getTermsAndConditions(){
        // The language falls back to "sc" when the user model has none.
        val request = JsonModel.Request(lang = UserDataUtils.model().lang ?: "sc",)
        val postData = APIUtils.postData(request)

        APIUtils.getApiService().getWithdrawalTermsAndConditions(postData).enqueue(object :
            Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                // Hides the loading started in initContent, on both the success and the error
                // status.
                LoadingUtils.hide()
                if (response.body()?.status == 0){
                    tac = EncryptUtil.responseDecrypt(response, JsonModel.WithdrawalTermsAndConditions::class.java)

                    // If bank was preselected, its terms show at once; with an empty arrivalMethod
                    // the section stays hidden.
                    initTermsAndConditions()
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    private fun initTermsAndConditions(){
        // Every re-render unchecks the box, so the user has to accept again after switching
        // method.
        findViewById<AppCompatCheckBox>(R.id.cb_xy).isChecked = false

        var data : JsonModel.WithdrawalTermsAndConditionsHeader?= null
        // Only "bank" and "usdt" map to terms; any other key leaves data null and the section
        // hidden.
        when(arrivalMethod){
            "bank" -> data = tac?.data?.bank
            "usdt" -> data = tac?.data?.usdt
        }

        // A null data and empty content both hide the section and stop here.
        if (data?.content.isNullOrEmpty()){
            findViewById<LinearLayout>(R.id.layout_tac).visibility = View.GONE
            return
        }
        findViewById<LinearLayout>(R.id.layout_tac).visibility = View.VISIBLE
        // Emptying the container first stops a method switch from appending a second copy of the
        // rows.
        findViewById<LinearLayout>(R.id.layout_tac_content).removeAllViews()

        findViewById<TextView>(R.id.tv_tac_title).text = data?.title
        data?.content?.forEach {
            // A section with an empty title adds only its numbered items.
            if (it.title.isNotEmpty()){
                val view = layoutInflater.inflate(R.layout.cell_tac_title, null)
                view.findViewById<TextView>(R.id.tv_tac_title).text = it.title
                findViewById<LinearLayout>(R.id.layout_tac_content).addView(view)
            }

            it.content.forEachIndexed{index: Int, s: String ->
                val view = layoutInflater.inflate(R.layout.cell_tac_content, null)
                val tv_num = view.findViewById<TextView>(R.id.tv_num)
                val tv_content = view.findViewById<TextView>(R.id.tv_content)

                // Numbering restarts in each section, so two sections of two items each show 1.,
                // 2., 1., 2.
                tv_num.text = "${index+1}."
                tv_content.text = s
                findViewById<LinearLayout>(R.id.layout_tac_content).addView(view)
            }
        }
    }

    private fun commit(){
        val amt = findViewById<CurrencyEditText>(R.id.et_amount).cleanStringValue()
        val terms = findViewById<AppCompatCheckBox>(R.id.cb_xy).isChecked
        // Nothing is checked locally; the amount, the terms flag and the method are judged only by
        // the verify response.
        val request = JsonModel.VerifyWithdrawal( amount = amt, term = terms, method = arrivalMethod)
        val postData = APIUtils.postData(request)

        LoadingUtils.show(this)
        APIUtils.getApiService().verifyWithdrawal(postData).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                LoadingUtils.hide()
                if (response.body()?.status == 0){
                    AnalyticsUtils.onEvent("withdraw_s2_next_member",
                        bundleOf("amount_type" to "usd",
                                    "amount" to amt)
                        )

                    // The verified amount and method are stored in the shared
                    // App.Companion.Withdrawal fields before WithdrawConfirmActivity opens.
                    App.Companion.Withdrawal.withdrawalRequestAmount = amt
                    App.Companion.Withdrawal.withdrawalMethod = arrivalMethod
                    startNewActivity(WithdrawConfirmActivity::class.java)
                }
                else if(response.body()?.error?.contains("msg_withdrawal.usdt_info_is_not_complete") == true ||
                        response.body()?.error?.contains("msg_withdrawal.bank_info_is_not_complete") == true){
                    // Incomplete bank or usdt details: the primary button opens
                    // InformationActivity in "bank_edit" mode and closes this screen.
                    DialogUtils.errorDialog(this@WithdrawActivity, response.body()?.status, response.body()?.icon, response.body()?.message,
                        getString(R.string.txt_live_stream_msg_2),primaryOnClick =  View.OnClickListener {
                            val bundle = Bundle()
                            bundle.putString("editMode","bank_edit")
                            startNewActivity(InformationActivity::class.java, bundle)
                            finish()
                        },primaryEnabled = true,
                        secondEnabled = true)
                }
                else if( response.body()?.error?.contains("msg_withdrawal.bank_info_edit_is_pending") == true ||
                         response.body()?.error?.contains("msg_withdrawal.bank_information_update_in_progress_withdrawal") == true
                    ){
                    // A pending bank edit shows a dialog with only the second button enabled and
                    // no action attached.
                    DialogUtils.errorDialog( this@WithdrawActivity,
                                            response.body()?.status,
                                            response.body()?.icon,
                                            response.body()?.message,
                                            primaryEnabled = false,
                                            secondEnabled = true, )
                }else if (response.body()?.error?.contains("msg_withdrawal.time_out") == true){
                    // On a time-out, the second button leaves the screen through onBackPressed.
                    DialogUtils.errorDialog( this@WithdrawActivity, response.body()?.status,
                                            response.body()?.icon,
                                            response.body()?.message,
                                            primaryEnabled = false,
                                            secondEnabled = true,
                                            secondOnClick = View.OnClickListener { onBackPressed() })
                }
                else{
                    // Any other error key or status gets the plain error dialog.
                    DialogUtils.errorDialog(this@WithdrawActivity, response.body()?.status, response.body()?.icon, response.body()?.message)
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                // As in the other calls, the loading is hidden before the failure is broadcast.
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

}
