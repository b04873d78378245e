package com.jaltanor.android.controller.activity.register

import android.view.View
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.TOTPGenerator
import kotlinx.android.synthetic.main.activity_register_info_invest.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registration page that collects employment and investment-experience answers, then submits them
 * as step 4 of the shared registration model.
 */
class RegisterInfoInvestActivity : BaseActivity() {
    private var questionnaireList: JsonModel.QuestionnaireList? = null

    /**
     * Restores this page from App.Information.registrationModel and the loaded questionnaire.
     * Fields with a saved answer get the filled background and a check icon.
     */
    private fun initModel() {
        // Every error label is hidden first, so errors from an earlier submit do not stay visible
        // when the page is rebuilt.
        tv_error_employment_status.visibility = View.GONE
        tv_error_job_nature.visibility = View.GONE
        tv_error_employer_name.visibility = View.GONE
        tv_error_employer_address.visibility = View.GONE
        tv_error_employer_tel.visibility = View.GONE
        tv_error_career_experience.visibility = View.GONE
        tv_error_annual_income.visibility = View.GONE
        tv_error_net_current_assets.visibility = View.GONE
        tv_error_expected_inv_amount.visibility = View.GONE
        tv_error_inv_knowledge.visibility = View.GONE
        tv_error_inv_exp_exchange.visibility = View.GONE
        tv_error_inv_exp_option.visibility = View.GONE
        tv_error_inv_exp_securities.visibility = View.GONE
        tv_error_inv_exp_futures.visibility = View.GONE
        tv_error_inv_exp_fund.visibility = View.GONE
        tv_error_inv_exp_bonds.visibility = View.GONE
        tv_error_inv_exp_commodity.visibility = View.GONE
        tv_error_inv_exp_other.visibility = View.GONE
        // Employer details start hidden. They are shown below only when a saved status matches
        // employed or self-employed.
        view_employment_status.visibility = View.GONE

        questionnaireList?.let {
             it.client_employment_status?.options?.forEach {
                 // Each option is a single-entry map from the stored code to its display label.
                 // The code is matched against the saved answer and the label is shown. An empty
                 // map would make keys.first() throw NoSuchElementException.
                 if (it.keys.first() == App.Information.registrationModel?.client_employment_status){
                     et_employment_status.setText(it.values.first())
                     et_employment_status.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_employment_status.setImageResource(R.drawable.ic_arrow_check)

                     // Employer details are only shown for employed and self-employed clients
                     view_employment_status.visibility = if (it.keys.first() == "employed" || it.keys.first() == "self-employed"){
                         View.VISIBLE
                     }else{
                         View.GONE
                     }
                 }
             }
         }

         et_job_nature.setText(App.Information.registrationModel?.client_job_nature)
         // The background is picked after setText, so it reflects whether a saved value actually
         // arrived. A null model leaves the field empty with the unfilled background.
         et_job_nature.setBackgroundResourceWithTag(if (et_job_nature.text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
        et_employer_name.setText(App.Information.registrationModel?.client_employer_name)
         et_employer_name.setBackgroundResourceWithTag(if (et_employer_name.text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
         et_employer_address.setText(App.Information.registrationModel?.client_employer_address)
         et_employer_address.setBackgroundResourceWithTag(if (et_employer_address.text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
         et_employer_tel.setText(App.Information.registrationModel?.client_employer_tel)
         et_employer_tel.setBackgroundResourceWithTag(if (et_employer_tel.text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)

         App.Information.registrationModel?.client_career_experience?.let {
             // Here the options are looked up directly by the saved key, unlike the list-of-maps
             // fields above. If the questionnaire is not loaded yet, the text is set to null.
             et_career_experience.setText(questionnaireList?.client_career_experience?.options?.get(it))
             et_career_experience.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_career_experience.setImageResource(R.drawable.ic_arrow_check)
         }

         questionnaireList?.let {
             it.client_annual_income?.options?.forEach {
                 if (it.keys.first() == App.Information.registrationModel?.client_annual_income){
                     et_annual_income.setText(it.values.first())
                     et_annual_income.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_annual_income.setImageResource(R.drawable.ic_arrow_check)
                 }
             }
         }
         questionnaireList?.let {
             it.client_net_current_assets?.options?.forEach {
                 if (it.keys.first() == App.Information.registrationModel?.client_net_current_assets){
                     et_net_current_assets.setText(it.values.first())
                     et_net_current_assets.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_net_current_assets.setImageResource(R.drawable.ic_arrow_check)
                 }
             }
         }
         questionnaireList?.let {
             it.client_expected_inv_amount?.options?.forEach {
                 if (it.keys.first() == App.Information.registrationModel?.client_expected_inv_amount){
                     et_expected_inv_amount.setText(it.values.first())
                     et_expected_inv_amount.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_expected_inv_amount.setImageResource(R.drawable.ic_arrow_check)
                 }
             }
         }
         questionnaireList?.let {
             it.client_inv_knowledge?.options?.forEach {
                 if (it.keys.first() == App.Information.registrationModel?.client_inv_knowledge){
                     et_inv_knowledge.setText(it.values.first())
                     et_inv_knowledge.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_inv_knowledge.setImageResource(R.drawable.ic_arrow_check)
                 }
             }
         }
         App.Information.registrationModel?.client_inv_exp_exchange?.let {
             et_inv_exp_exchange.setText(questionnaireList?.client_inv_exp_exchange?.options?.get(it))
             et_inv_exp_exchange.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_exchange.setImageResource(R.drawable.ic_arrow_check)
         }
         App.Information.registrationModel?.client_inv_exp_option?.let {
             et_inv_exp_option?.setText(questionnaireList?.client_inv_exp_option?.options?.get(it))
             et_inv_exp_option.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_option.setImageResource(R.drawable.ic_arrow_check)
         }
         App.Information.registrationModel?.client_inv_exp_securities?.let {
             et_inv_exp_securities.setText(questionnaireList?.client_inv_exp_securities?.options?.get(it))
             et_inv_exp_securities.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_securities.setImageResource(R.drawable.ic_arrow_check)
         }
         App.Information.registrationModel?.client_inv_exp_futures?.let {
             et_inv_exp_futures.setText(questionnaireList?.client_inv_exp_futures?.options?.get(it))
             et_inv_exp_futures.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_futures.setImageResource(R.drawable.ic_arrow_check)
         }
         App.Information.registrationModel?.client_inv_exp_fund?.let {
             et_inv_exp_fund.setText(questionnaireList?.client_inv_exp_fund?.options?.get(it))
             et_inv_exp_fund.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_fund.setImageResource(R.drawable.ic_arrow_check)
         }
         App.Information.registrationModel?.client_inv_exp_bonds?.let {
             et_inv_exp_bonds.setText(questionnaireList?.client_inv_exp_bonds?.options?.get(it))
             et_inv_exp_bonds.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_bonds.setImageResource(R.drawable.ic_arrow_check)
         }
         App.Information.registrationModel?.client_inv_exp_commodity?.let {
             et_inv_exp_commodity.setText(questionnaireList?.client_inv_exp_commodity?.options?.get(it))
             et_inv_exp_commodity.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_commodity.setImageResource(R.drawable.ic_arrow_check)
         }
         App.Information.registrationModel?.client_inv_exp_other?.let {
             et_inv_exp_other.setText(questionnaireList?.client_inv_exp_other?.options?.get(it))
             et_inv_exp_other.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_other.setImageResource(R.drawable.ic_arrow_check)
         }
     }

    /**
     * Shows the loading overlay, stamps the passcode and step onto the shared model, then posts
     * it. On success the flow moves on to the signing page.
     */
    private fun commit() {
        LoadingUtils.show(this, true)
        // A fresh 8-digit one-time passcode is generated on every commit, so each retry sends a
        // new code rather than reusing an old one.
        App.Information.registrationModel?.request_passcode = TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)
        // The step number is written into the shared model before it is serialised, so the request
        // carries this page's stage of registration.
        App.Information.registrationModel?.step = "4"
        // If the model is null, nothing is posted and the method returns right here.
        val data: JsonModel.RequestData = APIUtils.postData(App.Information.registrationModel ?: return)
        APIUtils.getApiService().registerClient(data)
                .enqueue(object : Callback<JsonModel.ResponseData> {
                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        LoadingUtils.hide()
                        // Only a status of 0 counts as success. A missing body falls through to
                        // the error branch with a null field and message.
                        if (response.body()?.status == 0){
                            startNewActivity(RegisterInfoSignActivity::class.java)
                        }else{
                            // The server's field name and message are passed on so the matching
                            // error label can be shown next to its input.
                            setFieldError(response.body()?.field, response.body()?.message)
                        }
                    }

                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        // Network failures are reported as a plain string event. Subscribers must
                        // match "onApiFailure" exactly to react.
                        EventBus.getDefault().post("onApiFailure")
                    }
                })
    }
}
