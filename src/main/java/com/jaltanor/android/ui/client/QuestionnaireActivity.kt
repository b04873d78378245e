/*
 * Walks a client through a questionnaire split into numbered steps 0 to 4, a subset of which
 * onCreate picks from the questionnaire status option. Answers collect in the companion's
 * registerRequest, which, with currentStep and formValid, forms the state shared across the class.
 * An "onFieldUpdate" event recomputes formValid and the button's look. Tapping the button needs
 * formValid, then checks each field of the step against the server rules in validation_info, and
 * either shows the next step's fragment or, on the last step, sends registerRequest to the API.
 * Back from the toolbar or the system steps backward until the first step, where the page closes.
 */
package com.jaltanor.android.ui.client

import B0.ActivityBinding
import B0.AreaChartEditorAddBinding
import H.ContextCompatHelper
import J7.ViewFinder
import Q4.LoadingDialogHolder
import R4.ToolbarBinding
import U4.BaseActivity
import V4.QuestionnaireStepFragment
import V4.SubmitCallback
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.CommonUtil
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import d4.JsonParser
import i5.Analytics
import i5.AppPrefs
import j5.ApiClient
import u7.Subscribe
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.regex.Pattern
import org.greenrobot.eventbus.ThreadMode

class QuestionnaireActivity : BaseActivity() {

    /**
     * 步驟列表
     */
    var steps = listOf<Int>()

    /**
     * 導航步驟
     * @param forward
     * @param backward
     */
    fun navigateStep(forward: Boolean = false, backward: Boolean = false) {

        // forward wins when both flags are set, and with neither flag nothing changes. currentStep
        // holds a step number, not a position, so its position in steps is looked up first; with
        // steps [1, 2, 3, 4] and currentStep 2, forward gives index 2 and step 3.
        when {
            forward -> {
                // If currentStep is not in steps, indexOf gives -1, so forward lands on the first
                // step, while backward gets -2 and changes nothing.
                val index = steps.indexOf(currentStep) + 1
                // At the last step the index equals the size, so currentStep stays put instead of
                // reading past the end.
                if (steps.size != index) {
                    currentStep = steps[index]
                }
            }
            backward -> {
                val index = steps.indexOf(currentStep) - 1
                if (index >= 0) {
                    currentStep = steps[index]
                }
            }
        }

    }

    /**
     * 繫結UI
     */
    lateinit var binding: ActivityBinding

    /**
     * 顯示步驟畫面
     * @param forward
     * @param backward
     */
    fun showStepFragment(forward: Boolean = false, backward: Boolean = false) {

        // A new QuestionnaireStepFragment replaces whatever is in the content container on every
        // call. Forward and backward slide in from opposite sides, and the first call from
        // onCreate has no animation.
        val transaction = supportFragmentManager.beginTransaction().apply {
            when {
                forward -> {
                    setCustomAnimations(
                        R.anim.anim_push_left_in,
                        R.anim.anim_push_left_out
                    )
                }
                backward -> {
                    setCustomAnimations(
                        R.anim.anim_push_right_in,
                        R.anim.anim_push_right_out
                    )
                }
            }
            replace(
                R.id.content,
                QuestionnaireStepFragment()
            )
        }

        // commitAllowingStateLoss commits even after the activity state has been saved, where a
        // plain commit would throw; the change may then be lost if that state is restored.
        transaction.commitAllowingStateLoss()

        // The button is recomputed for the current currentStep, so callers must move currentStep
        // before calling this.
        updateButtonState()

    }

    /**
     * 驗證項目
     * @param item
     * @param validateString
     * @param validateInteger
     * @param stringValue
     * @param integerValue
     */
    fun validateItem(
        item: JsonModel.ValidationInfoItem?,
        validateString: Boolean = false,
        validateInteger: Boolean = false,
        stringValue: String? = null,
        integerValue: Int? = null
    ): Boolean {

        // A missing rule counts as a failure with no message, so submitStep stops at any field
        // whose validation_info entry is absent.
        if (item == null) {
            return false
        }

        // Rules run in a fixed order. The first one that fails shows its own content text in a
        // snackbar on the root layout and returns false. Only the kind of value being checked
        // counts: an integer call checks integerValue for null, and a string call checks
        // stringValue for null or empty.
        if (item.required != null && (validateInteger && integerValue == null || validateString && stringValue.isNullOrEmpty())) {
            CommonUtil.makeSnackBar(
                this,
                item.required.content,
                binding.root as RelativeLayout
            )
            return false
        }

        // With none of nullable, required_if or required_unless set, the regex is always applied.
        // An integer is matched through its decimal text, a missing value as "", and
        // Pattern.matches needs the whole string to match.
        if (item.nullable == null && item.required_if == null && item.required_unless == null && item.regex != null) {
            if (!Pattern.matches(item.regex.details ?: "", stringValue ?: integerValue?.toString() ?: "")) {
                CommonUtil.makeSnackBar(
                    this,
                    item.regex.content,
                    binding.root as RelativeLayout
                )
                return false
            }
        }

        // With nullable set, the regex applies only when a value was given, so a null integer or
        // an empty string passes this check.
        if (item.nullable != null && (validateInteger && integerValue != null || validateString && !stringValue.isNullOrEmpty()) && item.regex != null) {
            if (!Pattern.matches(item.regex.details ?: "", stringValue ?: integerValue?.toString() ?: "")) {
                CommonUtil.makeSnackBar(
                    this,
                    item.regex.content,
                    binding.root as RelativeLayout
                )
                return false
            }
        }

        if (item.before_or_equal != null && !stringValue.isNullOrEmpty()) {
            // Both dates use the yyyy-MM-dd format. An input equal to the reference date passes,
            // and only a later date is rejected. An empty value has no date to compare.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val inputDate = sdf.parse(stringValue)
            val refDate = sdf.parse(item.before_or_equal.details)
            if (inputDate > refDate) {
                CommonUtil.makeSnackBar(
                    this,
                    item.before_or_equal.content,
                    binding.root as RelativeLayout
                )
                return false
            }
        }

        if (item.required_if != null) {
            // The request is turned into JSON and back into a map, so the field named in the rule
            // can be looked up by its JSON key at run time.
            val json = JsonParser().toJson(
                JsonModel.ReqRegister::class.java,
                registerRequest
            )
            val map = JsonParser().fromJson(HashMap::class.java, json) as HashMap<String?, Any?>
            // details is a comma-separated list: the first entry names another field, and the rest
            // are values of that field which make this one required. With
            // "client_employment_status,employed,self-employed" and status "employed", the entry
            // at i = 1 matches, so an empty value fails with the required_if message.
            val conditions = item.required_if.details?.split(",")
            val condition = map[conditions?.get(0)]
            if (condition != null) {
                // With only the field name in details, endIndex is 0 and the loop 1..0 runs no
                // times, so nothing is enforced.
                val endIndex = if (conditions != null) conditions.size - 1 else 1
                for (i in 1..endIndex) {
                    // skipValidation is true when the entry at i matches the other field's value.
                    // A Double from the JSON map is compared by its integer part, so 2.0 matches
                    // "2".
                    var skipValidation = condition is Double && conditions?.get(i)?.toInt() == condition.toInt()
                    if (condition is Int && conditions?.get(i)?.toInt() == condition) {
                        skipValidation = true
                    }
                    if (condition is String && condition.toString() == conditions?.get(i).toString()) {
                        skipValidation = true
                    }
                    if (skipValidation && (validateInteger && integerValue == null || validateString && stringValue.isNullOrEmpty())) {
                        CommonUtil.makeSnackBar(
                            this,
                            item.required_if.content,
                            binding.root as RelativeLayout
                        )
                        return false
                    }
                    // A matching entry also applies the regex, whether or not nullable is set.
                    if (skipValidation && item.regex != null && !Pattern.matches(item.regex.details ?: "", stringValue ?: integerValue?.toString() ?: "")) {
                        CommonUtil.makeSnackBar(
                            this,
                            item.regex.content,
                            binding.root as RelativeLayout
                        )
                        return false
                    }
                }
            }
        }

        if (item.required_unless != null) {
            val json = JsonParser().toJson(
                JsonModel.ReqRegister::class.java,
                registerRequest
            )
            val map = JsonParser().fromJson(HashMap::class.java, json) as HashMap<String?, Any?>
            // details has the same layout as for required_if: the other field's name first, then
            // the values that exempt this field.
            val conditions = item.required_unless.details?.split(",")
            val condition = map[conditions?.get(0)]
            if (condition != null) {
                val endIndex = if (conditions != null) conditions.size - 1 else 1
                // The field is required only when its value differs from every listed value.
                var skipValidation = (conditions?.size ?: 0) > 1
                for (i in 1..endIndex) {
                    if (condition is Double) {
                        if (conditions?.get(i)?.toInt() == condition.toInt()) {
                            skipValidation = false
                        }
                    }
                    if (condition is Int) {
                        if (conditions?.get(i)?.toInt() == condition) {
                            skipValidation = false
                        }
                    }
                    if (condition is String) {
                        if (condition.toString() == conditions?.get(i).toString()) {
                            skipValidation = false
                        }
                    }
                }
                // With "client_employment_status,unemployed,retired" and status "employed", no
                // entry matches, so skipValidation stays true and an empty value fails with the
                // required_unless message. With status "retired", the field may stay empty and no
                // regex is applied here.
                if (skipValidation && (validateInteger && integerValue == null || validateString && stringValue.isNullOrEmpty())) {
                    CommonUtil.makeSnackBar(
                        this,
                        item.required_unless.content,
                        binding.root as RelativeLayout
                    )
                    return false
                }
                if (skipValidation && item.regex != null && !Pattern.matches(item.regex.details ?: "", stringValue ?: integerValue?.toString() ?: "")) {
                    CommonUtil.makeSnackBar(
                        this,
                        item.regex.content,
                        binding.root as RelativeLayout
                    )
                    return false
                }
            }
        }

        // Reached only when no rule failed.
        return true
    }

    /**
     * 驗證整數
     * @param item
     * @param value
     */
    fun validateInteger(item: JsonModel.ValidationInfoItem?, value: Int?): Boolean {
        // Integers count as missing only when null, and a regex matches against their decimal
        // text.
        return validateItem(item, validateInteger = true, integerValue = value)
    }

    /**
     * 驗證字串
     * @param item
     * @param value
     */
    fun validateString(item: JsonModel.ValidationInfoItem?, value: String?): Boolean {
        // Strings count as missing when null or empty.
        return validateItem(item, validateString = true, stringValue = value)
    }

    /**
     * 返回問卷
     */
    fun goBack() {

        // At the first step of the list, back leaves the page. Any other step moves back one and
        // slides the previous fragment in from the backward side.
        if (currentStep == steps.getOrNull(0)) {
            closePage()
        } else {
            navigateStep(backward = true)
            showStepFragment(backward = true)
        }

    }

    /**
     * 提交問卷
     */
    fun submitStep() {

        // formValid comes from updateButtonState, so tapping a disabled-looking button does
        // nothing and shows no message.
        if (!formValid) {
            return
        }

        // Each step checks its own fields in the order listed and stops at the first failure,
        // whose message validateItem has already shown. A step number with no branch here skips
        // validation.
        when (currentStep) {
            0 -> {
                if (!validateString(App.clientQuestionnaireStatus?.validation_info?.client_employment_status, registerRequest.client_employment_status)) return
                if (!validateString(App.clientQuestionnaireStatus?.validation_info?.client_job_nature, registerRequest.client_job_nature)) return
                if (!validateString(App.clientQuestionnaireStatus?.validation_info?.client_employer_name, registerRequest.client_employer_name)) return
                if (!validateString(App.clientQuestionnaireStatus?.validation_info?.client_employer_address, registerRequest.client_employer_address)) return
                if (!validateString(App.clientQuestionnaireStatus?.validation_info?.client_employer_tel, registerRequest.client_employer_tel)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_career_experience, registerRequest.client_career_experience)) return
            }
            1 -> {
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_annual_income, registerRequest.client_annual_income)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_net_current_assets, registerRequest.client_net_current_assets)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_expected_inv_amount, registerRequest.client_expected_inv_amount)) return
                if (!validateString(App.clientQuestionnaireStatus?.validation_info?.client_inv_knowledge, registerRequest.client_inv_knowledge)) return
            }
            2 -> {
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_inv_exp_exchange, registerRequest.client_inv_exp_exchange)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_inv_exp_option, registerRequest.client_inv_exp_option)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_inv_exp_securities, registerRequest.client_inv_exp_securities)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_inv_exp_futures, registerRequest.client_inv_exp_futures)) return
            }
            3 -> {
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_inv_exp_fund, registerRequest.client_inv_exp_fund)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_inv_exp_bonds, registerRequest.client_inv_exp_bonds)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_inv_exp_commodity, registerRequest.client_inv_exp_commodity)) return
                if (!validateInteger(App.clientQuestionnaireStatus?.validation_info?.client_inv_exp_other, registerRequest.client_inv_exp_other)) return
            }
            4 -> {
                if (!validateString(App.clientQuestionnaireStatus?.validation_info?.client_signature, registerRequest.client_signature)) return
            }
        }

        // Every steps list set in onCreate ends with 4, so the request is sent only from the
        // signature step.
        if (currentStep == steps.last()) {

            Analytics.logEvent("questionnaire_submit")

            // Any dialog already in the shared holder is dismissed before a new one replaces it.
            LoadingDialogHolder.get().dialog?.dismiss()
            LoadingDialogHolder.get().dialog = LoadingView(this@QuestionnaireActivity)
            LoadingDialogHolder.get().dialog?.show()
            // client_id is filled in from the stored preferences only at send time. SubmitCallback
            // then handles the response for this activity.
            registerRequest.client_id = AppPrefs.getClientId()
            val body = ApiClient.toBody(registerRequest)
            ApiClient.getApi().clientQuestionnaire(body).enqueue(SubmitCallback(this@QuestionnaireActivity))

        } else {
            // A middle step passed validation, so the next step in the list is shown with the
            // forward animation.
            navigateStep(forward = true)
            showStepFragment(forward = true)
        }

    }

    /**
     * 設置加載狀態
     * @param loading
     */
    fun setLoadingState(loading: Boolean) {
        // While loading, the footer's main view shows and the content layout's extra view hides;
        // when loading ends this reverses, so the two never show at once.
        val loadingLayout = (binding.footerLayout as AreaChartEditorAddBinding).mainView as LinearLayout
        loadingLayout.visibility = if (loading) View.VISIBLE else View.GONE
        ((binding.contentLayout as AreaChartEditorAddBinding).extraView as LinearLayout).visibility =
            if (!loading) View.VISIBLE else View.GONE
    }

    /**
     * 複寫返回鍵點擊事件
     */
    override fun onBackPressed() {
        // System back takes the same path as the toolbar back icon, stepping back through the
        // questionnaire instead of finishing at once.
        goBack()
    }

    /**
     * 當被創建的時候
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The companion keeps this instance so other code can reach the running activity.
        instance = this

        // Companion fields outlive the activity, so answers from an earlier visit are cleared here
        // before any step is shown.
        registerRequest = JsonModel.ReqRegister()

        // The saved "questionnaire_list" response supplies the list kept in the companion.
        questionnaireList = AppPrefs.getResponse("questionnaire_list").questionnaire_list

        // The option decides which steps are shown; "exp_info", for example, gives [1, 2, 3, 4]
        // and starts at step 1. Any other option has no steps to show, so the page closes.
        when (App.clientQuestionnaireStatus?.option) {
            "all" -> {
                steps = listOf(0, 1, 2, 3, 4)
            }
            "exp_info" -> {
                steps = listOf(1, 2, 3, 4)
            }
            "career_info" -> {
                steps = listOf(0, 4)
            }
            else -> {
                finish()
                return
            }
        }

        // The questionnaire starts at the first step of the chosen list, for example 0 for "all"
        // and "career_info".
        currentStep = steps[0]

        // The layout is inflated with no parent. The root becomes the content view only after
        // every required child is found.
        val view = layoutInflater.inflate(R.layout.activity_questionnaire, null, false)
        // Bind the child views by hand; the id that was not found ends up in the error message
        var missingId = R.id.content_layout
        val contentView = ViewFinder.findChildViewById(view, R.id.content_layout)
        if (contentView != null) {
            val contentLayout = AreaChartEditorAddBinding.bindContent(contentView)
            missingId = R.id.content
            if (ViewFinder.findChildViewById(view, R.id.content) as FrameLayout? != null) {
                missingId = R.id.footer_layout
                val footerView = ViewFinder.findChildViewById(view, R.id.footer_layout)
                if (footerView != null) {
                    val footerLayout = AreaChartEditorAddBinding.bindFooter(footerView)
                    missingId = R.id.toolbar
                    val toolbarView = ViewFinder.findChildViewById(view, R.id.toolbar)
                    if (toolbarView != null) {
                        val toolbar = ToolbarBinding.bind(toolbarView)
                        val root = view as RelativeLayout
                        // The content, footer and toolbar bindings are bundled so the rest of the
                        // class reaches them through binding.
                        binding = ActivityBinding(root, contentLayout, footerLayout, toolbar, 11)
                        setContentView(root)

                        setupToolbar(binding.toolbar as ToolbarBinding, getString(R.string.questionnaire))
                        setupToolbarNavigation(binding.toolbar as ToolbarBinding, true, true, false)

                        // The toolbar back image runs the same goBack as system back.
                        CommonUtil.setOnClick((binding.toolbar as ToolbarBinding).backImage as AppCompatImageView) { goBack() }

                        (binding.contentLayout as AreaChartEditorAddBinding).apply {
                            // The content layout's main view serves as the continue or submit
                            // button, whose text and background updateButtonState later switches.
                            // The second button is hidden.
                            val submitButton = mainView as AppCompatButton
                            submitButton.text = getString(R.string.continue_)
                            CommonUtil.setOnClick(submitButton) { submitStep() }
                            (secondView as AppCompatButton).visibility = View.GONE
                        }

                        // The first step is shown without animation, which also sets the initial
                        // button state.
                        showStepFragment()
                        return
                    }
                }
            }
        }

        // Reached only when one of the four views is missing. missingId then names the first one
        // not found.
        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(missingId)))

    }

    /**
     * 複寫當事件更新
     * @param state
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        // Other strings on the bus are ignored; only "onFieldUpdate" recomputes the button.
        if (state == "onFieldUpdate") {
            updateButtonState()
        }
    }

    /**
     * Update submit button state based on form validation
     */
    fun updateButtonState() {

        // An exception ends the update early and is ignored, so whatever was already set stays as
        // it was.
        try {

            // Each step lists the fields it needs before the button is enabled. Step numbers
            // outside 0..4 count as valid.
            formValid = when (currentStep) {
                0 -> {
                    // Status "student" needs only the status and career experience, while
                    // "employed" or "self-employed" also needs job nature and the three employer
                    // fields. A null status takes the first branch and fails.
                    if(registerRequest.client_employment_status != "employed" && registerRequest.client_employment_status != "self-employed") {
                        !registerRequest.client_employment_status.isNullOrEmpty() && registerRequest.client_career_experience != null
                    } else {
                        !registerRequest.client_job_nature.isNullOrEmpty()
                                && !registerRequest.client_employer_name.isNullOrEmpty()
                                && !registerRequest.client_employer_address.isNullOrEmpty()
                                && !registerRequest.client_employer_tel.isNullOrEmpty()
                                && registerRequest.client_career_experience != null
                    }
                }
                1 -> {
                    // client_inv_knowledge only has to be non-null here, so an empty string still
                    // enables the button. The integer answers just need a value.
                    registerRequest.client_annual_income != null
                            && registerRequest.client_net_current_assets != null
                            && registerRequest.client_expected_inv_amount != null
                            && registerRequest.client_inv_knowledge != null
                }
                2 -> {
                    registerRequest.client_inv_exp_exchange != null
                            && registerRequest.client_inv_exp_option != null
                            && registerRequest.client_inv_exp_securities != null
                            && registerRequest.client_inv_exp_futures != null
                }
                3 -> {
                    registerRequest.client_inv_exp_fund != null
                            && registerRequest.client_inv_exp_bonds != null
                            && registerRequest.client_inv_exp_commodity != null
                            && registerRequest.client_inv_exp_other != null
                }
                4 -> {
                    !registerRequest.client_signature.isNullOrEmpty()
                }
                else -> true
            }

            val submitButton = (binding.contentLayout as AreaChartEditorAddBinding).mainView as AppCompatButton
            // Step 4 is the last step in every list, so it alone gets the submit label.
            if (currentStep == 4) {
                submitButton.text = getString(R.string.submit)
            } else {
                submitButton.text = getString(R.string.continue_)
            }
            // The tag remembers the current background so it is only replaced when the state changes
            if (submitButton.tag != (if (formValid) R.drawable.bg_button_enabled else R.drawable.bg_button_disabled)) {
                submitButton.background = ContextCompatHelper.getDrawable(
                    this@QuestionnaireActivity,
                    if (formValid) R.drawable.bg_button_enabled else R.drawable.bg_button_disabled
                )
                submitButton.tag = if (formValid) R.drawable.bg_button_enabled else R.drawable.bg_button_disabled
            }

        } catch (e: Exception) {
        }

    }

    /**
     * Companion fields live for the whole process, beyond any one activity, and are shared with
     * other classes.
     */
    companion object {

        /**
         * Set in onCreate, so it holds the most recently created activity.
         */
        var instance: QuestionnaireActivity? = null

        /**
         * Written by updateButtonState and read by submitStep before any rule is checked.
         */
        var formValid = false
        var questionnaireList: JsonModel.QuestionnaireList?=null

        var bitmap: Bitmap? = null

        /**
         * 當前步驟
         */
        var currentStep = 0

        /**
         * Answers for all steps collect here. The button check, rule validation and the submitted
         * body all read it.
         */
        var registerRequest = JsonModel.ReqRegister()

    }

}
