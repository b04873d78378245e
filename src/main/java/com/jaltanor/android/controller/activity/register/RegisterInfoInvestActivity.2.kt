package com.jaltanor.android.controller.activity.register

import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils

/**
 * Survey screen of the registration flow. Every label and hint comes from questionnaireList, so
 * the screen's wording is driven by data rather than string resources.
 */
class RegisterInfoInvestActivity : BaseActivity() {

    /**
     * Stays null until questionnaire data is assigned. Every read below uses safe calls, so
     * initField can run before the data exists. In that case all labels and hints come out empty
     * instead of throwing.
     */
    private var questionnaireList: JsonModel.QuestionnaireList? = null

    /**
     * Binds labels and hints, sets up the picker fields and the typed fields, then wires the two
     * buttons. Running it again re-binds everything but adds a second TextWatcher to each typed
     * field, because addTextChangedListener adds rather than replaces. Focus and click listeners
     * are replaced.
     */
    private fun initField() {

        // A null anywhere in the chain sets the text to null, which a TextView shows as an empty
        // string.
        findViewById<TextView>(R.id.tv_employment_status).text = questionnaireList?.client_employment_status?.lang
        findViewById<TextView>(R.id.tv_job_nature).text = questionnaireList?.client_job_nature?.lang
        findViewById<TextView>(R.id.tv_employer_name).text = questionnaireList?.client_employer_name?.lang
        findViewById<TextView>(R.id.tv_employer_address).text = questionnaireList?.client_employer_address?.lang
        findViewById<TextView>(R.id.tv_employer_tel).text = questionnaireList?.client_employer_tel?.lang
        findViewById<TextView>(R.id.tv_career_experience).text = questionnaireList?.client_career_experience?.lang
        findViewById<TextView>(R.id.tv_annual_income).text = questionnaireList?.client_annual_income?.lang
        findViewById<TextView>(R.id.tv_net_current_assets).text = questionnaireList?.client_net_current_assets?.lang
        findViewById<TextView>(R.id.tv_expected_inv_amount).text = questionnaireList?.client_expected_inv_amount?.lang

        findViewById<TextView>(R.id.tv_inv_knowledge).text = questionnaireList?.client_inv_knowledge?.lang
        findViewById<TextView>(R.id.tv_inv_exp_exchange).text = questionnaireList?.client_inv_exp_exchange?.lang
        findViewById<TextView>(R.id.tv_inv_exp_option).text = questionnaireList?.client_inv_exp_option?.lang
        findViewById<TextView>(R.id.tv_inv_exp_securities).text = questionnaireList?.client_inv_exp_securities?.lang
        findViewById<TextView>(R.id.tv_inv_exp_futures).text = questionnaireList?.client_inv_exp_futures?.lang
        findViewById<TextView>(R.id.tv_inv_exp_fund).text = questionnaireList?.client_inv_exp_fund?.lang
        findViewById<TextView>(R.id.tv_inv_exp_bonds).text = questionnaireList?.client_inv_exp_bonds?.lang
        findViewById<TextView>(R.id.tv_inv_exp_commodity).text = questionnaireList?.client_inv_exp_commodity?.lang
        findViewById<TextView>(R.id.tv_inv_exp_other).text = questionnaireList?.client_inv_exp_other?.lang

        // Selection fields: typing is disabled, a picker opens when the field gains focus
        findViewById<EditText>(R.id.et_employment_status).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            // TYPE_NULL keeps the soft keyboard from opening. Clearing keyListener also blocks
            // hardware keys, so the value can only change through the picker.
            inputType = InputType.TYPE_NULL
            keyListener = null
            // Long option labels are cut with a trailing ellipsis instead of wrapping and changing
            // the row height.
            ellipsize = TextUtils.TruncateAt.END
            // Focus is what opens the picker. Without focus in touch mode, a tap would never give
            // the field focus, and the picker could not be reached by touch.
            isFocusableInTouchMode = true
            // Fires only when focus changes. A second tap on a field that is already focused opens
            // nothing until focus has moved away and come back.
            setOnFocusChangeListener { _, hasFocus ->

                employmentStatus.setBackgroundResource(
                    if (hasFocus) {

                        // The picker is opened as a side effect inside the if branch, and the
                        // branch's last expression, lightGray, is what the background receives.
                        // Reordering these two lines would hand a different value to
                        // setBackgroundResource. Here id is the EditText's own id, because apply
                        // makes the field the receiver.
                        ShowPicker(id, employmentStatusArray, employmentStatusCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_career_experience).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                careerExperience.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, careerExperienceArray, careerExperienceCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_annual_income).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                annualIncome.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, AnnualIncomeArray, StatusCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_net_current_assets).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                annualIncome.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, AnnualIncomeArray, StatusCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_expected_inv_amount).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                expectedInvAmount.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, AnnualIncomeArray, StatusCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_knowledge).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invKnowledge.setBackgroundResource(
                    if (hasFocus) {

                        // Knowledge level has its own option array and code list, separate from
                        // the investment-experience fields below.
                        ShowPicker(id, InvKnowledgeArray, InvKnowledgeCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_exp_exchange).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invExpExchange.setBackgroundResource(
                    if (hasFocus) {

                        // This field and the other investment-experience fields all open the same
                        // invExpCostArray and invExpCostCode lists.
                        ShowPicker(id, invExpCostArray, invExpCostCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_exp_option).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invExpOption.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, invExpCostArray, invExpCostCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_exp_securities).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invExpSecurities.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, invExpCostArray, invExpCostCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_exp_futures).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invExpFutures.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, invExpCostArray, invExpCostCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_exp_fund).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invExpFund.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, invExpCostArray, invExpCostCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_exp_bonds).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invExpBonds.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, invExpCostArray, invExpCostCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_exp_commodity).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invExpCommodity.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, invExpCostArray, invExpCostCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        findViewById<EditText>(R.id.et_inv_exp_other).apply {

            hint = questionnaireList?.client_employment_status?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->

                invExpOther.setBackgroundResource(
                    if (hasFocus) {

                        ShowPicker(id, invExpCostArray, invExpCostCode)
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }


        // Typed fields: the keyboard stays enabled, and focus only toggles the row highlight. No
        // picker is involved.
        findViewById<EditText>(R.id.et_job_nature).apply {

            hint = questionnaireList?.client_job_nature?.placeholder
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) =Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =Unit
                // enableCommit runs on every edit from beforeTextChanged, which is called before
                // the new text is in the field. The other two callbacks return Unit and do
                // nothing.
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = enableCommit()
            })
            // Gaining focus only highlights the row, and losing it makes the row transparent
            // again.
            setOnFocusChangeListener { _, hasFocus ->

                jobNature.setBackgroundResource(if (hasFocus) R.color.lightGray else R.color.transparency)
            }
        }

        findViewById<EditText>(R.id.et_employer_name).apply {

            hint = questionnaireList?.client_employer_name?.placeholder
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) =Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = enableCommit()
            })
            setOnFocusChangeListener { _, hasFocus ->

                employerName.setBackgroundResource(if (hasFocus) R.color.lightGray else R.color.transparency)
            }
        }

        findViewById<EditText>(R.id.et_employer_address).apply {

            hint = questionnaireList?.client_employer_address?.placeholder
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) =Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = enableCommit()
            })
            setOnFocusChangeListener { _, hasFocus ->

                employerAddress.setBackgroundResource(if (hasFocus) R.color.lightGray else R.color.transparency)
            }
        }

        findViewById<EditText>(R.id.et_employer_tel).apply {

            hint = questionnaireList?.client_employer_tel?.placeholder
            // Number class input gives a numeric keyboard and accepts digits only, so signs,
            // spaces and separators cannot be typed into the telephone field.
            inputType = InputType.TYPE_CLASS_NUMBER
            addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) =Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = enableCommit()
            })
            setOnFocusChangeListener { _, hasFocus ->

                employerTel.setBackgroundResource(if (hasFocus) R.color.lightGray else R.color.transparency)
            }
        }

        // Calls the superclass back handling directly, so any onBackPressed override in this class
        // is skipped on cancel.
        findViewById<Button>(R.id.btn_cancel).clickWithTrigger { super.onBackPressed() }

        findViewById<Button>(R.id.btn_commit).clickWithTrigger {

            // Logged before commit(), so the event is recorded even if commit() throws or leaves
            // the screen.
            AnalyticsUtils.onEvent("registration_survey_next")

            commit()
        }
    }

}
