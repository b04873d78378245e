/*
 * Runs a multi-step registration wizard and a registration status check inside one activity, with
 * nearly all wizard state kept in companion-object fields that the step fragments and network
 * callbacks can reach without a reference to this instance. initSteps builds a sorted list of step
 * numbers from stepMap. showStep swaps in the fragment for the current step. updateNextButton
 * recomputes whether the current step's required fields are filled each time an "onFieldUpdate"
 * string arrives on EventBus. onNextClick picks a validation group for the step, fetches that
 * group's server rules if they are not cached, and checks each field through checkField; it then
 * opens a confirmation sheet, submits, loads the terms, or advances with changeStep followed by
 * showStep.
 */
package com.jaltanor.android.ui.register

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import api.ApiClient
import base.BaseActivity
import base.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.jaltanor.android.App
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent
import databinding.RegisterBinding
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import progress.LoadingDialogHolder
import steps.AddressFragment
import steps.ApplyInfoCallback
import steps.ApplyRegisterCallback
import steps.ApplyStatusCallback
import steps.ApplyTermsCallback
import steps.NationalityFragment
import steps.PersonalFragment
import steps.SurveyFragment
import steps.TermsFragment
import steps.ValidateCallback
import tracker.AnalyticsTracker
import util.Analytics
import util.AppPrefs
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.regex.Pattern

/**
 * Only the view binding is an instance field; every other piece of wizard state lives in the
 * companion object, so it outlives a single activity instance and is reset by hand in onCreate.
 */
class RegisterActivity : BaseActivity() {

    /**
     * Assigned in onCreate after the shared state is reset. updateNextButton reads it inside a
     * try, so a call that arrives before assignment ends silently in the catch.
     */
    private lateinit var binding: RegisterBinding

    companion object {
        /**
         * Set to the newest activity in onCreate and not cleared anywhere in this class.
         */
        var instance: RegisterActivity? = null
        /**
         * Either "client_register" for the full wizard or "client_register_status" for the status
         * check. onCreate reads it from the extras, and initSteps, showStep, updateNextButton and
         * onNextClick branch on it.
         */
        var type = "client_register"
        /**
         * A step number taken from stepList (0 to 18), not an index into it. changeStep moves it
         * to a neighbouring entry, and showStep, updateNextButton and onNextClick switch on it.
         */
        var step = 0
        /**
         * Written by showStep: true unless the last move was backward only.
         */
        var isForward = false
        /**
         * Result of the most recent updateNextButton pass. onNextClick returns at once while it is
         * false.
         */
        var isNextEnabled = false

        /**
         * Reset to null in onCreate; this class does not read them otherwise.
         */
        var selectedCountry: Int? = null
        var selectedProvince: Int? = null
        var selectedCity: Int? = null

        /**
         * Kept ascending with each step once. initSteps builds it, and updateNextButton at step 6
         * removes or re-adds steps 12 and 13, so its last entry can change while the wizard runs.
         */
        var stepList = ArrayList<Int>()

        // Steps that belong to each field group
        val stepMap: LinkedHashMap<String, List<Int>> = linkedMapOf(
            "client_register_status" to listOf(0),
            "client_nationality" to listOf(0),
            "client_gender" to listOf(1),
            "client_full_name" to listOf(1),
            "client_dob" to listOf(2),
            "client_gov_id_number" to listOf(2, 9, 10), // 证件
            "client_mobile_tel" to listOf(3),
            "client_email" to listOf(4),
            "client_wechat" to listOf(5),
            "client_qq" to listOf(5),
            "client_residence" to listOf(6, 12, 13),
            "client_mail_country" to listOf(7),
            "client_bank_country" to listOf(8, 9, 11),
            "client_questionnaire" to listOf(14, 15, 16, 17), //问卷
            "client_signature" to listOf(18), //电子签章
        )

        /**
         * The single request that every step fills in. onCreate rebuilds it, submitRegister and
         * submitInfo send it, and checkField serializes it to look up the fields named in
         * required_if and required_unless rules.
         */
        var reqRegister = JsonModel.ReqRegister()
        /**
         * Filled at step 0 of the status check and sent as it is to applyStatus by onNextClick.
         */
        var reqRegisterStatus = JsonModel.ReqRegisterStatus()
        /**
         * The stepMap keys that initSteps includes in the status flow. With only
         * "client_register_status", the status flow starts with step 0 alone.
         */
        var statusKeys = arrayListOf("client_register_status")
        /**
         * Image holders reset to null in onCreate; this class does not read them otherwise.
         */
        var frontBitmap: Bitmap? = null
        var backBitmap: Bitmap? = null
        var bankCardBitmap: Bitmap? = null
        var residenceProofBitmap: Bitmap? = null
        var signatureBitmap: Bitmap? = null

        /**
         * Taken from the stored basic data in onCreate.
         */
        var questionnaireList: JsonModel.QuestionnaireList? = null

        /**
         * The five country lists are parallel. onCreate fills them from the same country_info
         * entry in one pass, so index i refers to the same country in each list.
         */
        var countryIds = ArrayList<String>() //国家id
        var countryNames = ArrayList<String>() //国家名称
        var countryCodes = ArrayList<String>() //国家code
        var telCodes = ArrayList<String>() //国家电话区号
        var telCodeNames = ArrayList<String>() //国家电话区号 国家名称
        /**
         * banks and bankNames are parallel lists in the iteration order of the stored bank map:
         * key in one list, display value at the same index in the other.
         */
        var banks = ArrayList<String>() //银行id
        var bankNames = ArrayList<String>() //银行名称
        /**
         * Replaced wholesale by the stored maps in onCreate.
         */
        var provinces = LinkedHashMap<String, String>()
        var cities = LinkedHashMap<String, String>()

        /**
         * Stays null until the terms are loaded. While it is null, onNextClick requests the terms
         * before moving onto step 18.
         */
        var termsList: JsonModel.ResRegisterTerms? = null
        /**
         * identityConfirmed alone enables Next on step 9, and addressConfirmed alone enables it on
         * step 12; onCreate resets both.
         */
        var identityConfirmed = false
        var addressConfirmed = false
        /**
         * True when no broker id came in the extras, whether it is missing or empty.
         */
        var withoutBroker = false

        // Validation rules per validation group, filled in by the server
        val validations = arrayListOf<JsonModel.ValidationInfo?>(null, null, null, null, null, null)

        /**
         * For "client_register" every step in stepMap is taken; for "client_register_status" only
         * the steps of keys listed in statusKeys. Because several keys share steps (9 comes from
         * both client_gov_id_number and client_bank_country), the list is sorted and
         * de-duplicated. For example, the register flow yields 0 through 18 once each. Any other
         * type leaves the list empty, and stepList[0] then throws.
         */
        fun initSteps() {
            stepList = ArrayList()
            if (type == "client_register") {
                for ((_, value) in stepMap) {
                    stepList.addAll(value)
                }
            } else if (type == "client_register_status") {
                for ((key, value) in stepMap) {
                    if (statusKeys.contains(key)) {
                        stepList.addAll(value)
                    }
                }
            }
            // Sorting before distinct keeps the surviving entries ascending, because distinct
            // keeps first occurrences in list order.
            stepList.sort()
            // distinct returns a new list, so it is copied back into the same stepList object
            // rather than replacing the reference.
            val distinctSteps = stepList.distinct()
            stepList.clear()
            stepList.addAll(distinctSteps)
            // The wizard starts on the lowest step, which is 0 for both types with the default
            // statusKeys.
            step = stepList[0]
        }
    }

    /**
     * Moves one entry back in stepList, and ignores the press on the first entry.
     * super.onBackPressed is never called, so a back press never closes the activity from here.
     */
    override fun onBackPressed() {
        // No way back from the status result step
        if (type == "client_register_status" && stepList.getOrNull(1) == step) return

        if (step != stepList.first()) {
            // changeStep must run first, because showStep picks the fragment from the updated
            // step; backward selects the reverse animations.
            changeStep(backward = true)
            showStep(backward = true)
        }
    }

    /**
     * Resets the shared companion state before anything reads it, since those fields keep values
     * from any earlier registration run. It then reads the extras, builds the step list, loads the
     * lookup data, inflates the layout and prefetches the first validation group.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        try {
            // Any exception from registering with EventBus is swallowed, so a failure here does
            // not stop the screen from opening.
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }

        // Fresh request objects, so answers from an earlier run are not resubmitted.
        reqRegister = JsonModel.ReqRegister()
        reqRegisterStatus = JsonModel.ReqRegisterStatus()
        selectedCountry = null
        selectedProvince = null
        selectedCity = null
        frontBitmap = null
        backBitmap = null
        bankCardBitmap = null
        residenceProofBitmap = null
        termsList = null
        signatureBitmap = null

        identityConfirmed = false
        EventBus.getDefault().post("onFieldUpdate")
        addressConfirmed = false
        EventBus.getDefault().post("onFieldUpdate")

        // Falls back to the full registration flow when the extra is absent.
        type = getExtraBundle().getString("type", "client_register")
        reqRegister.client_apply_referral_token = getExtraBundle().getString("client_apply_referral_token")
        reqRegister.client_broker_id = getExtraBundle().getString("client_broker_id")
        // The referral token and broker id go straight into the request, so they are sent with the
        // later validation and submit calls.
        withoutBroker = reqRegister.client_broker_id.isNullOrEmpty()

        // Runs after type is read, because the step list depends on it.
        initSteps()

        // Set data
        val basic = AppPrefs.getBasic("countryInfo", "province", "city", "bank", "questionnaire_list")
        // New lists rather than clearing the old ones, so entries from a previous run are not
        // appended to.
        countryIds = ArrayList()
        countryNames = ArrayList()
        countryCodes = ArrayList()
        telCodes = ArrayList()
        telCodeNames = ArrayList()
        basic.country_info.forEach { item ->
            countryIds.add(item.country_id)
            countryNames.add(item.country_name ?: "")
            // A null country code becomes an empty entry instead of being skipped, which keeps the
            // parallel lists the same length.
            countryCodes.add(item.country_code?.lowercase() ?: "")
            // For example, tel_code 44 gives "+44" here and "+44" followed by the country name in
            // telCodeNames.
            telCodes.add("+${item.tel_code}")
            telCodeNames.add("+${item.tel_code} ${item.country_name}")
        }
        provinces = basic.province
        cities = basic.city
        banks = ArrayList()
        bankNames = ArrayList()
        // Keys and values are split into two lists in the map's iteration order.
        basic.bank.forEach { (key, value) ->
            banks.add(key)
            bankNames.add(value)
        }
        questionnaireList = basic.questionnaire_list

        // Init
        binding = RegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Toolbar
        com.bumptech.glide.d_2.m(binding.toolbar.back) { backClicked() }

        // Footer
        binding.footer.btnNext.text = getString(2131952217)
        com.bumptech.glide.d_2.m(binding.footer.btnNext) { onNextClick() }
        // The footer back button stays hidden; going back uses the toolbar button or the system
        // back, both through onBackPressed.
        binding.footer.btnBack.visibility = View.GONE

        // Init
        when (step) {
            // Prefetches the rules of the validation group that the starting step belongs to. It
            // uses the same step-to-group mapping as onNextClick: 0, 1 to 7, 8, 9 to 13, 14 to 17
            // and 18 map to groups 0 to 5.
            0 -> requestValidation(0)
            1, 2, 3, 4, 5, 6, 7 -> requestValidation(1)
            8 -> requestValidation(2)
            9, 10, 11, 12, 13 -> requestValidation(3)
            14, 15, 16, 17 -> requestValidation(4)
            18 -> requestValidation(5)
        }
        // No direction flags, so no animation is set and isForward becomes true.
        showStep()
    }

    private fun backClicked() {
        onBackPressed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        if (state == "onFieldUpdate") {
            updateNextButton()
        }
    }

    /**
     * Checks reqRegister, or reqRegisterStatus on the status check's first step, for the fields
     * the current step needs, then restyles and relabels Next. Step 5 and any step without a case
     * count as complete. Some branches also change shared state: step 0 and step 6 clear cached
     * validation groups, and step 6 edits stepList. Any exception is swallowed, leaving the button
     * as it was.
     */
    fun updateNextButton() {
        try {
            var enabled = false
            when (step) {
                0 -> {
                    // Choosing a nationality changes what requestValidation sends, so groups 1 to
                    // 5 are dropped and refetched on demand; group 0 is kept.
                    for (i in 1 until 6) {
                        validations[i] = null
                    }
                    if (type == "client_register") {
                        if (reqRegister.client_nationality != null) {
                            enabled = true
                        }
                    } else if (type == "client_register_status") {
                        // The status check needs the trailing ID digits, the phone code and the
                        // phone number together.
                        if (!reqRegisterStatus.client_gov_id_last_few_number.isNullOrEmpty()
                            && !reqRegisterStatus.client_mobile_tel_code.isNullOrEmpty()
                            && !reqRegisterStatus.client_mobile_tel.isNullOrEmpty()
                        ) {
                            enabled = true
                        }
                    }
                }

                1 -> {
                    if (!reqRegister.client_gender.isNullOrEmpty() && !reqRegister.client_full_name.isNullOrEmpty()) {
                        enabled = true
                    }
                }

                2 -> {
                    if (!reqRegister.client_dob.isNullOrEmpty() && !reqRegister.client_gov_id_number.isNullOrEmpty()) {
                        enabled = true
                    }
                }

                3 -> {
                    if (!reqRegister.client_mobile_tel_code.isNullOrEmpty()
                        && !reqRegister.client_mobile_tel.isNullOrEmpty()
                    ) {
                        enabled = true
                    }
                }

                4 -> enabled = !reqRegister.client_email.isNullOrEmpty()

                6 -> {
                    // Identity and residence address the same: the address document steps are skipped
                    if (reqRegister.client_address_identity_same == 1
                        && stepList.contains(12) && stepList.contains(13)
                    ) {
                        // On this ArrayList<Int>, remove takes the element, so the values 12 and
                        // 13 are removed, not the entries at those indexes.
                        stepList.remove(12)
                        stepList.remove(13)
                    } else if (reqRegister.client_address_identity_same == 0
                        && !stepList.contains(12) && !stepList.contains(13)
                    ) {
                        // Re-adding at the end breaks the order, so the list is sorted and
                        // de-duplicated again, as in initSteps.
                        stepList.add(12)
                        stepList.add(13)
                        stepList.sort()
                        val distinctSteps = stepList.distinct()
                        stepList.clear()
                        stepList.addAll(distinctSteps)
                    }
                    // When nationality is not 1, residence 1 needs province, city and address; any
                    // other non-null residence needs only the address.
                    if (reqRegister.client_nationality != 1) {
                        if (reqRegister.client_residence != 1) {
                            if (reqRegister.client_residence != null && !reqRegister.client_address.isNullOrEmpty()) {
                                enabled = true
                            }
                        } else if (!reqRegister.client_province.isNullOrEmpty()
                            && !reqRegister.client_city.isNullOrEmpty()
                            && !reqRegister.client_address.isNullOrEmpty()
                        ) {
                            enabled = true
                        }
                    } else if (reqRegister.client_address_identity_same != null) {
                        for (i in 2 until 6) {
                            validations[i] = null
                        }
                        if (reqRegister.client_residence != 1) {
                            if (reqRegister.client_residence != null && !reqRegister.client_address.isNullOrEmpty()) {
                                enabled = true
                            }
                        } else if (!reqRegister.client_province.isNullOrEmpty()
                            && !reqRegister.client_city.isNullOrEmpty()
                            && !reqRegister.client_address.isNullOrEmpty()
                        ) {
                            enabled = true
                        }
                    }
                }

                // Mail country 1 needs province, city and address; any other non-null mail country
                // needs only the address.
                7 -> {
                    if (reqRegister.client_mail_country != 1) {
                        if (reqRegister.client_mail_country != null && !reqRegister.client_mail_address.isNullOrEmpty()) {
                            enabled = true
                        }
                    } else if (!reqRegister.client_mail_province.isNullOrEmpty()
                        && !reqRegister.client_mail_city.isNullOrEmpty()
                        && !reqRegister.client_mail_address.isNullOrEmpty()
                    ) {
                        enabled = true
                    }
                }

                // Bank country 1 needs province, city, branch, bank and account number; any other
                // non-null country needs bank name, account number and the rem code instead.
                8 -> {
                    if (reqRegister.client_bank_country != 1) {
                        if (reqRegister.client_bank_country != null
                            && !reqRegister.client_bank_name.isNullOrEmpty()
                            && !reqRegister.client_bank_account_number.isNullOrEmpty()
                            && !reqRegister.client_bank_rem_code.isNullOrEmpty()
                        ) {
                            enabled = true
                        }
                    } else if (!reqRegister.client_bank_province.isNullOrEmpty()
                        && !reqRegister.client_bank_city.isNullOrEmpty()
                        && !reqRegister.client_bank_branch.isNullOrEmpty()
                        && !reqRegister.client_bank.isNullOrEmpty()
                        && !reqRegister.client_bank_account_number.isNullOrEmpty()
                    ) {
                        enabled = true
                    }
                }

                9 -> enabled = identityConfirmed

                10 -> {
                    // Nationality 1 or 84 needs both sides of the government ID; any other value,
                    // including null, needs the passport cover and content pages.
                    if (reqRegister.client_nationality != 1 && reqRegister.client_nationality != 84) {
                        if (!reqRegister.client_passport_copy_cover.isNullOrEmpty()
                            && !reqRegister.client_passport_copy_content.isNullOrEmpty()
                        ) {
                            enabled = true
                        }
                    } else if (!reqRegister.client_gov_id_copy.isNullOrEmpty()
                        && !reqRegister.client_gov_id_copy_back.isNullOrEmpty()
                    ) {
                        enabled = true
                    }
                }

                11 -> enabled = !reqRegister.client_bank_atmcard_copy.isNullOrEmpty()

                12 -> enabled = addressConfirmed

                13 -> enabled = !reqRegister.client_residence_proof.isNullOrEmpty()

                // "employed" and "self-employed" need the job nature, the employer's name, address
                // and phone, and career experience. Any other non-empty status needs only career
                // experience. A null status takes the first branch and fails its emptiness check.
                14 -> {
                    if (reqRegister.client_employment_status != "employed"
                        && reqRegister.client_employment_status != "self-employed"
                    ) {
                        if (!reqRegister.client_employment_status.isNullOrEmpty()
                            && reqRegister.client_career_experience != null
                        ) {
                            enabled = true
                        }
                    } else if (!reqRegister.client_job_nature.isNullOrEmpty()
                        && !reqRegister.client_employer_name.isNullOrEmpty()
                        && !reqRegister.client_employer_address.isNullOrEmpty()
                        && !reqRegister.client_employer_tel.isNullOrEmpty()
                        && reqRegister.client_career_experience != null
                    ) {
                        enabled = true
                    }
                }

                15 -> {
                    if (reqRegister.client_annual_income != null && reqRegister.client_net_current_assets != null
                        && reqRegister.client_expected_inv_amount != null && reqRegister.client_inv_knowledge != null
                    ) {
                        enabled = true
                    }
                }

                16 -> {
                    if (reqRegister.client_inv_exp_exchange != null && reqRegister.client_inv_exp_option != null
                        && reqRegister.client_inv_exp_securities != null && reqRegister.client_inv_exp_futures != null
                    ) {
                        enabled = true
                    }
                }

                17 -> {
                    if (reqRegister.client_inv_exp_fund != null && reqRegister.client_inv_exp_bonds != null
                        && reqRegister.client_inv_exp_commodity != null && reqRegister.client_inv_exp_other != null
                    ) {
                        enabled = true
                    }
                }

                18 -> enabled = !reqRegister.client_signature.isNullOrEmpty()

                else -> enabled = true
            }
            isNextEnabled = enabled

            // The tag remembers which drawable id was last applied, so the background is reloaded
            // only when the enabled state flips.
            if (binding.footer.btnNext.tag != (if (isNextEnabled) 2131230847 else 2131230849)) {
                binding.footer.btnNext.background =
                    ContextCompat.getDrawable(this, if (isNextEnabled) 2131230847 else 2131230849)
                binding.footer.btnNext.tag = if (isNextEnabled) 2131230847 else 2131230849
            }

            // The label depends on position. The status check's first step and its last step share
            // one label, the register flow's last step has its own, and step 6 switches label when
            // the address is marked the same as the identity while 13 is still the final step.
            val text = if (step == 0 && type == "client_register_status") {
                getString(2131952061)
            } else if (step == stepList.last()) {
                when (type) {
                    "client_register" -> getString(2131952290)
                    "client_register_status" -> getString(2131952061)
                    else -> ""
                }
            } else if (step == 6) {
                if (reqRegister.client_address_identity_same == 1 && stepList.last() == 13) {
                    getString(2131952061)
                } else {
                    getString(2131952217)
                }
            } else {
                getString(2131952217)
            }
            // The text is compared first so that it is assigned only when it actually changes.
            if (binding.footer.btnNext.text.toString() != text) {
                binding.footer.btnNext.text = text
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The loading view and the footer are never visible together: one is shown and the other
     * hidden.
     */
    fun setLoading(loading: Boolean) {
        binding.loading.root.visibility = if (loading) View.VISIBLE else View.GONE
        binding.footer.root.visibility = if (!loading) View.VISIBLE else View.GONE
    }

    /**
     * Colors the first stepNo of the five progress lines with color701 and the rest with color708.
     * For example, stepNo 3 colors line1 to line3 with color701 and line4 and line5 with color708.
     * Values outside 1 to 5 leave every line unchanged.
     */
    fun setStepColors(stepNo: Int) {
        val stepLine1 = binding.line1
        val stepLine2 = binding.line2
        val stepLine3 = binding.line3
        val stepLine4 = binding.line4
        val stepLine5 = binding.line5

        val color701 = ContextCompat.getColor(this, 2131099701)
        val color708 = ContextCompat.getColor(this, 2131099708)
        when (stepNo) {
            1 -> {
                stepLine1.setCardBackgroundColor(color701)
                stepLine2.setCardBackgroundColor(color708)
                stepLine3.setCardBackgroundColor(color708)
                stepLine4.setCardBackgroundColor(color708)
                stepLine5.setCardBackgroundColor(color708)
            }

            2 -> {
                stepLine1.setCardBackgroundColor(color701)
                stepLine2.setCardBackgroundColor(color701)
                stepLine3.setCardBackgroundColor(color708)
                stepLine4.setCardBackgroundColor(color708)
                stepLine5.setCardBackgroundColor(color708)
            }

            3 -> {
                stepLine1.setCardBackgroundColor(color701)
                stepLine2.setCardBackgroundColor(color701)
                stepLine3.setCardBackgroundColor(color701)
                stepLine4.setCardBackgroundColor(color708)
                stepLine5.setCardBackgroundColor(color708)
            }

            4 -> {
                stepLine1.setCardBackgroundColor(color701)
                stepLine2.setCardBackgroundColor(color701)
                stepLine3.setCardBackgroundColor(color701)
                stepLine4.setCardBackgroundColor(color701)
                stepLine5.setCardBackgroundColor(color708)
            }

            5 -> {
                stepLine1.setCardBackgroundColor(color701)
                stepLine2.setCardBackgroundColor(color701)
                stepLine3.setCardBackgroundColor(color701)
                stepLine4.setCardBackgroundColor(color701)
                stepLine5.setCardBackgroundColor(color701)
            }
        }
    }

    /**
     * Commits a new fragment for the current step's group, updates the progress lines, the step
     * bar and the toolbar, and then refreshes Next. The forward and backward flags only choose the
     * transition animations. A step outside 0 to 18 returns before anything is committed or
     * refreshed.
     */
    fun showStep(forward: Boolean = false, backward: Boolean = false) {
        // For example, showStep() with no flags gives true, and showStep(backward = true) gives
        // false.
        isForward = forward || !backward

        // Animations
        val fragmentManager = supportFragmentManager.beginTransaction()
        if (forward) {
            fragmentManager.setCustomAnimations(2130771981, 2130771982)
        } else if (backward) {
            fragmentManager.setCustomAnimations(2130771980, 2130771983)
        }

        // Set content
        val fragment: BaseFragment = when (step) {
            0 -> NationalityFragment()
            // Every step creates a new fragment instance, even within one group, so moving between
            // steps 1 and 2 also replaces the PersonalFragment.
            1, 2, 3, 4, 5, 6, 7 -> {
                setStepColors(1)
                PersonalFragment()
            }

            8 -> {
                setStepColors(2)
                PersonalFragment()
            }

            9, 10, 11, 12, 13 -> {
                setStepColors(3)
                AddressFragment()
            }

            14, 15, 16, 17 -> {
                setStepColors(4)
                SurveyFragment()
            }

            18 -> {
                setStepColors(5)
                TermsFragment()
            }

            else -> return
        }
        fragmentManager.replace(2131296740, fragment)
        // Allowing state loss lets the replacement go through even after the activity state is
        // saved, for example when a network callback advances the wizard late.
        fragmentManager.commitAllowingStateLoss()

        // INVISIBLE hides the step bar but keeps its layout space, and step 0 gets a root toolbar
        // with neither back nor menu.
        if (step == 0) {
            binding.stepBar.visibility = View.INVISIBLE
            initToolbar(binding.toolbar, isRoot = true)
            setToolbarButtons(binding.toolbar, showBack = false, showMenu = false)
        } else {
            // In the status flow the bar is not made visible here, so it keeps the state set on
            // step 0.
            if (type == "client_register") {
                binding.stepBar.visibility = View.VISIBLE
            }
            initToolbar(binding.toolbar, getString(if (type == "client_register") 2131952289 else 2131952313))
            // The status flow's second step gets no back button, in line with onBackPressed
            // refusing to leave that step. The early return still refreshes Next.
            if (type == "client_register_status" && stepList[1] == step) {
                setToolbarButtons(binding.toolbar, showBack = false, showLogo = false)
                updateNextButton()
                return
            }
            setToolbarButtons(binding.toolbar, showBack = true, showClose = true, showLogo = false)
        }

        updateNextButton()
    }

    /**
     * Shows either the e-mail confirmation sheet or the address confirmation sheet. Confirming
     * dismisses the sheet and advances with changeStep and showStep, while cancelling only
     * dismisses it. With both flags false nothing happens; with both true only the e-mail sheet
     * opens, because that branch always returns or throws.
     */
    fun showConfirmDialog(confirmEmail: Boolean = false, confirmAddress: Boolean = false) {
        if (confirmEmail) {
            // In the register flow, ends the previous MobclickAgent page, logs a screen_view and
            // starts the new page. Reopening the sheet while that screen is already current logs
            // nothing again.
            if (type == "client_register" && App.currentScreen != "register_s2_personal_s4_1") {
                if (!App.currentScreen.isNullOrEmpty()) {
                    MobclickAgent.onPageEnd(App.currentScreen)
                }
                App.currentScreen = "register_s2_personal_s4_1"
                AnalyticsTracker.getInstance().logEvent(
                    Bundle().apply {
                        putString("screen_name", "register_s2_personal_s4_1")
                        putString("screen_class", "register_s2_personal_s4_1")
                    },
                    "screen_view"
                )
                MobclickAgent.onPageStart("register_s2_personal_s4_1")
            }
            val email = reqRegister.client_email ?: ""
            // Confirming the e-mail address moves on to the next step
            val onConfirm = {
                changeStep(forward = true)
                showStep(forward = true)
            }
            val view = View.inflate(this, 2131493067, null)
            // missingId is moved forward before each lookup, so the exception below names the
            // first required child that was not found.
            var missingId = 2131296382
            val btnConfirm = ViewBindings.findChildViewById<AppCompatButton>(view, 2131296382)
            if (btnConfirm != null) {
                missingId = 2131296383
                val btnCancel = ViewBindings.findChildViewById<AppCompatButton>(view, 2131296383)
                if (btnCancel != null) {
                    missingId = 2131297339
                    if (ViewBindings.findChildViewById<TextView>(view, 2131297339) != null) {
                        missingId = 2131297369
                        val tvEmail = ViewBindings.findChildViewById<TextView>(view, 2131297369)
                        if (tvEmail != null) {
                            missingId = 2131297449
                            if (ViewBindings.findChildViewById<TextView>(view, 2131297449) != null) {
                                val layout = view as LinearLayout
                                val dialog = BottomSheetDialog(this, 2132017452)
                                dialog.setContentView(layout)
                                dialog.setCancelable(true)
                                // The sheet opens fully expanded and cannot be dragged closed;
                                // being cancelable still lets back or an outside tap dismiss it.
                                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                                dialog.behavior.isDraggable = false
                                dialog.findViewById<FrameLayout>(2131296645)?.background = null
                                dialog.show()
                                // The address is shown as entered, or empty when client_email is
                                // null.
                                tvEmail.text = email
                                com.bumptech.glide.d_2.m(btnConfirm) {
                                    dialog.dismiss()
                                    onConfirm()
                                }
                                com.bumptech.glide.d_2.m(btnCancel) { dialog.dismiss() }
                                return
                            }
                        }
                    }
                }
            }
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
        // Title, message and both button labels come from string resources, so this sheet shows no
        // user data.
        if (confirmAddress) {
            val title = getString(2131952115)
            val message = getString(2131952316)
            val confirmText = getString(2131952408)
            val cancelText = getString(2131952221)
            // The first button moves on to the next step
            val onConfirm = {
                changeStep(forward = true)
                showStep(forward = true)
            }
            val view = View.inflate(this, 2131493072, null)
            var missingId = 2131296382
            val btnConfirm = ViewBindings.findChildViewById<AppCompatButton>(view, 2131296382)
            if (btnConfirm != null) {
                missingId = 2131296383
                val btnCancel = ViewBindings.findChildViewById<AppCompatButton>(view, 2131296383)
                if (btnCancel != null) {
                    missingId = 2131297339
                    val tvMessage = ViewBindings.findChildViewById<TextView>(view, 2131297339)
                    if (tvMessage != null) {
                        missingId = 2131297449
                        val tvTitle = ViewBindings.findChildViewById<TextView>(view, 2131297449)
                        if (tvTitle != null) {
                            val layout = view as LinearLayout
                            val dialog = BottomSheetDialog(this, 2132017452)
                            dialog.setContentView(layout)
                            dialog.setCancelable(true)
                            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            dialog.behavior.isDraggable = false
                            dialog.findViewById<FrameLayout>(2131296645)?.background = null
                            dialog.show()
                            tvTitle.text = title
                            tvMessage.text = message
                            btnConfirm.text = confirmText
                            com.bumptech.glide.d_2.m(btnConfirm) {
                                dialog.dismiss()
                                onConfirm()
                            }
                            btnCancel.text = cancelText
                            com.bumptech.glide.d_2.m(btnCancel) { dialog.dismiss() }
                            return
                        }
                    }
                }
            }
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
    }

    /**
     * Validates an Int field; with rule null it returns false.
     */
    fun validateItem(item: JsonModel.ValidationInfoItem?, value: Int?): Boolean {
        return checkField(item, isInt = true, integer = value)
    }

    /**
     * Validates a String field; with rule null it returns false.
     */
    fun validateString(item: JsonModel.ValidationInfoItem?, value: String?): Boolean {
        return checkField(item, isString = true, string = value)
    }

    /**
     * Moves step to the next or previous entry of stepList and leaves it unchanged at either end.
     * If step is not in the list, indexOf gives -1: forward then lands on the first entry, and
     * backward stays put. When both flags are set, forward wins.
     */
    fun changeStep(forward: Boolean = false, backward: Boolean = false) {
        when {
            forward -> {
                val i = stepList.indexOf(step) + 1
                if (stepList.size != i) {
                    step = stepList[i]
                }
            }

            backward -> {
                val i = stepList.indexOf(step) - 1
                if (i >= 0) {
                    step = stepList[i]
                }
            }

            else -> {}
        }
    }

    /**
     * Returns true only when every rule present in item passes. A null item returns false and
     * shows nothing, which stops onNextClick at that field. The checks run in order: required,
     * plain regex, regex for nullable values, before_or_equal, required_if, then required_unless.
     * At the first failure, the failing rule's content goes to d_2.O with the root view and false
     * is returned.
     */
    private fun checkField(
        item: JsonModel.ValidationInfoItem?,
        isString: Boolean = false,
        isInt: Boolean = false,
        string: String? = null,
        integer: Int? = null
    ): Boolean {
        var ret = false
        if (item != null) {
            // A required rule fails on a null Int or a null or empty String. That failure skips
            // every later check, and ret stays false.
            if (item.required != null && (isInt && integer == null || isString && string.isNullOrEmpty())) {
                com.bumptech.glide.d_2.O(this, item.required.content, binding.root)
            } else {
                // Plain regex applies only when the rule has no nullable, required_if or
                // required_unless. An Int field is matched through its decimal text.
                if (item.nullable == null && item.required_if == null && item.required_unless == null
                    && item.regex != null
                ) {
                    val details = item.regex.details
                    // Pattern.matches must match the whole input. The value used is the string, or
                    // else the Int's decimal text, so integer 3 is matched as "3".
                    if (!Pattern.matches(details ?: "", string ?: integer?.toString() ?: "")) {
                        com.bumptech.glide.d_2.O(this, item.regex.content, binding.root)
                        return ret
                    }
                }
                // For a nullable rule the regex runs only when a value is present, so leaving the
                // field empty passes.
                if (item.nullable != null && (isInt && integer != null || isString && !string.isNullOrEmpty())
                    && item.regex != null
                ) {
                    val details = item.regex.details
                    if (!Pattern.matches(details ?: "", string ?: integer?.toString() ?: "")) {
                        com.bumptech.glide.d_2.O(this, item.regex.content, binding.root)
                        return ret
                    }
                }
                // Only the String argument is compared, so an Int field never reaches this date
                // check.
                if (item.before_or_equal != null && !string.isNullOrEmpty()) {
                    // Both dates are read as yyyy-MM-dd, and a value later than details fails. For
                    // example, "2010-05-01" against "2006-12-31" fails. An empty value has no date
                    // to compare; an unparseable string throws from parse, and nothing here
                    // catches it.
                    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                    if (format.parse(string).compareTo(format.parse(item.before_or_equal.details)) > 0) {
                        com.bumptech.glide.d_2.O(this, item.before_or_equal.content, binding.root)
                        return ret
                    }
                }
                // "field,value1,value2,...": required when the field has one of the values
                if (item.required_if != null) {
                    // Serializing to JSON and back into a HashMap lets the field named in the rule
                    // be looked up by name. Gson leaves null fields out by default and reads
                    // numbers back as Double, which is why Double values are compared through
                    // toInt.
                    val json = Gson().toJson(reqRegister, JsonModel.ReqRegister::class.java)
                    val map = Gson().fromJson(json, HashMap<String?, Any?>().javaClass)
                    val details = item.required_if.details
                    val list = details?.split(",")
                    // The first comma-separated part names the field; the remaining parts are the
                    // values to compare against.
                    val value = map!![list?.get(0)]
                    // If that field is unset, the map has no entry for it and the rule is skipped
                    // entirely.
                    if (value != null) {
                        // For example, "client_residence,1,2" splits into three parts, so the loop
                        // checks indexes 1 and 2.
                        val last = if (list != null) list.size - 1 else 1
                        for (index in 1..last) {
                            var matched = value is Double && value.toInt() == list?.get(index)?.toInt()
                            if (value is Int && value == list?.get(index)?.toInt()) {
                                matched = true
                            }
                            if (value is String && value.toString() == list?.get(index).toString()) {
                                matched = true
                            }
                            // For example, with "client_residence,1", client_residence 1 and an
                            // empty province, the rule's message is shown and false is returned.
                            if (matched && (isInt && integer == null || isString && string.isNullOrEmpty())) {
                                com.bumptech.glide.d_2.O(this, item.required_if.content, binding.root)
                                return ret
                            }
                            // The regex is checked only for a value that matched one of the listed
                            // values; otherwise the plain-regex branch above was already skipped
                            // for this rule.
                            if (matched && item.regex != null) {
                                val regex = item.regex.details ?: ""
                                if (!Pattern.matches(regex, string ?: integer?.toString() ?: "")) {
                                    com.bumptech.glide.d_2.O(this, item.regex.content, binding.root)
                                    return ret
                                }
                            }
                        }
                    }
                }
                // "field,value1,value2,...": required when the field differs from a value
                if (item.required_unless != null) {
                    val json = Gson().toJson(reqRegister, JsonModel.ReqRegister::class.java)
                    val map = Gson().fromJson(json, HashMap<String?, Any?>().javaClass)
                    val details = item.required_unless.details
                    val list = details?.split(",")
                    val value = map!![list?.get(0)]
                    if (value != null) {
                        val last = if (list != null) list.size - 1 else 1
                        // Starts true only when at least one value is listed after the field name,
                        // so a rule naming just a field never makes the value required.
                        var unmatched = (list?.size ?: 0) > 1
                        for (index in 1..last) {
                            // The field is required only when it differs from every listed value.
                            // For example, with "client_residence,1" and
                            // client_residence 2, the field becomes required.
                            if (value is Double && value.toInt() == list?.get(index)?.toInt()) {
                                unmatched = false
                            }
                            if (value is Int && value == list?.get(index)?.toInt()) {
                                unmatched = false
                            }
                            if (value is String && value.toString() == list?.get(index).toString()) {
                                unmatched = false
                            }
                        }
                        // Unlike required_if, the decision is made once, after every listed value
                        // has been compared.
                        if (unmatched && (isInt && integer == null || isString && string.isNullOrEmpty())) {
                            com.bumptech.glide.d_2.O(this, item.required_unless.content, binding.root)
                            return ret
                        }
                        if (unmatched && item.regex != null) {
                            val regex = item.regex.details ?: ""
                            if (!Pattern.matches(regex, string ?: integer?.toString() ?: "")) {
                                com.bumptech.glide.d_2.O(this, item.regex.content, binding.root)
                                return ret
                            }
                        }
                    }
                }
                // Reached only if no check returned early.
                ret = true
            }
        }
        return ret
    }

    /**
     * Replaces any open loading dialog with a new one, then asks the server for the rules of group
     * validateId, sending the current nationality and address choice. ValidateCallback receives
     * the group id, this activity and the isNext and filter flags, and handles the response.
     */
    fun requestValidation(validateId: Int, isNext: Boolean = false, filter: Boolean = false) {
        // The old dialog is dismissed first so that it does not stay on screen after the holder
        // drops its reference.
        LoadingDialogHolder.getInstance().dialog?.dismiss()
        LoadingDialogHolder.getInstance().dialog = LoadingView(this)
        LoadingDialogHolder.getInstance().dialog?.show()

        val req = JsonModel.ReqRegisterValidation(
            validateId,
            reqRegister.client_nationality,
            reqRegister.client_address_identity_same,
        )

        ApiClient.getService(null).applyRegisterValidation(ApiClient.toRequestData(req))
            .enqueue(ValidateCallback(validateId, this, isNext, filter))
    }

    /**
     * Ignored while Next is disabled. Maps the step to a validation group from 0 to 5, logging a
     * step-specific analytics event in the register flow; step 0 of the status check instead sends
     * reqRegisterStatus and returns. The step's fields are then checked against the cached rules,
     * stopping at the first failure. Finally the method opens a confirmation sheet, submits, loads
     * the terms, or advances.
     */
    fun onNextClick() {
        if (!isNextEnabled) return
        val validateId = when (step) {
            0 -> {
                if (type == "client_register") {
                    Analytics.logEvent("register_s1_nationality_next")
                } else if (type == "client_register_status") {
                    Analytics.logEvent("register_status_check_submit")
                    LoadingDialogHolder.getInstance().dialog?.dismiss()
                    LoadingDialogHolder.getInstance().dialog = LoadingView(this)
                    LoadingDialogHolder.getInstance().dialog?.show()
                    // The status request goes out without any field validation;
                    // ApplyStatusCallback receives this activity.
                    ApiClient.getService(null).applyStatus(ApiClient.toRequestData(reqRegisterStatus))
                        .enqueue(ApplyStatusCallback(this))
                    return
                }
                0
            }

            // Steps 1 to 7 share group 1, step 8 uses group 2, steps 9 to 13 use group 3, steps 14
            // to 17 use group 4 and step 18 uses group 5.
            1, 2, 3, 4, 5, 6, 7 -> {
                if (type == "client_register") {
                    when (step) {
                        5 -> Analytics.logEvent("register_s2_personal_next")
                        6 -> Analytics.logEvent("register_s2_addr_next")
                        7 -> Analytics.logEvent("register_s2_mail_addr_next")
                    }
                }
                1
            }

            8 -> {
                if (type == "client_register") {
                    Analytics.logEvent("register_s3_bank_next")
                }
                2
            }

            9, 10, 11, 12, 13 -> {
                if (type == "client_register") {
                    when (step) {
                        10 -> Analytics.logEvent("register_s4_identity_next")
                        11 -> Analytics.logEvent("register_s4_bankdcard_next")
                        13 -> Analytics.logEvent("register_s4_addr_next")
                    }
                }
                3
            }

            14, 15, 16, 17 -> {
                if (type == "client_register" && step == 17) {
                    Analytics.logEvent("register_s5_survey_next")
                }
                4
            }

            18 -> {
                if (type == "client_register") {
                    Analytics.logEvent("register_s6_tandc_submit")
                }
                5
            }

            else -> return
        }

        // The rules are fetched first; the callback continues from there
        if (validations[validateId] == null) {
            // isNext = true is passed on, marking that this fetch was triggered by a Next press
            // rather than a prefetch.
            requestValidation(validateId, isNext = true)
            return
        }

        // Each step reads its rules from the group chosen above; for example, step 2 uses
        // validations[1]. Steps 9 and 12 have no field checks, since updateNextButton already
        // gates them on identityConfirmed and addressConfirmed.
        when (step) {
            0 -> {
                if (!validateItem(validations[0]?.client_nationality, reqRegister.client_nationality)) return
            }

            1 -> {
                if (!validateString(validations[1]?.client_gender, reqRegister.client_gender)) return
                if (!validateString(validations[1]?.client_full_name, reqRegister.client_full_name)) return
            }

            2 -> {
                if (!validateString(validations[1]?.client_dob, reqRegister.client_dob)) return
                if (!validateString(validations[1]?.client_gov_id_number, reqRegister.client_gov_id_number)) return
            }

            3 -> {
                if (!validateString(validations[1]?.client_mobile_tel_code, reqRegister.client_mobile_tel_code)) return
                if (!validateString(validations[1]?.client_mobile_tel, reqRegister.client_mobile_tel)) return
            }

            4 -> {
                if (!validateString(validations[1]?.client_email, reqRegister.client_email)) return
            }

            // Step 5 also validates client_broker_id, which was filled from the extras in
            // onCreate.
            5 -> {
                if (!validateString(validations[1]?.client_wechat, reqRegister.client_wechat)) return
                if (!validateString(validations[1]?.client_qq, reqRegister.client_qq)) return
                if (!validateString(validations[1]?.client_broker_id, reqRegister.client_broker_id)) return
            }

            // Every address field is checked whatever the residence choice. Whether an empty
            // province or city passes depends on that field's own rule, for example a required_if
            // on client_residence.
            6 -> {
                if (!validateItem(
                        validations[1]?.client_address_identity_same,
                        reqRegister.client_address_identity_same
                    )
                ) return
                if (!validateItem(validations[1]?.client_residence, reqRegister.client_residence)) return
                if (!validateString(validations[1]?.client_province, reqRegister.client_province)) return
                if (!validateString(validations[1]?.client_city, reqRegister.client_city)) return
                if (!validateString(validations[1]?.client_address, reqRegister.client_address)) return
            }

            7 -> {
                if (!validateItem(validations[1]?.client_mail_country, reqRegister.client_mail_country)) return
                if (!validateString(validations[1]?.client_mail_province, reqRegister.client_mail_province)) return
                if (!validateString(validations[1]?.client_mail_city, reqRegister.client_mail_city)) return
                if (!validateString(validations[1]?.client_mail_address, reqRegister.client_mail_address)) return
            }

            8 -> {
                if (!validateItem(validations[2]?.client_bank_country, reqRegister.client_bank_country)) return
                if (!validateString(validations[2]?.client_bank_province, reqRegister.client_bank_province)) return
                if (!validateString(validations[2]?.client_bank_city, reqRegister.client_bank_city)) return
                if (!validateString(validations[2]?.client_bank, reqRegister.client_bank)) return
                if (!validateString(validations[2]?.client_bank_name, reqRegister.client_bank_name)) return
                if (!validateString(validations[2]?.client_bank_branch, reqRegister.client_bank_branch)) return
                if (!validateString(
                        validations[2]?.client_bank_account_number,
                        reqRegister.client_bank_account_number
                    )
                ) return
                if (!validateString(validations[2]?.client_bank_rem_code, reqRegister.client_bank_rem_code)) return
            }

            10 -> {
                // Uses the same nationality split as updateNextButton at step 10, so only the
                // documents that the button required are validated.
                if (reqRegister.client_nationality != 1 && reqRegister.client_nationality != 84) {
                    if (!validateString(
                            validations[3]?.client_passport_copy_cover,
                            reqRegister.client_passport_copy_cover
                        )
                    ) return
                    if (!validateString(
                            validations[3]?.client_passport_copy_content,
                            reqRegister.client_passport_copy_content
                        )
                    ) return
                } else {
                    if (!validateString(validations[3]?.client_gov_id_copy, reqRegister.client_gov_id_copy)) return
                    if (!validateString(
                            validations[3]?.client_gov_id_copy_back,
                            reqRegister.client_gov_id_copy_back
                        )
                    ) return
                }
            }

            11 -> {
                if (!validateString(
                        validations[3]?.client_bank_atmcard_copy,
                        reqRegister.client_bank_atmcard_copy
                    )
                ) return
            }

            13 -> {
                if (!validateString(validations[3]?.client_residence_proof, reqRegister.client_residence_proof)) return
            }

            14 -> {
                if (!validateString(
                        validations[4]?.client_employment_status,
                        reqRegister.client_employment_status
                    )
                ) return
                if (!validateString(validations[4]?.client_job_nature, reqRegister.client_job_nature)) return
                if (!validateString(validations[4]?.client_employer_name, reqRegister.client_employer_name)) return
                if (!validateString(
                        validations[4]?.client_employer_address,
                        reqRegister.client_employer_address
                    )
                ) return
                if (!validateString(validations[4]?.client_employer_tel, reqRegister.client_employer_tel)) return
                if (!validateItem(
                        validations[4]?.client_career_experience,
                        reqRegister.client_career_experience
                    )
                ) return
            }

            15 -> {
                if (!validateItem(validations[4]?.client_annual_income, reqRegister.client_annual_income)) return
                if (!validateItem(
                        validations[4]?.client_net_current_assets,
                        reqRegister.client_net_current_assets
                    )
                ) return
                if (!validateItem(
                        validations[4]?.client_expected_inv_amount,
                        reqRegister.client_expected_inv_amount
                    )
                ) return
                if (!validateString(validations[4]?.client_inv_knowledge, reqRegister.client_inv_knowledge)) return
            }

            16 -> {
                if (!validateItem(validations[4]?.client_inv_exp_exchange, reqRegister.client_inv_exp_exchange)) return
                if (!validateItem(validations[4]?.client_inv_exp_option, reqRegister.client_inv_exp_option)) return
                if (!validateItem(
                        validations[4]?.client_inv_exp_securities,
                        reqRegister.client_inv_exp_securities
                    )
                ) return
                if (!validateItem(validations[4]?.client_inv_exp_futures, reqRegister.client_inv_exp_futures)) return
            }

            17 -> {
                if (!validateItem(validations[4]?.client_inv_exp_fund, reqRegister.client_inv_exp_fund)) return
                if (!validateItem(validations[4]?.client_inv_exp_bonds, reqRegister.client_inv_exp_bonds)) return
                if (!validateItem(
                        validations[4]?.client_inv_exp_commodity,
                        reqRegister.client_inv_exp_commodity
                    )
                ) return
                if (!validateItem(validations[4]?.client_inv_exp_other, reqRegister.client_inv_exp_other)) return
            }

            18 -> {
                if (!validateString(validations[5]?.client_signature, reqRegister.client_signature)) return
            }

            else -> {}
        }

        // The e-mail step (4 in stepMap) advances only through the confirmation sheet, so this
        // returns without moving.
        val emailSteps = stepMap["client_email"]
        if (emailSteps != null && step == emailSteps[0]) {
            showConfirmDialog(confirmEmail = true)
            return
        }
        // Only after the current step's checks pass does the final step submit, choosing the call
        // by flow.
        if (step == stepList.last()) {
            if (type == "client_register") {
                submitRegister()
            } else if (type == "client_register_status") {
                submitInfo()
            }
            return
        }
        val residenceSteps = stepMap["client_residence"]
        // The address step (6 in stepMap) also advances only through its sheet, and only in the
        // register flow.
        if (residenceSteps != null && step == residenceSteps[0] && type == "client_register") {
            showConfirmDialog(confirmAddress = true)
            return
        }
        // The terms are loaded before the signature step is shown
        if (termsList == null) {
            // Looks at the entry after the current step. Only when that entry is 18 are the terms
            // requested with the date of birth, and ApplyTermsCallback receives this activity;
            // otherwise the wizard advances normally.
            val i = stepList.indexOf(step) + 1
            if (stepList.size != i) {
                if (stepList[i] == 18) {
                    LoadingDialogHolder.getInstance().dialog?.dismiss()
                    LoadingDialogHolder.getInstance().dialog = LoadingView(this)
                    LoadingDialogHolder.getInstance().dialog?.show()
                    val data = ApiClient.toRequestData(
                        JsonModel.ReqRegisterTerms(reqRegister.client_dob ?: "", false)
                    )
                    ApiClient.getService(null).applyRegisterTerms(data).enqueue(ApplyTermsCallback(this))
                    return
                }
            }
        }
        // Plain advance: the step moves first, then its fragment is shown with the forward
        // animation.
        changeStep(forward = true)
        showStep(forward = true)
    }

    /**
     * Shows a loading dialog, marks the request as step 5 and sends the whole reqRegister to
     * applyRegister. ApplyRegisterCallback receives this activity.
     */
    fun submitRegister() {
        LoadingDialogHolder.getInstance().dialog?.dismiss()
        LoadingDialogHolder.getInstance().dialog = LoadingView(this)
        LoadingDialogHolder.getInstance().dialog?.show()

        reqRegister.step = 5
        // With bank country 1, the rem code is cleared unless the bank is "999", so it is sent
        // only for that bank or for other bank countries.
        if (reqRegister.client_bank_country != null && reqRegister.client_bank_country == 1) {
            if (reqRegister.client_bank != "999") {
                reqRegister.client_bank_rem_code = null
            }
        }

        ApiClient.getService(null).applyRegister(ApiClient.toRequestData(reqRegister))
            .enqueue(ApplyRegisterCallback(this))
    }

    /**
     * Logs the resubmit screen once, the same way as the e-mail sheet does, then sends reqRegister
     * to applyInfo with step cleared. ApplyInfoCallback receives this activity.
     */
    fun submitInfo() {
        LoadingDialogHolder.getInstance().dialog?.dismiss()
        LoadingDialogHolder.getInstance().dialog = LoadingView(this)
        LoadingDialogHolder.getInstance().dialog?.show()

        if (App.currentScreen != "register_resubmit") {
            if (!App.currentScreen.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentScreen)
            }
            App.currentScreen = "register_resubmit"
            AnalyticsTracker.getInstance().logEvent(
                Bundle().apply {
                    putString("screen_name", "register_resubmit")
                    putString("screen_class", "register_resubmit")
                },
                "screen_view"
            )
            MobclickAgent.onPageStart("register_resubmit")
        }

        // Unlike submitRegister, which sets step to 5, this request carries no step value.
        reqRegister.step = null
        ApiClient.getService(null).applyInfo(ApiClient.toRequestData(reqRegister)).enqueue(ApplyInfoCallback(this))
    }

}
