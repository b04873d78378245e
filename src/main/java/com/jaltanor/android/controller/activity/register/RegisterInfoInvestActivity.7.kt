package com.jaltanor.android.controller.activity.register

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import kotlin.jvm.internal.Ref

class RegisterInfoInvestActivity : BaseActivity() {

    /**
     * Marks each field named in errorFiled with the error background and its message, then scrolls
     * the ScrollView to the topmost marked field. errorMsg is read by the same index as
     * errorFiled, so it needs at least as many entries, or get(index) throws. If errorMsg is null,
     * the error text is set to null.
     */
    private fun setFieldError(errorFiled: ArrayList<String>?,errorMsg: ArrayList<String>?){
        // Holds the smallest top offset among the fields with errors, used to scroll to it
        var firstViewTop:Ref.ObjectRef<Any?> = Ref.ObjectRef()
        // If errorFiled is null, nothing is marked, but the scroll is still posted; it does
        // nothing because firstViewTop stays null.
        errorFiled?.also{
            //************** Set fields error background and error mag **************
            for((index, item) in it.withIndex()){
                // Names not matched by any branch are skipped with no error shown, and they do not
                // affect the scroll target.
                when(item){
                    "client_employment_status" -> {
                            findViewById<EditText>(R.id.et_employment_status)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_employment_status).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_employment_status).text = errorMsg?.get(index)
                        // The first error always sets the offset; after that, only a smaller
                        // offset replaces it, so the field highest on screen wins. The "?: 0"
                        // fallback is never reached, because a null element is caught by the first
                        // check.
                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_employment_status).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status)?.top
                        }
                        }
                    "client_job_nature" -> {
                            findViewById<EditText>(R.id.et_job_nature)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_job_nature).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_job_nature).text = errorMsg?.get(index)

                        // This offset is employment status bottom plus the field's own top, not
                        // the field's top alone. With a bottom of 400 and a top of 20, it is 420,
                        // which is compared against plain tops from the other branches.
                        if((firstViewTop.element == null) || ((findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_job_nature).top) < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_job_nature).top
                        }
                    }
                    "client_employer_name" -> {
                            findViewById<EditText>(R.id.et_employer_name)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_employer_name).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_employer_name).text = errorMsg?.get(index)

                        // Uses the same sum as job nature: employment status bottom plus this
                        // field's top.
                        if((firstViewTop.element == null) || ((findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_name).top) < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_name).top
                        }
                    }
                    "client_employer_tel" -> {
                            findViewById<EditText>(R.id.et_employer_tel)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_employer_tel).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_employer_tel).text = errorMsg?.get(index)

                        // Uses the same sum as job nature: employment status bottom plus this
                        // field's top.
                        if((firstViewTop.element == null) || ((findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_tel).top) < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_tel).top
                        }
                    }
                    "client_employer_address" -> {
                            findViewById<EditText>(R.id.et_employer_address)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_employer_address).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_employer_address).text = errorMsg?.get(index)

                        // Uses the same sum as job nature: employment status bottom plus this
                        // field's top.
                        if((firstViewTop.element == null) || ((findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_address).top) < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_address).top
                        }
                    }
                    "client_career_experience" -> {
                            findViewById<EditText>(R.id.et_career_experience)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_career_experience).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_career_experience).text = errorMsg?.get(index)

                        // From here on, offsets are the field's own top with nothing added.
                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_career_experience).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_career_experience)?.top
                        }
                    }
                    "client_annual_income" -> {
                            findViewById<EditText>(R.id.et_annual_income)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_annual_income).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_annual_income).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_annual_income).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_annual_income)?.top
                        }
                    }
                    "client_net_current_assets" -> {
                            findViewById<EditText>(R.id.et_net_current_assets)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_net_current_assets).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_net_current_assets).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_net_current_assets).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_net_current_assets)?.top
                        }
                    }
                    "client_expected_inv_amount" -> {
                        findViewById<EditText>(R.id.et_expected_inv_amount)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_expected_inv_amount).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_expected_inv_amount).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_expected_inv_amount).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_expected_inv_amount)?.top
                        }
                    }
                    "client_inv_knowledge" -> {
                            findViewById<EditText>(R.id.et_inv_knowledge)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_knowledge).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_knowledge).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_knowledge).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_knowledge)?.top
                        }
                    }
                    "client_inv_exp_securities" -> {
                            findViewById<EditText>(R.id.et_inv_exp_securities)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_exp_securities).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_exp_securities).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_exp_securities).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_exp_securities)?.top
                        }
                    }
                    "client_inv_exp_bonds" -> {
                            findViewById<EditText>(R.id.et_inv_exp_bonds)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_exp_bonds).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_exp_bonds).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_exp_bonds).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_exp_bonds)?.top
                        }
                    }
                    "client_inv_exp_fund" -> {
                            findViewById<EditText>(R.id.et_inv_exp_fund)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_exp_fund).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_exp_fund).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_exp_fund).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_exp_fund)?.top
                        }
                    }
                    "client_inv_exp_exchange" -> {
                            findViewById<EditText>(R.id.et_inv_exp_exchange)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_exp_exchange).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_exp_exchange).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_exp_exchange).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_exp_exchange)?.top
                        }
                    }
                    "client_inv_exp_commodity" -> {
                            findViewById<EditText>(R.id.et_inv_exp_commodity)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_exp_commodity).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_exp_commodity).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_exp_commodity).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_exp_commodity)?.top
                        }
                    }
                    "client_inv_exp_futures" -> {
                            findViewById<EditText>(R.id.et_inv_exp_futures)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_exp_futures).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_exp_futures).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_exp_futures).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_exp_futures)?.top
                        }
                    }
                    "client_inv_exp_option" -> {
                            findViewById<EditText>(R.id.et_inv_exp_option)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_exp_option).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_exp_option).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_exp_option).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_exp_option)?.top
                        }
                    }
                    "client_inv_exp_other" -> {
                            findViewById<EditText>(R.id.et_inv_exp_other)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_inv_exp_other).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_inv_exp_other).text = errorMsg?.get(index)

                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_inv_exp_other).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_inv_exp_other)?.top
                        }
                    }
                }
            }
        }
        //************** auto focus to the first error ui must run on UI thread **************
        Handler(Looper.getMainLooper()).post {
            // The offsets were read inside the loop, when the method ran. Only the scroll waits:
            // first until the current main-thread message is done, then 300 ms more. Moving or
            // changing the views in that time does not change the target.
            Handler(Looper.getMainLooper()).postDelayed({
                    // If no field was matched, the element is still null and the scroll position
                    // is left as it is.
                    if(firstViewTop.element != null){
                        // Sets scrollY directly, so the view jumps with no animation.
                        findViewById<ScrollView>(R.id.scrollview).scrollY = firstViewTop.element as Int
                    }
            },300)
        }
    }
}
