/*
 * Labels each question from questionnaireList, writes earlier answers from
 * App.Information.registrationModel back into the form, and sends that shared model to the server
 * with step "4". initContent fixes the order of setup: load the questionnaire, attach listeners to
 * every field, build fourteen picker dialogs, then restore saved answers. A picker field opens its
 * AlertDialog when it gains focus, and a choice stores the option key in the model; the four
 * employer fields are typed instead. The server reply either opens RegisterInfoSignActivity or
 * lists rejected fields, which setFieldError marks before scrolling to the topmost one.
 */
package com.jaltanor.android.controller.activity.register

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SpinnerInvestAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.SpinnerTextView
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_register_info_invest.*
import kotlinx.android.synthetic.main.spinner_dropdown.view.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Survey screen of the registration flow. Every label and hint comes from questionnaireList, so
 * the screen's wording is driven by data rather than string resources.
 *
 * Registration page that collects employment and investment-experience answers, then submits them
 * as step 4 of the shared registration model.
 */
class RegisterInfoInvestActivity : BaseActivity() {

    /**
     * Assigned once in initContent from the static data and only read afterwards. Each question
     * object in it supplies a lang label, a placeholder hint and a list of options. Because the
     * property is lateinit, reading it before initContent assigns it throws
     * UninitializedPropertyAccessException, so any code moved earlier than that assignment must
     * not touch it.
     */
    private lateinit var questionnaireList: JsonModel.QuestionnaireList

    /**
     * There is one picker dialog per selection field, fourteen in all. Each stays null until
     * initSelectDialog creates it, and every show() and dismiss() on them goes through ?., so a
     * focus change that arrives before creation does nothing. The companion focus handlers reach
     * these private fields through the activity instance they are passed.
     */
    private var employmentStatusSelectDialog: AlertDialog? = null
    private var careerExperienceSelectDialog: AlertDialog? = null
    private var expSecuritiesSelectDialog: AlertDialog? = null
    private var expFuturesSelectDialog: AlertDialog? = null
    private var expOptionSelectDialog: AlertDialog? = null
    private var expOtherSelectDialog: AlertDialog? = null
    private var expExchangeSelectDialog: AlertDialog? = null
    private var expBondsSelectDialog: AlertDialog? = null
    private var expFundSelectDialog: AlertDialog? = null
    private var expCommoditySelectDialog: AlertDialog? = null
    private var netCurrentAssetsSelectDialog: AlertDialog? = null
    private var annualIncomeSelectDialog: AlertDialog? = null
    private var expectedInvAmountSelectDialog: AlertDialog? = null
    private var invKnowledgeSelectDialog: AlertDialog? = null


    override fun getLayoutResId(): Int = R.layout.activity_register_info_invest

    /**
     * The order of these calls matters. questionnaireList must be set before the three init calls,
     * because each reads it. initField attaches the focus listeners and TextWatchers before
     * initModel writes saved answers into the same EditTexts, so those writes already pass through
     * the watchers, including the one that enables btn_commit.
     */
    override fun initContent(savedInstanceState: Bundle?) {
        // The back arrow is hidden, and onBackPressed below is overridden with an empty body.
        // Leaving this step backwards is therefore done through btn_cancel, which calls
        // super.onBackPressed() directly.
        initNavBarStatus(backIsShow = false, customerIsShow = true)
        initProgressBar()
        // This assignment has to come before initField, initSelectDialog and initModel, which all
        // read labels, placeholders or options from it.
        questionnaireList = UserDataUtils.getStaticData().questionnaire_list

        initField()
        initSelectDialog()
        initModel()
    }

    private fun initProgressBar() {
        // The three lists below are walked one by one. Each view is coloured by whether it belongs
        // to the completed part of the five-step indicator at the top of the screen.
        val imageList = listOf(
            findViewById<AppCompatImageView>(R.id.iv_progress_shape_1),
            findViewById(R.id.iv_progress_shape_2),
            findViewById(R.id.iv_progress_shape_3),
            findViewById(R.id.iv_progress_shape_4),
            findViewById(R.id.iv_progress_shape_5),
        )
        val viewList = listOf(
            findViewById<View>(R.id.progress_line_1),
            findViewById(R.id.progress_line_2_1),
            findViewById(R.id.progress_line_2_2),
            findViewById(R.id.progress_line_3_1),
            findViewById(R.id.progress_line_3_2),
            findViewById(R.id.progress_line_4_1),
            findViewById(R.id.progress_line_4_2),
            findViewById(R.id.progress_line_5)
        )
        val textList = listOf(
            findViewById<TextView>(R.id.tv_progress_1),
            findViewById(R.id.tv_progress_2),
            findViewById(R.id.tv_progress_3),
            findViewById(R.id.tv_progress_4),
            findViewById(R.id.tv_progress_5)
        )

        imageList.forEach {
            // The match compares the loop view with a fresh findViewById lookup of the same id.
            // That lookup returns the same view instance, so == holds for shapes 1 to 4. Shape 5
            // falls to else and stays unchecked, which marks this screen as step 4 of 5, in line
            // with step = "4" sent in commit.
            val imageRes = when (it) {
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_1),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_2),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_3),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_4),
                -> R.drawable.ic_diamond_shape_check
                else -> R.drawable.ic_diamond_shape_uncheck
            }

            it.setImageResource(imageRes)
        }

        viewList.forEach {
            // Worked example: of the eight connector segments, progress_line_1 through
            // progress_line_4_1 (six views) get the focused colour. progress_line_4_2 and
            // progress_line_5 fall to else and get the hint colour, so the filled line stops
            // halfway between shapes 4 and 5.
            val colorRes = when (it) {
                findViewById<View>(R.id.progress_line_1),
                findViewById<View>(R.id.progress_line_2_1),
                findViewById<View>(R.id.progress_line_2_2),
                findViewById<View>(R.id.progress_line_3_1),
                findViewById<View>(R.id.progress_line_3_2),
                findViewById<View>(R.id.progress_line_4_1),
                -> R.color.color_account_edit_focused
                else -> R.color.color_account_edit_hint
            }

            // setBackgroundResource takes the colour resource id directly, so no lookup is needed
            // here. setTextColor below is different: it needs a resolved colour int.
            it.setBackgroundResource(colorRes)
        }

        textList.forEach {
            // Labels 1 to 4 use the normal text colour, and label 5 keeps the hint colour,
            // matching the shapes and segments above.
            val colorRes = when (it) {
                findViewById<TextView>(R.id.tv_progress_1),
                findViewById<TextView>(R.id.tv_progress_2),
                findViewById<TextView>(R.id.tv_progress_3),
                findViewById<TextView>(R.id.tv_progress_4),
                -> R.color.color_account_edit_text
                else -> R.color.color_account_edit_hint
            }
            // ContextCompat.getColor turns the colour resource into an ARGB int using this
            // activity's theme, which is the form setTextColor accepts.
            it.setTextColor(ContextCompat.getColor(this, colorRes))
        }
    }

    private fun initField() {

        // Every label text comes from the lang of its question. If the static data has no object
        // for a question, the ?. chain yields null and the TextView shows empty text instead of
        // failing.
        findViewById<TextView>(R.id.tv_employment_status).text = questionnaireList?.client_employment_status?.lang
        findViewById<TextView>(R.id.tv_job_nature).text = questionnaireList?.client_job_nature?.lang
        findViewById<TextView>(R.id.tv_employer_name).text = questionnaireList?.client_employer_name?.lang
        findViewById<TextView>(R.id.tv_employer_address).text = questionnaireList?.client_employer_address?.lang
        findViewById<TextView>(R.id.tv_employer_tel).text = questionnaireList?.client_employer_tel?.lang
        findViewById<TextView>(R.id.tv_career_experience).text = questionnaireList?.client_career_experience?.lang
        findViewById<TextView>(R.id.tv_annual_income).text = questionnaireList?.client_annual_income?.lang
        findViewById<TextView>(R.id.tv_net_current_assets).text = questionnaireList?.client_net_current_assets?.lang
        findViewById<TextView>(R.id.tv_expected_inv_amount).text = questionnaireList?.client_expected_inv_amount?.lang

        // The investment labels follow the same rule as the employment labels above; their order
        // here does not affect layout, only which text lands in which TextView.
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

            // The placeholder is shown as the hint until a pick or initModel puts a title into the
            // field with setText.
            hint = questionnaireList?.client_employment_status?.placeholder
            // TYPE_NULL together with a null keyListener means no soft keyboard is requested and
            // key presses do not edit the text. Text can then only arrive through setText from
            // onItemSelected or initModel.
            inputType = InputType.TYPE_NULL
            keyListener = null
            // Long option titles are cut at the end with an ellipsis instead of spilling over,
            // since the user cannot scroll inside a field that takes no input.
            ellipsize = TextUtils.TruncateAt.END
            // Without focus in touch mode, a tap would not give the field focus, the focus
            // listener would not fire, and the picker would never open, because the field has no
            // click listener of its own.
            isFocusableInTouchMode = true
            // The companion handler receives the EditText twice, as employmentStatus and as v. It
            // hides the keyboard, hides or restores the error label and shows the dialog. After it
            // returns, this listener shades the employmentStatus view lightGray while the field is
            // focused and transparent once focus leaves.
            setOnFocusChangeListener { _, hasFocus ->
                onEmploymentStatusFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                employmentStatus.setBackgroundResource(
                    if (hasFocus) {

                        // The picker is opened as a side effect inside the if branch, and the
                        // branch's last expression, lightGray, is what the background receives.
                        // Reordering these two lines would hand a different value to
                        // setBackgroundResource.
                        employmentStatusSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Career experience uses the same no-typing, open-on-focus setup. Unlike employment
        // status, its chosen key is stored in the model as an Int through toIntOrNull, not as a
        // String.
        findViewById<EditText>(R.id.et_career_experience).apply {

            hint = questionnaireList?.client_career_experience?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onCareerExperienceFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                // Only the background of careerExperience is toggled by focus. The EditText's own
                // background is set separately by picks, initModel and setFieldError, so the focus
                // shading and the filled or error state do not overwrite each other.
                careerExperience.setBackgroundResource(
                    if (hasFocus) {

                        careerExperienceSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Annual income is a String-keyed picker. The option key goes into client_annual_income
        // unchanged, and initModel later finds the title by comparing that key with each option's
        // first key.
        findViewById<EditText>(R.id.et_annual_income).apply {

            hint = questionnaireList?.client_annual_income?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onAnnualIncomeFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                annualIncome.setBackgroundResource(
                    if (hasFocus) {

                        annualIncomeSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Net current assets works like annual income: String key stored in
        // client_net_current_assets, with the error label tv_error_net_current_assets driven by
        // the cancel listener and the companion handler.
        findViewById<EditText>(R.id.et_net_current_assets).apply {

            hint = questionnaireList?.client_net_current_assets?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onNetCurrentAssetsFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                netCurrentAssets.setBackgroundResource(
                    if (hasFocus) {

                        netCurrentAssetsSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Expected investment amount is also String-keyed. A dialog closed without a pick shows
        // tv_error_expected_inv_amount when isExpectedInvAmountValid() on the model reports false.
        findViewById<EditText>(R.id.et_expected_inv_amount).apply {

            hint = questionnaireList?.client_expected_inv_amount?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpectedInvAmountFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                expectedInvAmount.setBackgroundResource(
                    if (hasFocus) {

                        expectedInvAmountSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // The knowledge question is the last String-keyed picker. Every field from
        // et_inv_exp_exchange down stores its key as an Int.
        findViewById<EditText>(R.id.et_inv_knowledge).apply {

            hint = questionnaireList?.client_inv_knowledge?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onInvKnowledgeFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                invKnowledge.setBackgroundResource(
                    if (hasFocus) {

                        invKnowledgeSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // The eight experience pickers from here to et_inv_exp_other store Int keys. initModel
        // restores each by passing the saved Int to its options.get, not by searching the options
        // for a matching key.
        findViewById<EditText>(R.id.et_inv_exp_exchange).apply {

            hint = questionnaireList?.client_inv_exp_exchange?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpExchangeFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                // invExpExchange is shaded lightGray only while et_inv_exp_exchange holds focus.
                // Because a pick clears focus, the shading disappears as soon as a choice is made.
                invExpExchange.setBackgroundResource(
                    if (hasFocus) {

                        expExchangeSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Option experience: same setup, and its picker result lands in client_inv_exp_option as
        // an Int or null.
        findViewById<EditText>(R.id.et_inv_exp_option).apply {

            hint = questionnaireList?.client_inv_exp_option?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpOptionFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                invExpOption.setBackgroundResource(
                    if (hasFocus) {

                        expOptionSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Securities experience: its dialog is shown from this focus listener. Nothing else in the
        // screen opens expSecuritiesSelectDialog.
        findViewById<EditText>(R.id.et_inv_exp_securities).apply {

            hint = questionnaireList?.client_inv_exp_securities?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpSecuritiesFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                invExpSecurities.setBackgroundResource(
                    if (hasFocus) {

                        expSecuritiesSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Futures experience follows the identical pattern; a change to one of these experience
        // blocks usually has to be repeated in the other seven.
        findViewById<EditText>(R.id.et_inv_exp_futures).apply {

            hint = questionnaireList?.client_inv_exp_futures?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpFuturesFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                invExpFutures.setBackgroundResource(
                    if (hasFocus) {

                        expFuturesSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Fund experience: error label tv_error_inv_exp_fund is hidden on focus gain by the
        // companion handler, then decided again on cancel or on blur.
        findViewById<EditText>(R.id.et_inv_exp_fund).apply {

            hint = questionnaireList?.client_inv_exp_fund?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpFundFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                invExpFund.setBackgroundResource(
                    if (hasFocus) {

                        expFundSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Bonds experience: the field keeps the title text while the model keeps the Int key, so
        // the two are only linked through the options list.
        findViewById<EditText>(R.id.et_inv_exp_bonds).apply {

            hint = questionnaireList?.client_inv_exp_bonds?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpBondsFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                invExpBonds.setBackgroundResource(
                    if (hasFocus) {

                        expBondsSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Commodity experience: same focus-opens-picker wiring, shading the invExpCommodity view
        // while focused.
        findViewById<EditText>(R.id.et_inv_exp_commodity).apply {

            hint = questionnaireList?.client_inv_exp_commodity?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpCommodityFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                invExpCommodity.setBackgroundResource(
                    if (hasFocus) {

                        expCommoditySelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }

        // Other experience is the last picker field. After this block, the employer text fields
        // are set up with real keyboards.
        findViewById<EditText>(R.id.et_inv_exp_other).apply {

            hint = questionnaireList?.client_inv_exp_other?.placeholder
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                onExpOtherFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                invExpOther.setBackgroundResource(
                    if (hasFocus) {

                        expOtherSelectDialog?.show()
                        R.color.lightGray

                    } else
                        R.color.transparency
                )
            }
        }


        // The four employer fields below are typed, not picked. TYPE_CLASS_TEXT with
        // NO_SUGGESTIONS gives a text keyboard without a suggestion strip, and the keyListener is
        // left in place. Their companion handlers do not hide the keyboard and do not open any
        // dialog.
        findViewById<EditText>(R.id.et_job_nature).apply {

            hint = questionnaireList?.client_job_nature?.placeholder
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // This watcher acts only in beforeTextChanged, so btn_commit is enabled as soon as any
            // change to the text starts. That includes setText in initModel and the clears made
            // when an employment status is picked.
            addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) =Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = enableCommit()
            })
            // A second watcher is given the EditText itself. Nothing in this class removes either
            // watcher, so both run on every later change to the field.
            addTextChangedListener(JobNatureWatcher(this))
            setOnFocusChangeListener { _, hasFocus ->
                onJobNatureFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                // Typed fields shade the jobNature view the same way as the pickers do; blur
                // handling of the field's own background is left to onJobNatureFocusChanged.
                jobNature.setBackgroundResource(if (hasFocus) R.color.lightGray else R.color.transparency)
            }
        }

        // Employer name uses the same text keyboard and paired watchers as job nature; only the
        // watcher class and the error label differ.
        findViewById<EditText>(R.id.et_employer_name).apply {

            hint = questionnaireList?.client_employer_name?.placeholder
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) =Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = enableCommit()
            })
            addTextChangedListener(EmployerNameWatcher(this))
            setOnFocusChangeListener { _, hasFocus ->
                onEmployerNameFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                employerName.setBackgroundResource(if (hasFocus) R.color.lightGray else R.color.transparency)
            }
        }

        // Employer address is set up the same way, with EmployerAddressWatcher as its second
        // watcher.
        findViewById<EditText>(R.id.et_employer_address).apply {

            hint = questionnaireList?.client_employer_address?.placeholder
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) =Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = enableCommit()
            })
            addTextChangedListener(EmployerAddressWatcher(this))
            setOnFocusChangeListener { _, hasFocus ->
                onEmployerAddressFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                employerAddress.setBackgroundResource(if (hasFocus) R.color.lightGray else R.color.transparency)
            }
        }

        // Employer telephone keeps the paired watchers but changes the keyboard, shown on the next
        // line.
        findViewById<EditText>(R.id.et_employer_tel).apply {

            hint = questionnaireList?.client_employer_tel?.placeholder
            // TYPE_CLASS_NUMBER requests a numeric keyboard. Unlike the other three employer
            // fields, no NO_SUGGESTIONS flag is added here.
            inputType = InputType.TYPE_CLASS_NUMBER
            addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) =Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = enableCommit()
            })
            addTextChangedListener(EmployerTelWatcher(this))
            setOnFocusChangeListener { _, hasFocus ->
                onEmployerTelFocusChanged(this@RegisterInfoInvestActivity, this, this, hasFocus)

                employerTel.setBackgroundResource(if (hasFocus) R.color.lightGray else R.color.transparency)
            }
        }

        // super.onBackPressed() is called directly because this class overrides onBackPressed with
        // an empty body. Calling onBackPressed() here would run that empty override, and the
        // screen would stay open.
        findViewById<Button>(R.id.btn_cancel).clickWithTrigger { super.onBackPressed() }

        findViewById<Button>(R.id.btn_commit).clickWithTrigger {

            // The analytics event is logged on every tap, before commit() runs and regardless of
            // how the request turns out.
            AnalyticsUtils.onEvent("registration_survey_next")

            commit()
        }
    }

    // Called on every edit of the typed fields; btn_commit is never disabled elsewhere.
    private fun enableCommit() {
        // This only ever sets enabled to true. Clearing a field afterwards leaves the button
        // enabled, so empty typed fields are reported by the server reply handled in commit and
        // setFieldError.
        findViewById<Button>(R.id.btn_commit).isEnabled = true
    }

    private fun initSelectDialog() {

        // Each of the fourteen blocks below builds a dialog in the same steps: inflate its own
        // spinner_dropdown, give the RecyclerView a LinearLayoutManager, fill a
        // SpinnerInvestAdapter with the question's options, attach a selection listener, then
        // create the dialog. Each dialog needs its own inflated view, because an Android View can
        // have only one parent.
        val employmentStatusDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        // Inflating with a null root drops the layout root's layout params. setView on the dialog
        // later supplies the parent that holds this view.
        val employmentStatusView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val employmentStatusRecyclerView = employmentStatusView.rv_spinner_dropdown

        employmentStatusRecyclerView?.apply {
            // A RecyclerView lays out no items until it has a LayoutManager, so without this line
            // the picker list would stay empty.
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val employmentAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        // String-keyed questions pass their options as the only argument. Career experience and
        // the experience questions below call init(null, options) instead.
        employmentAdapter.init(questionnaireList?.client_employment_status?.options)

        // The listener is attached before the adapter is set on the RecyclerView and before the
        // dialog exists, so it reads employmentStatusSelectDialog only when a row is chosen, by
        // which time create() has run.
        employmentAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            // The adapter calls this with the option's title and key. Dismissing and clearing
            // focus happen before the key check, so even a row with an empty key closes the
            // picker.
            override fun onItemSelected(title: String, key: String) {
                employmentStatusSelectDialog?.dismiss()
                // Clearing focus matters because the picker opens on focus gain. A field that kept
                // focus would get no new focus event on the next tap, and its dialog would not
                // reopen.
                currentFocus?.clearFocus()
                // An empty key changes nothing: the field text, the model and the employer group
                // stay as they were, and only the dialog closes.
                if (key.isNotEmpty()) {
                    // A valid pick hides the error label at once, without waiting for a new server
                    // reply.
                    tv_error_employment_status.visibility = View.GONE

                    // The field shows the title, while the key is what goes into the model below.
                    et_employment_status.setText(title)

                    // setBackgroundResourceWithTag is the same call setFieldError uses for the
                    // error drawable. The companion handlers compare the field's tag with
                    // R.drawable.edit_account_selector_error on blur, so this call determines
                    // whether a stale error label comes back later.
                    et_employment_status.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_employment_status.setImageResource(R.drawable.ic_arrow_check)

                    // The key is stored before the employer fields are cleared. The clears below
                    // therefore run their TextWatchers with the new status already in the model.
                    App.Information.registrationModel?.client_employment_status = key

                    // Any pick, even choosing the current status again, wipes the four employer
                    // fields in the UI and then in the model. The clears also pass through the
                    // TextWatchers from initField, including the one that enables btn_commit.
                    et_job_nature.text.clear()
                    et_employer_name.text.clear()
                    et_employer_address.text.clear()
                    et_employer_tel.text.clear()

                    // The model gets empty strings, not null. initModel later writes these back as
                    // empty text and gives the fields the plain edit_account_selector background.
                    App.Information.registrationModel?.client_job_nature = ""
                    App.Information.registrationModel?.client_employer_name = ""
                    App.Information.registrationModel?.client_employer_address = ""
                    App.Information.registrationModel?.client_employer_tel = ""

                    // Worked example: key "employed" or "self-employed" shows the employer group.
                    // Any other key hides it, and the employer values just cleared stay empty in
                    // the model.
                    view_employment_status.visibility =
                        if (key == "employed" || key == "self-employed")
                            View.VISIBLE
                        else
                            View.GONE
                }
            }
        })

        // The adapter is attached only after its listener is set, so no row can be shown without a
        // selection handler.
        employmentStatusRecyclerView?.adapter = employmentAdapter

        // create() builds the dialog without showing it. It is shown only from the focus listeners
        // and the companion focus handlers.
        employmentStatusSelectDialog = employmentStatusDialogBuilder.setView(employmentStatusView).create()
        // Android calls the cancel listener when the dialog is closed by the back key or by a
        // touch outside it. It is not called by the dismiss() in onItemSelected, so this check
        // runs only when the picker is closed without a choice.
        employmentStatusSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            // The label is decided by isEmploymentStatusValid() on the model, so an answer saved
            // earlier keeps it hidden. The !! means registrationModel must be set whenever this
            // dialog can be cancelled.
            tv_error_employment_status.visibility = if (App.Information.registrationModel?.isEmploymentStatusValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Career experience dialog: built like the one above, but its listener stores an Int and
        // leaves the employer fields alone.
        val careerExperienceDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val careerExperienceView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val careerExperienceRecyclerView = careerExperienceView.rv_spinner_dropdown

        careerExperienceRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val careerExperienceAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        // The null first argument selects the form of init used for Int-stored answers; the
        // options go in as the second argument.
        careerExperienceAdapter.init(null, questionnaireList?.client_career_experience?.options)

        careerExperienceAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                careerExperienceSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_career_experience.setText(title)
                    et_career_experience.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_career_experience.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_career_experience.visibility = View.GONE

                    // toIntOrNull turns key "3" into 3. A key that is not a whole number, such as
                    // "3a", stores null, which initModel then treats as unanswered, so the field
                    // shows its hint again on the next visit.
                    App.Information.registrationModel?.client_career_experience = key.toIntOrNull()
                }
            }
        })

        // From here on each block repeats the same order: adapter attached, dialog created, cancel
        // listener set.
        careerExperienceRecyclerView?.adapter = careerExperienceAdapter

        careerExperienceSelectDialog = careerExperienceDialogBuilder.setView(careerExperienceView).create()
        // Cancelling this picker without a pick shows tv_error_career_experience only when
        // isCareerExperienceValid() is false.
        careerExperienceSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            // Validity comes from the model, not the field text, so a previously saved answer
            // keeps the label hidden even when the dialog is cancelled without a new pick.
            tv_error_career_experience.visibility = if (App.Information.registrationModel?.isCareerExperienceValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Annual income dialog: String-keyed, so init receives only the options.
        val annualIncomeDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val annualIncomeView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val annualIncomeRecyclerView = annualIncomeView.rv_spinner_dropdown

        annualIncomeRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val annualIncomeAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        annualIncomeAdapter.init(questionnaireList?.client_annual_income?.options)

        annualIncomeAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                annualIncomeSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_annual_income.setText(title)
                    et_annual_income.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_annual_income.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_annual_income.visibility = View.GONE

                    // The raw key is stored as a String. For example, a key "10" stays the String
                    // "10" here, whereas in the experience questions the same key would become the
                    // Int 10.
                    App.Information.registrationModel?.client_annual_income = key
                }
            }
        })

        annualIncomeRecyclerView?.adapter = annualIncomeAdapter

        annualIncomeSelectDialog = annualIncomeDialogBuilder.setView(annualIncomeView).create()
        // Like the other cancel listeners, this clears focus before setting the label, so the
        // field stops being shaded before the error appears.
        annualIncomeSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_annual_income.visibility = if (App.Information.registrationModel?.isAnnualIncomeValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Net current assets dialog, built the same way as annual income.
        val netCurrentAssetsDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val netCurrentAssetsView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val netCurrentAssetsRecyclerView = netCurrentAssetsView.rv_spinner_dropdown

        netCurrentAssetsRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val netCurrentAssetsAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        netCurrentAssetsAdapter.init(questionnaireList?.client_net_current_assets?.options)

        netCurrentAssetsAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                netCurrentAssetsSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_net_current_assets.setText(title)
                    et_net_current_assets.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_net_current_assets.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_net_current_assets.visibility = View.GONE

                    // This String key is what initModel later compares with each option's first
                    // key to put the title back into et_net_current_assets.
                    App.Information.registrationModel?.client_net_current_assets = key
                }
            }
        })

        netCurrentAssetsRecyclerView?.adapter = netCurrentAssetsAdapter

        netCurrentAssetsSelectDialog = netCurrentAssetsDialogBuilder.setView(netCurrentAssetsView).create()
        netCurrentAssetsSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_net_current_assets.visibility = if (App.Information.registrationModel?.isNetCurrentAssetsValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Expected investment amount dialog; its listener object has a blank line before
        // onItemSelected but the same behaviour as the others.
        val expectedInvAmountDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expectedInvAmountView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expectedInvAmountRecyclerView = expectedInvAmountView.rv_spinner_dropdown

        expectedInvAmountRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expectedInvAmountAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expectedInvAmountAdapter.init(questionnaireList?.client_expected_inv_amount?.options)

        expectedInvAmountAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {

            override fun onItemSelected(title: String, key: String) {
                expectedInvAmountSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_expected_inv_amount.setText(title)
                    et_expected_inv_amount.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_expected_inv_amount.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_expected_inv_amount.visibility = View.GONE

                    // The stored String is matched in initModel against each option's first key. A
                    // key that no longer appears in the static data leaves the field showing its
                    // hint on the next visit.
                    App.Information.registrationModel?.client_expected_inv_amount = key
                }
            }
        })

        expectedInvAmountRecyclerView?.adapter = expectedInvAmountAdapter

        expectedInvAmountSelectDialog = expectedInvAmountDialogBuilder.setView(expectedInvAmountView).create()
        // Validity on cancel comes from isExpectedInvAmountValid() on the model.
        expectedInvAmountSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_expected_inv_amount.visibility = if (App.Information.registrationModel?.isExpectedInvAmountValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Investment knowledge dialog, the last String-keyed one.
        val invKnowledgeDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val invKnowledgeView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val invKnowledgeRecyclerView = invKnowledgeView.rv_spinner_dropdown

        invKnowledgeRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val invKnowledgeAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        invKnowledgeAdapter.init(questionnaireList?.client_inv_knowledge?.options)

        invKnowledgeAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                invKnowledgeSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_knowledge.setText(title)
                    et_inv_knowledge.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_knowledge.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_knowledge.visibility = View.GONE

                    // client_inv_knowledge receives the key unchanged.
                    App.Information.registrationModel?.client_inv_knowledge = key
                }
            }
        })

        invKnowledgeRecyclerView?.adapter = invKnowledgeAdapter

        invKnowledgeSelectDialog = invKnowledgeDialogBuilder.setView(invKnowledgeView).create()
        invKnowledgeSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_knowledge.visibility = if (App.Information.registrationModel?.isInvKnowledgeValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Exchange experience dialog, the first of eight experience pickers that store Int keys.
        val expExchangeDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expExchangeView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expExchangeRecyclerView = expExchangeView.rv_spinner_dropdown

        expExchangeRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expExchangeAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        // init(null, ...) again, as for career experience: the answer is stored through
        // toIntOrNull.
        expExchangeAdapter.init(null, questionnaireList?.client_inv_exp_exchange?.options)

        expExchangeAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expExchangeSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_exchange.setText(title)
                    et_inv_exp_exchange.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_exchange.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_exchange.visibility = View.GONE

                    // Stored as an Int or null. initModel passes this Int straight to options.get
                    // to find the title again.
                    App.Information.registrationModel?.client_inv_exp_exchange = key.toIntOrNull()
                }
            }
        })

        expExchangeRecyclerView?.adapter = expExchangeAdapter

        // Created now and shown later from the exchange field's focus listener.
        expExchangeSelectDialog = expExchangeDialogBuilder.setView(expExchangeView).create()
        expExchangeSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_exchange.visibility = if (App.Information.registrationModel?.isInvExpExchangeValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Option experience dialog, identical in structure to exchange.
        val expOptionDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expOptionView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expOptionRecyclerView = expOptionView.rv_spinner_dropdown

        expOptionRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expOptionAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        // Options arrive as the second argument with null first.
        expOptionAdapter.init(null, questionnaireList?.client_inv_exp_option?.options)

        expOptionAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expOptionSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_option.setText(title)
                    et_inv_exp_option.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_option.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_option.visibility = View.GONE

                    // client_inv_exp_option gets the Int form of the key.
                    App.Information.registrationModel?.client_inv_exp_option = key.toIntOrNull()
                }
            }
        })

        expOptionRecyclerView?.adapter = expOptionAdapter

        expOptionSelectDialog = expOptionDialogBuilder.setView(expOptionView).create()
        expOptionSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_option.visibility = if (App.Information.registrationModel?.isInvExpOptionValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Securities experience dialog.
        val expSecuritiesDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expSecuritiesView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expSecuritiesRecyclerView = expSecuritiesView.rv_spinner_dropdown

        expSecuritiesRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expSecuritiesAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        // Same null-first init as the other experience questions.
        expSecuritiesAdapter.init(null, questionnaireList?.client_inv_exp_securities?.options)

        expSecuritiesAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expSecuritiesSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_securities.setText(title)
                    et_inv_exp_securities.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_securities.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_securities.visibility = View.GONE

                    // client_inv_exp_securities becomes null when the key does not parse as an
                    // Int.
                    App.Information.registrationModel?.client_inv_exp_securities = key.toIntOrNull()
                }
            }
        })

        expSecuritiesRecyclerView?.adapter = expSecuritiesAdapter

        expSecuritiesSelectDialog = expSecuritiesDialogBuilder.setView(expSecuritiesView).create()
        expSecuritiesSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_securities.visibility = if (App.Information.registrationModel?.isInvExpSecuritiesValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Futures experience dialog.
        val expFuturesDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expFuturesView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expFuturesRecyclerView = expFuturesView.rv_spinner_dropdown

        expFuturesRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expFuturesAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expFuturesAdapter.init(null, questionnaireList?.client_inv_exp_futures?.options)

        expFuturesAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expFuturesSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_futures.setText(title)
                    et_inv_exp_futures.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_futures.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_futures.visibility = View.GONE

                    // Stored through toIntOrNull like every experience answer.
                    App.Information.registrationModel?.client_inv_exp_futures = key.toIntOrNull()
                }
            }
        })

        expFuturesRecyclerView?.adapter = expFuturesAdapter

        expFuturesSelectDialog = expFuturesDialogBuilder.setView(expFuturesView).create()
        expFuturesSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_futures.visibility = if (App.Information.registrationModel?.isInvExpFuturesValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Fund experience dialog.
        val expFundDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expFundView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expFundRecyclerView = expFundView.rv_spinner_dropdown

        expFundRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expFundAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expFundAdapter.init(null, questionnaireList?.client_inv_exp_fund?.options)

        expFundAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expFundSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_fund.setText(title)
                    et_inv_exp_fund.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_fund.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_fund.visibility = View.GONE

                    // The Int is what the server receives for this question; the title only stays
                    // in et_inv_exp_fund.
                    App.Information.registrationModel?.client_inv_exp_fund = key.toIntOrNull()
                }
            }
        })

        expFundRecyclerView?.adapter = expFundAdapter

        expFundSelectDialog = expFundDialogBuilder.setView(expFundView).create()
        expFundSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_fund.visibility = if (App.Information.registrationModel?.isInvExpFundValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Bonds experience dialog.
        val expBondsDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expBondsView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expBondsRecyclerView = expBondsView.rv_spinner_dropdown

        expBondsRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expBondsAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expBondsAdapter.init(null, questionnaireList?.client_inv_exp_bonds?.options)

        expBondsAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expBondsSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_bonds.setText(title)
                    et_inv_exp_bonds.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_bonds.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_bonds.visibility = View.GONE

                    // client_inv_exp_bonds is set only for a non-empty key; an empty key leaves
                    // the previous answer.
                    App.Information.registrationModel?.client_inv_exp_bonds = key.toIntOrNull()
                }
            }
        })

        expBondsRecyclerView?.adapter = expBondsAdapter

        expBondsSelectDialog = expBondsDialogBuilder.setView(expBondsView).create()
        expBondsSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_bonds.visibility = if (App.Information.registrationModel?.isInvExpBondsValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Commodity experience dialog.
        val expCommodityDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expCommodityView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expCommodityRecyclerView = expCommodityView.rv_spinner_dropdown

        expCommodityRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expCommodityAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expCommodityAdapter.init(null, questionnaireList?.client_inv_exp_commodity?.options)

        expCommodityAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expCommoditySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_commodity.setText(title)
                    et_inv_exp_commodity.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_commodity.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_commodity.visibility = View.GONE

                    // Int form of the key, or null if it does not parse.
                    App.Information.registrationModel?.client_inv_exp_commodity = key.toIntOrNull()
                }
            }
        })

        expCommodityRecyclerView?.adapter = expCommodityAdapter

        expCommoditySelectDialog = expCommodityDialogBuilder.setView(expCommodityView).create()
        expCommoditySelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_commodity.visibility = if (App.Information.registrationModel?.isInvExpCommodityValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // Other experience dialog, the last of the fourteen.
        val expOtherDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expOtherView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expOtherRecyclerView = expOtherView.rv_spinner_dropdown

        expOtherRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expOtherAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expOtherAdapter.init(null, questionnaireList?.client_inv_exp_other?.options)

        expOtherAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expOtherSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_other.setText(title)
                    et_inv_exp_other.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_other.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_other.visibility = View.GONE

                    // client_inv_exp_other is the last answer a picker writes into the model.
                    App.Information.registrationModel?.client_inv_exp_other = key.toIntOrNull()
                }
            }
        })

        expOtherRecyclerView?.adapter = expOtherAdapter

        // After this assignment every select field's focus listener has a dialog to show.
        expOtherSelectDialog = expOtherDialogBuilder.setView(expOtherView).create()
        expOtherSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            // The final cancel check, like the others, reads the model, so it reflects saved
            // answers as well as picks made in this visit.
            tv_error_inv_exp_other.visibility = if (App.Information.registrationModel?.isInvExpOtherValid()!!)
                View.GONE
            else
                View.VISIBLE
        }
    }

    /**
     * Each dismiss handler below takes one DialogInterface and returns Unit, which matches
     * DialogInterface.OnDismissListener, so any of them can be passed where that listener is expected.
     */
    // Dismiss handlers for the select dialogs: each clears the focus of the
    // currently focused view on the activity.
    private fun clearFocusOnDismiss45(dialog: DialogInterface) {
        // The dialog argument is not read; the handler acts on whatever view of the activity
        // currently has focus.
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss49(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss53(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss57(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss61(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss65(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss69(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss73(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss77(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss81(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss85(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss89(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss93(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss97(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    /**
     * Brings the screen back to the saved state of App.Information.registrationModel. Every error
     * label and the employer group are hidden first. Then each answer the model holds is written
     * back into its field with the filled background and check icon. Fields whose model value is
     * null, or matches no option, keep their hint.
     */
    private fun initModel() {
        // Hiding all eighteen error labels here means none appear on entry, even if the model
        // holds invalid answers; they appear only after a cancel, a blur on an error-tagged field,
        // or a server reply.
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
        // The employer group starts hidden and is shown again only if the saved employment status
        // matches "employed" or "self-employed" below.
        view_employment_status.visibility = View.GONE

        // Each option is a map whose first key is the stored key and whose first value is the
        // title shown. The loop compares every option, so if two options share a key, the later
        // one's title is the one left in the field.
        questionnaireList?.let {
             it.client_employment_status?.options?.forEach {
                 // Worked example: a saved client_employment_status of "employed" matches the
                 // option whose first key is "employed". Its first value becomes the field text,
                 // and the employer group is shown. A saved value matching no key changes nothing.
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

         // setText with a null model value leaves the field empty, so the plain
         // edit_account_selector background is chosen; saved text gets the filled one. Example:
         // client_employer_name "" gives the plain background, a non-empty name the filled one.
         et_job_nature.setText(App.Information.registrationModel?.client_job_nature)
         et_job_nature.setBackgroundResourceWithTag(if (et_job_nature.text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
        et_employer_name.setText(App.Information.registrationModel?.client_employer_name)
         et_employer_name.setBackgroundResourceWithTag(if (et_employer_name.text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
         et_employer_address.setText(App.Information.registrationModel?.client_employer_address)
         et_employer_address.setBackgroundResourceWithTag(if (et_employer_address.text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
         // The telephone is restored as text, even though its keyboard is numeric; the model value
         // is written as it is.
         et_employer_tel.setText(App.Information.registrationModel?.client_employer_tel)
         et_employer_tel.setBackgroundResourceWithTag(if (et_employer_tel.text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)

         // Int-stored answers are restored by lookup, not by loop. The saved Int, for example 2,
         // is passed to options.get(2), and the result becomes the field text. let skips the block
         // when the saved value is null, leaving the hint.
         App.Information.registrationModel?.client_career_experience?.let {
             et_career_experience.setText(questionnaireList?.client_career_experience?.options?.get(it))
             et_career_experience.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_career_experience.setImageResource(R.drawable.ic_arrow_check)
         }

         // Annual income, net current assets, expected amount and knowledge are restored by the
         // same first-key match as employment status, but none of them touches the employer group.
         questionnaireList?.let {
             it.client_annual_income?.options?.forEach {
                 if (it.keys.first() == App.Information.registrationModel?.client_annual_income){
                     et_annual_income.setText(it.values.first())
                     et_annual_income.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_annual_income.setImageResource(R.drawable.ic_arrow_check)
                 }
             }
         }
         // Net current assets: a match writes the title, the filled background and the check icon,
         // the same three effects a pick has.
         questionnaireList?.let {
             it.client_net_current_assets?.options?.forEach {
                 if (it.keys.first() == App.Information.registrationModel?.client_net_current_assets){
                     et_net_current_assets.setText(it.values.first())
                     et_net_current_assets.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_net_current_assets.setImageResource(R.drawable.ic_arrow_check)
                 }
             }
         }
         // Expected investment amount uses the same match.
         questionnaireList?.let {
             it.client_expected_inv_amount?.options?.forEach {
                 if (it.keys.first() == App.Information.registrationModel?.client_expected_inv_amount){
                     et_expected_inv_amount.setText(it.values.first())
                     et_expected_inv_amount.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_expected_inv_amount.setImageResource(R.drawable.ic_arrow_check)
                 }
             }
         }
         // Knowledge is the last String-keyed restore.
         questionnaireList?.let {
             it.client_inv_knowledge?.options?.forEach {
                 if (it.keys.first() == App.Information.registrationModel?.client_inv_knowledge){
                     et_inv_knowledge.setText(it.values.first())
                     et_inv_knowledge.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                     iv_inv_knowledge.setImageResource(R.drawable.ic_arrow_check)
                 }
             }
         }
         // The eight experience answers follow the career experience pattern: a non-null saved Int
         // is passed to options.get, and the field is marked filled with the check icon.
         App.Information.registrationModel?.client_inv_exp_exchange?.let {
             et_inv_exp_exchange.setText(questionnaireList?.client_inv_exp_exchange?.options?.get(it))
             et_inv_exp_exchange.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
             iv_inv_exp_exchange.setImageResource(R.drawable.ic_arrow_check)
         }
         // The option field is reached with ?. here, but the next two lines use it directly, as
         // the other blocks do.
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
     * Sends the registration model as step 4 and acts on the reply. The loading indicator is shown
     * first and hidden on each exit: the early return when the model is null, a response, or a
     * transport failure.
     */
    private fun commit() {
        LoadingUtils.show(this, true)
        // request_passcode is written into the model just before it is packed, so each commit
        // sends a newly generated value. generate receives a literal string and the number 8.
        App.Information.registrationModel?.request_passcode = TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)
        // step is the String "4", set on the shared model on every commit, matching the fourth
        // checked shape of the progress bar.
        App.Information.registrationModel?.step = "4"
        // If registrationModel is null, the run block hides the loader, and the return inside it
        // leaves commit itself, because run is inline. No request is sent in that case.
        val data: JsonModel.RequestData = APIUtils.postData(App.Information.registrationModel ?: run { LoadingUtils.hide(); return })
        // enqueue runs the call off the main thread. On Android, Retrofit delivers onResponse and
        // onFailure on the main thread, so the view updates in them are allowed.
        APIUtils.getApiService().registerClient(data)
                .enqueue(object : Callback<JsonModel.ResponseData> {
                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        LoadingUtils.hide()
                        // Only status 0 counts as success. A reply with a null body, such as an
                        // HTTP error that was not turned into ResponseData, has no status. It goes
                        // to the else branch and calls setFieldError(null, null), which marks
                        // nothing.
                        if (response.body()?.status == 0){
                            // On success the next registration screen, RegisterInfoSignActivity,
                            // is opened with startNewActivity.
                            startNewActivity(RegisterInfoSignActivity::class.java)
                        }else{
                            // The server names rejected fields in field and gives their messages
                            // in message. setFieldError reads the two lists pairwise by index.
                            setFieldError(response.body()?.field, response.body()?.message)
                        }
                    }

                    // onFailure covers transport errors, such as no connection; HTTP error codes
                    // arrive in onResponse instead.
                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        LoadingUtils.hide()
                        // No error is shown from here. The String event "onApiFailure" is posted
                        // on the default EventBus for whichever subscriber handles that type.
                        EventBus.getDefault().post("onApiFailure")
                    }
                })
    }

    /**
     * Marks each field named in errorFields with the error background and its message, then scrolls
     * the ScrollView to the topmost marked field. errorMsg is read by the same index as
     * errorFields, so it needs at least as many entries, or get(index) throws. If errorMsg is null,
     * the error text is set to null.
     */
    private fun setFieldError(errorFields: ArrayList<String>?,errorMsg: ArrayList<String>?){
        // Holds the smallest top offset among the fields with errors, used to scroll to it
        var firstViewTop:Ref.ObjectRef<Any?> = Ref.ObjectRef()
        // If errorFields is null, nothing is marked, but the scroll is still posted; it does
        // nothing because firstViewTop stays null.
        errorFields?.also{
            //************** Set fields error background and error mag **************
            for((index, item) in it.withIndex()){
                // Field names not listed in this when, for example "client_name", are skipped: no
                // background, no label and no scroll target.
                when(item){
                    "client_employment_status" -> {
                            // Each listed name runs the same three steps: error background through
                            // setBackgroundResourceWithTag, visible error label, and the message
                            // at the same index. That tag is what the companion handlers later
                            // check on blur.
                            findViewById<EditText>(R.id.et_employment_status)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_employment_status).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_employment_status).text = errorMsg?.get(index)
                        // Keeps the smallest top seen so far. Worked example: errors for annual
                        // income (top 900) then career experience (top 600) leave 900 after the
                        // first and 600 after the second, because 600 < 900.
                        if((firstViewTop.element == null) || (findViewById<TextView>(R.id.tv_employment_status).top < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status)?.top
                        }
                        }
                    "client_job_nature" -> {
                            findViewById<EditText>(R.id.et_job_nature)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_job_nature).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_job_nature).text = errorMsg?.get(index)

                        // View.top is relative to the view's parent, so for the employer fields
                        // the code adds tv_employment_status.bottom to the label's top. Example:
                        // bottom 300 and tv_job_nature.top 40 give 340, which replaces a stored
                        // 600.
                        if((firstViewTop.element == null) || ((findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_job_nature).top) < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_job_nature).top
                        }
                    }
                    "client_employer_name" -> {
                            findViewById<EditText>(R.id.et_employer_name)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_employer_name).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_employer_name).text = errorMsg?.get(index)

                        // Employer name uses the same sum, with its own label's top.
                        if((firstViewTop.element == null) || ((findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_name).top) < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_name).top
                        }
                    }
                    "client_employer_tel" -> {
                            findViewById<EditText>(R.id.et_employer_tel)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_employer_tel).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_employer_tel).text = errorMsg?.get(index)

                        // The telephone case is listed before the address case, but order in the
                        // when has no effect, since each name matches one branch.
                        if((firstViewTop.element == null) || ((findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_tel).top) < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_tel).top
                        }
                    }
                    "client_employer_address" -> {
                            findViewById<EditText>(R.id.et_employer_address)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_employer_address).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_employer_address).text = errorMsg?.get(index)

                        // Employer address applies the same sum and comparison.
                        if((firstViewTop.element == null) || ((findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_address).top) < (firstViewTop.element as Int? ?: 0))){
                            firstViewTop.element = findViewById<TextView>(R.id.tv_employment_status).bottom + findViewById<TextView>(R.id.tv_employer_address).top
                        }
                    }
                    "client_career_experience" -> {
                            findViewById<EditText>(R.id.et_career_experience)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                            findViewById<TextView>(R.id.tv_error_career_experience).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_error_career_experience).text = errorMsg?.get(index)

                        // From career experience on, the label's plain top is used, without the
                        // added offset.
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
                        // Expected amount uses the same comparison; the order of names in
                        // errorFields does not change the result, only which field wins a tie.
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
            // The tops were read in the loop above, before the error labels just made VISIBLE had
            // been laid out again, so the offsets come from the earlier layout. The scroll runs
            // after one post and a further 300 ms on the main looper.
            Handler(Looper.getMainLooper()).postDelayed({
                    if(firstViewTop.element != null){
                        // Assigning scrollY jumps to the smallest top without animation. If no
                        // listed field was marked, the box stays null and nothing scrolls.
                        findViewById<ScrollView>(R.id.scrollView).scrollY = firstViewTop.element as Int
                    }
            },300)
        }
    }

    /** Scrolls the form so that the first field with an error is visible. */
    private fun setFieldError(firstViewTop: Ref.ObjectRef<Int?>, activity: RegisterInfoInvestActivity) {
        firstViewTop.element?.also { top ->
            LogUtils.println("smoothScrollTo $top")
            // This overload scrolls with smoothScrollTo(0, top), an animated scroll, after logging
            // the target. It does nothing when the box holds null or the ScrollView is not found.
            activity.findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, top)
        }
    }

    /**
     * The empty body swallows the system back press, so the device back button does not leave this
     * step.
     */
    override fun onBackPressed() {

    }

    /**
     * Registration step for investment details. The focus handlers sit in the companion object and
     * take the activity as a parameter, so they hold no implicit reference to an instance.
     */
    // Focus-change handlers for the investment form fields.
    companion object {
        /**
         * Focus handler for the employment status picker. On gain it hides the error label and
         * shows the picker. On loss it shows the label again only when the field's tag equals the
         * error drawable id, so an error marked by setFieldError survives a focus round trip.
         */
        private fun onEmploymentStatusFocusChanged(view: RegisterInfoInvestActivity, employmentStatus: EditText, v: View, hasFocus: Boolean) {
            // hideKeyboard is called on both gain and loss, because this field takes no typed
            // input.
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_employment_status) as TextView?)?.visibility = View.GONE
                view.employmentStatusSelectDialog?.show()
            } else {
                // Only a tag equal to R.drawable.edit_account_selector_error brings the label
                // back; any other tag, including null, leaves the label as it is.
                if (employmentStatus.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_employment_status) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Career experience handler: same steps, with tv_error_career_experience and
         * careerExperienceSelectDialog.
         */
        private fun onCareerExperienceFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_career_experience) as TextView?)?.visibility = View.GONE
                // Showing the dialog here is what opens the career experience picker when the
                // field is tapped.
                view.careerExperienceSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_career_experience) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Annual income handler, identical apart from the label and dialog it uses.
         */
        private fun onAnnualIncomeFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_annual_income) as TextView?)?.visibility = View.GONE
                view.annualIncomeSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_annual_income) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Net current assets handler.
         */
        private fun onNetCurrentAssetsFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_net_current_assets) as TextView?)?.visibility = View.GONE
                view.netCurrentAssetsSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_net_current_assets) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Expected investment amount handler.
         */
        private fun onExpectedInvAmountFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_expected_inv_amount) as TextView?)?.visibility = View.GONE
                view.expectedInvAmountSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_expected_inv_amount) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Investment knowledge handler.
         */
        private fun onInvKnowledgeFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_knowledge) as TextView?)?.visibility = View.GONE
                view.invKnowledgeSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_knowledge) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Exchange experience handler; the eight experience handlers from here differ only in
         * label and dialog.
         */
        private fun onExpExchangeFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_exchange) as TextView?)?.visibility = View.GONE
                view.expExchangeSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_exchange) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Option experience handler.
         */
        private fun onExpOptionFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_option) as TextView?)?.visibility = View.GONE
                view.expOptionSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_option) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Securities experience handler.
         */
        private fun onExpSecuritiesFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_securities) as TextView?)?.visibility = View.GONE
                view.expSecuritiesSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_securities) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Futures experience handler.
         */
        private fun onExpFuturesFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_futures) as TextView?)?.visibility = View.GONE
                view.expFuturesSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_futures) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Fund experience handler.
         */
        private fun onExpFundFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_fund) as TextView?)?.visibility = View.GONE
                view.expFundSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_fund) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Bonds experience handler.
         */
        private fun onExpBondsFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_bonds) as TextView?)?.visibility = View.GONE
                view.expBondsSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_bonds) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Commodity experience handler.
         */
        private fun onExpCommodityFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_commodity) as TextView?)?.visibility = View.GONE
                view.expCommoditySelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_commodity) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Other experience handler, the last picker handler.
         */
        private fun onExpOtherFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_other) as TextView?)?.visibility = View.GONE
                view.expOtherSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_other) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Typed-field handler: no keyboard hiding and no dialog. On loss, a tag equal to the
         * String "isChanged" takes precedence over the error check. The background becomes plain
         * when the field is empty and filled when it is not, using setBackgroundResource, which
         * leaves the tag as "isChanged".
         */
        private fun onJobNatureFocusChanged(view: RegisterInfoInvestActivity, jobNature: EditText, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_job_nature) as TextView).visibility = View.GONE
            } else {
                // Example: after an edit that sets the tag to "isChanged", leaving the field with
                // "" gives edit_account_selector, and leaving it with text gives
                // edit_account_selector_filled; the error label stays hidden either way.
                if (jobNature.tag == "isChanged") {
                    if (jobNature.text.isNullOrEmpty()) {
                        jobNature.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        jobNature.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else {
                    // Without "isChanged", the error label returns only when the tag equals the
                    // error drawable id applied in setFieldError.
                    if (jobNature.tag == R.drawable.edit_account_selector_error) {
                        (view.findViewById(R.id.tv_error_job_nature) as TextView).visibility = View.VISIBLE
                    }
                }
            }
        }
        /**
         * Employer name handler, the same logic as job nature with its own label.
         */
        private fun onEmployerNameFocusChanged(view: RegisterInfoInvestActivity, employerName: EditText, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_employer_name) as TextView).visibility = View.GONE
            } else {
                if (employerName.tag == "isChanged") {
                    if (employerName.text.isNullOrEmpty()) {
                        employerName.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        employerName.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else {
                    if (employerName.tag == R.drawable.edit_account_selector_error) {
                        (view.findViewById(R.id.tv_error_employer_name) as TextView).visibility = View.VISIBLE
                    }
                }
            }
        }
        /**
         * Employer address handler; blur restyling depends on the tag in the same way.
         */
        private fun onEmployerAddressFocusChanged(view: RegisterInfoInvestActivity, employerAddress: EditText, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_employer_address) as TextView).visibility = View.GONE
            } else {
                if (employerAddress.tag == "isChanged") {
                    if (employerAddress.text.isNullOrEmpty()) {
                        employerAddress.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        employerAddress.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else {
                    if (employerAddress.tag == R.drawable.edit_account_selector_error) {
                        (view.findViewById(R.id.tv_error_employer_address) as TextView).visibility = View.VISIBLE
                    }
                }
            }
        }
        /**
         * Employer telephone handler; an empty number on blur with the "isChanged" tag gets the
         * plain background.
         */
        private fun onEmployerTelFocusChanged(view: RegisterInfoInvestActivity, employerTel: EditText, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_employer_tel) as TextView).visibility = View.GONE
            } else {
                if (employerTel.tag == "isChanged") {
                    if (employerTel.text.isNullOrEmpty()) {
                        employerTel.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        employerTel.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else {
                    if (employerTel.tag == R.drawable.edit_account_selector_error) {
                        (view.findViewById(R.id.tv_error_employer_tel) as TextView).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

}
