/*
 * Drives a one-field-set editing screen for client profile details, where the "type" parameter
 * picks the section. onCreate fills country, province, city, bank and network lists from stored
 * static data. It then shows only the layout section for that type and wires listeners, each built
 * with this activity, to its inputs. onEvent reruns updateSaveButton whenever an "onFieldUpdate"
 * string arrives over EventBus, so the submit button's look follows the clientInfo and
 * verificationRequest holders. Sending goes through submitClientInfo or one of the two
 * verification-code senders; each replaces the shared loading dialog before enqueuing an API call
 * whose callback takes over.
 */
package com.jaltanor.android.ui.client

import analytics.AnalyticsTracker
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.X_2
import api.ApiClient
import base.BaseActivity
import bundles.EventParams
import callbacks.PickerResultCallback
import collections.CollectionUtilsKt
import com.bumptech.glide.b_2
import com.jaltanor.android.App
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent
import databinding.InformationEditBinding
import launcher.ActivityLauncher
import listeners.ActionClickListener
import listeners.CaptureFailureHandler
import listeners.CaptureResultHandler
import listeners.ClientInfoUpdateCallback
import listeners.DialogActionListener
import listeners.FieldClickListener
import listeners.FieldFocusListener
import listeners.FieldTextWatcher
import listeners.ImageLoadTarget
import listeners.TelFocusListener
import listeners.UsdtVerificationCodeCallback
import listeners.VerificationCodeCallback
import loading.LoadingDialogManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pickers.ImageSourceHandler
import text.StringSplitter
import utils.AppPrefs
import utils.DialogHelper
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The types handled below are client_qq, client_nickname, client_email and client_wechat, which
 * use a single text field; client_reserve_tel and client_mobile_tel, which use a dial code plus a
 * number; and client_residence, client_usdt, client_bank_country and client_mail_country, which
 * use multi-field sections. Any other type shows no section and leaves saving disabled.
 */
class InformationEditActivity : BaseActivity() {

    companion object {
        /**
         * Kept in the companion, so one value is shared by every instance and outlives the
         * activity. onCreate clears it before any check runs, and updateSaveButton recomputes it.
         */
        var saveEnabled: Boolean = false
        /**
         * Assigned from the "type" parameter in onCreate. While it holds the empty string,
         * updateSaveButton disables saving and onBackPressed reports no changes.
         */
        var editType: String = ""

        @JvmStatic
        fun loadImage(activity: InformationEditActivity, imageView: ImageView, uri: Uri?) {
            // Any exception while building or starting the request is dropped without feedback to
            // the user.
            try {
                val request = b_2.b(activity)
                    .d(activity).b()
                    .I(uri)
                request.F(ImageLoadTarget(0, imageView, activity), request)
            } catch (e: Exception) {
            }
        }
    }

    lateinit var binding: InformationEditBinding
    /**
     * Recreated empty in every onCreate. updateSaveButton and onBackPressed read it, and
     * submitClientInfo sends it whole.
     */
    var clientInfo: JsonModel.ReqClientInfo? = null
    /**
     * Body for both verification-code requests. It holds the USDT type, address and channel that
     * updateSaveButton checks, and the dial code that onCreate presets for the phone types. Its
     * captcha field is overwritten on every send.
     */
    var verificationRequest: JsonModel.ReqVerificationCodeSend? = null

    var selectedValue: String? = null

    /**
     * Registered in onCreate because registerForActivityResult must be called before the activity
     * starts. Its results are delivered to PickerResultCallback.
     */
    var imagePickerLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Set by showImagePicker before the chooser opens, so it names the view that the pending image
     * choice belongs to.
     */
    var pendingImageView: ImageView? = null
    /**
     * These five lists are filled in the same loop in onCreate, so one index names the same
     * country in each. Lookups map a country id or a "+code" string to an index and then read the
     * other lists at that index.
     */
    var countryIds: ArrayList<Int?> = arrayListOf()
    var countryNames: ArrayList<String> = arrayListOf()
    var countryCodes: ArrayList<String> = arrayListOf()
    var telCodes: ArrayList<String> = arrayListOf()
    var countryLabels: ArrayList<String> = arrayListOf()
    /**
     * Taken as-is from the stored static data in onCreate, together with cities.
     */
    var provinces: LinkedHashMap<String, String> = LinkedHashMap()
    var cities: LinkedHashMap<String, String> = LinkedHashMap()
    /**
     * Parallel to bankCodes: entry i of each list comes from the same bank entry.
     */
    var bankNames: ArrayList<String> = arrayListOf()
    var bankCodes: ArrayList<String> = arrayListOf()
    var usdtNetworks: ArrayList<String> = arrayListOf()

    /**
     * Swaps the loading placeholder and the content body, so exactly one of the two is visible.
     */
    fun setLoadingVisible(show: Boolean) {
        val loading = binding.loadingView.root
        loading.visibility = if (show) View.VISIBLE else View.GONE
        val content = binding.content.layoutBody
        content.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Recomputes saveEnabled from editType and the two data holders, then restyles the submit
     * button. Any exception is swallowed, including one from binding being read before onCreate
     * assigns it.
     */
    fun updateSaveButton() {
        try {
            // Reset first, so a failure part-way through the rules below leaves saving disabled.
            saveEnabled = false
            val ci = clientInfo
            when (editType) {
                "client_qq", "client_nickname", "client_email", "client_wechat" -> {
                    // The text-only types need just a non-empty input; the content itself is not
                    // validated here.
                    saveEnabled = !binding.etInput.text.isNullOrEmpty()
                }
                "client_reserve_tel", "client_mobile_tel" -> {
                    // Both the chosen dial-code label and the typed number must be non-empty.
                    saveEnabled = !binding.tvTelCode.text.isNullOrEmpty() && !binding.etTel.text.isNullOrEmpty()
                }
                "client_residence" -> {
                    // Proof, address and a country are always required, and country id 1 adds
                    // province and city. For example, residence 3 with proof and address set is
                    // enough, while residence 1 with the same data still needs both province and
                    // city.
                    val residence = ci?.client_residence
                    saveEnabled = !ci?.client_residence_proof.isNullOrEmpty() &&
                        !ci?.client_address.isNullOrEmpty() &&
                        residence != null &&
                        (residence != 1 || (!ci?.client_province.isNullOrEmpty() && !ci?.client_city.isNullOrEmpty()))
                }
                "client_usdt" -> {
                    // USDT saving depends only on verificationRequest, never on clientInfo.
                    val usdtType = verificationRequest?.client_usdt_type
                    val usdtAddress = verificationRequest?.client_usdt_address
                    val channel = verificationRequest?.channel
                    saveEnabled = !usdtType.isNullOrEmpty() && !usdtAddress.isNullOrEmpty() && !channel.isNullOrEmpty()
                }
                "client_bank_country" -> {
                    // Every country needs an account number and a card copy. Country id 1 also
                    // needs province, city, branch and a bank picked from the list; any other
                    // country needs a typed bank name and rem code instead. For example, country 2
                    // with account, card copy and bank name set but an empty rem code gives false.
                    saveEnabled = ci?.client_bank_country != null &&
                        !ci?.client_bank_account_number.isNullOrEmpty() &&
                        !ci?.client_bank_atmcard_copy.isNullOrEmpty() &&
                        (ci?.client_bank_country != 1 || (!ci?.client_bank_province.isNullOrEmpty() &&
                            !ci?.client_bank_city.isNullOrEmpty() &&
                            !ci?.client_bank_branch.isNullOrEmpty() &&
                            !ci?.client_bank.isNullOrEmpty())) &&
                        (ci?.client_bank_country == 1 || (!ci?.client_bank_name.isNullOrEmpty() &&
                            !ci?.client_bank_rem_code.isNullOrEmpty()))
                }
                "client_mail_country" -> {
                    // A mail address and a country are required, and country id 1 also needs
                    // province and city, mirroring the residence rule.
                    saveEnabled = !ci?.client_mail_address.isNullOrEmpty() &&
                        ci?.client_mail_country != null &&
                        (ci?.client_mail_country != 1 || (!ci?.client_mail_province.isNullOrEmpty() && !ci?.client_mail_city.isNullOrEmpty()))
                }
                else -> {
                    saveEnabled = false
                }
            }

            // The button tag remembers the background currently applied
            val saveBtn = binding.content.btnSubmit
            // Picks one of two drawables, one for the enabled state and one for the disabled
            // state.
            val targetRes = if (saveEnabled) 2131230847 else 2131230849
            // Skips reloading the drawable when the tag already matches. The tag starts null, so
            // the first call always applies one.
            if (saveBtn.tag != targetRes) {
                saveBtn.background = ContextCompat.getDrawable(this, targetRes)
                saveBtn.tag = targetRes
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces any visible loading dialog with a fresh LoadingView, then posts clientInfo under
     * actionType. ClientInfoUpdateCallback receives the actionType and this activity to handle the
     * reply.
     */
    fun submitClientInfo(actionType: String) {
        // Dismissing first keeps only one loading dialog on screen when calls overlap.
        LoadingDialogManager.getInstance().dialog?.dismiss()
        LoadingDialogManager.getInstance().dialog = LoadingView(this)
        LoadingDialogManager.getInstance().dialog?.show()

        val service = ApiClient.getService()
        val ci = clientInfo ?: return
        service.clientInfoUpdate(actionType, ApiClient.toRequestBody(ci)).enqueue(ClientInfoUpdateCallback(actionType, this))
    }

    /**
     * Decides per editType whether the screen holds input that differs from what it opened with,
     * which is given by the "content" parameter. When something changed, a two-button popup asks
     * first; otherwise the page closes at once.
     */
    override fun onBackPressed() {
        val hasChanges = when (editType) {
            "client_qq", "client_nickname", "client_email", "client_wechat" -> {
                // Any typed text counts as a change, even text equal to the previous value.
                !binding.etInput.text.isNullOrEmpty()
            }
            "client_reserve_tel", "client_mobile_tel" -> {
                // A typed number counts as a change. So does a dial-code label that
                // StringSplitter.matches does not pair with the opening content.
                val content = binding.tvTelCode.text.toString()
                val expected = getParams().getString("content", "")
                !binding.etTel.text.isNullOrEmpty() || !StringSplitter.matches(content, expected)
            }
            "client_residence" -> {
                val ci = clientInfo
                // Reads as unchanged only when the country still equals the opening content and
                // proof, address, province and city are all still empty; a null holder counts as
                // changed.
                !(ci != null &&
                    ci.client_residence == getParams().getInt("content") &&
                    ci.client_residence_proof.isNullOrEmpty() &&
                    ci.client_address.isNullOrEmpty() &&
                    ci.client_province.isNullOrEmpty() &&
                    ci.client_city.isNullOrEmpty())
            }
            "client_usdt" -> {
                // Any USDT field being set counts as a change, because the request starts empty in
                // onCreate.
                val vc = verificationRequest
                !vc?.client_usdt_type.isNullOrEmpty() ||
                    !vc?.client_usdt_address.isNullOrEmpty() ||
                    !vc?.channel.isNullOrEmpty()
            }
            "client_bank_country" -> {
                val ci = clientInfo
                // A missing country becomes -1. For example, opening content -1 with no country
                // picked and every bank field empty reads as unchanged, while content 5 with
                // country 7 reads as changed.
                val country = ci?.client_bank_country ?: -1
                val content = getParams().getInt("content")
                country != content ||
                    !ci?.client_bank_account_number.isNullOrEmpty() ||
                    !ci?.client_bank_atmcard_copy.isNullOrEmpty() ||
                    !ci?.client_bank_province.isNullOrEmpty() ||
                    !ci?.client_bank_city.isNullOrEmpty() ||
                    !ci?.client_bank_branch.isNullOrEmpty() ||
                    !ci?.client_bank.isNullOrEmpty() ||
                    !ci?.client_bank_name.isNullOrEmpty() ||
                    !ci?.client_bank_rem_code.isNullOrEmpty()
            }
            "client_mail_country" -> {
                val ci = clientInfo
                // Same shape as the residence rule: unchanged only when the country still matches
                // the content and address, province and city are empty.
                !(ci != null &&
                    ci.client_mail_country == getParams().getInt("content") &&
                    ci.client_mail_address.isNullOrEmpty() &&
                    ci.client_mail_province.isNullOrEmpty() &&
                    ci.client_mail_city.isNullOrEmpty())
            }
            else -> false
        }

        if (hasChanges) {
            // The popup text comes from string resources with popup_type 2. DialogActionListener,
            // built with this activity and 0, handles the chosen button.
            DialogHelper.showPopup(
                this,
                binding.root,
                "popup",
                JsonModel.ResponseActionDetails(
                    action_type = getString(2131952134),
                    title = getString(2131952135),
                    button_cancel = getString(2131952408),
                    button_action = getString(2131952221),
                    popup_type = 2
                ),
                DialogActionListener(this, 0)
            )
        } else {
            // Nothing was entered, so the page closes without asking.
            closePage()
        }
    }

    /**
     * Setup order matters. The lists and the result launcher come first, then the binding is
     * inflated and set as content. Only after editType is read can the matching section be
     * configured, and only then does updateSaveButton run against bound views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared because the shared companion value may still hold a previous screen's result.
        saveEnabled = false
        try {
            // Registration errors, such as registering the same object twice, are ignored. onEvent
            // only receives posts if registration succeeded.
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }

        // Fresh holders on each creation, so nothing entered on an earlier screen carries over.
        clientInfo = JsonModel.ReqClientInfo()
        verificationRequest = JsonModel.ReqVerificationCodeSend()

        // One call returns all the named data sets; its country_info, province, city, bank and
        // usdt_network_list are used below.
        val countryData = AppPrefs.getStaticData("countryInfo", "province", "city", "bank", "usdt_network_list")
        countryIds = arrayListOf()
        countryNames = arrayListOf()
        countryCodes = arrayListOf()
        telCodes = arrayListOf()
        countryLabels = arrayListOf()

        // Example: country_code "GB" and tel_code 44 add "gb", "+44" and "+44 " followed by the
        // name, all at the index of the id. A null name or code adds "" so the lists stay aligned.
        for (ci in countryData.country_info) {
            countryIds.add(ci.country_id)
            countryNames.add(ci.country_name ?: "")
            // Lowercased to match the flag_ raw resource names looked up later. Locale.ROOT keeps
            // the result independent of the device language.
            countryCodes.add((ci.country_code?.lowercase(Locale.ROOT) ?: ""))
            telCodes.add("+" + ci.tel_code)
            countryLabels.add("+" + ci.tel_code + " " + ci.country_name)
        }

        provinces = countryData.province
        cities = countryData.city
        bankNames = arrayListOf()
        bankCodes = arrayListOf()
        // Each bank entry is split into a name and a code, stored at the same index in two lists.
        for ((name, code) in countryData.bank) {
            bankNames.add(name)
            bankCodes.add(code)
        }
        // A missing network list becomes an empty list rather than null.
        usdtNetworks = countryData.usdt_network_list ?: arrayListOf()

        imagePickerLauncher = registerForActivityResult(X_2(3), PickerResultCallback(this, 7))

        binding = InformationEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(binding.toolbar, true, true, false, false)

        // Read after inflation so every branch below can touch the binding. The empty default
        // matches no branch.
        editType = getParams().getString("type", "")

        // The secondary button stays hidden for every edit type.
        binding.content.btnSecondary.visibility = View.GONE
        val ed1 = binding.tvInputTitle
        val ed2 = binding.etInput
        val ed3 = binding.tvLabel
        val v1 = binding.layoutInput
        val t1 = binding.content.btnSubmit

        when (editType) {
            "client_qq" -> {
                // Screen-tracking pattern repeated in each branch. When the page changes, the
                // previous page's MobclickAgent timing is ended, App.currentPage is switched, a
                // screen_view event is logged and the new page's timing starts. Reopening the same
                // page logs nothing.
                if (!App.currentPage.equals("edit_info_qq")) {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_qq"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_qq", "screen_class", "edit_info_qq"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
                setToolbarTitle(binding.toolbar, getString(2131952171))
                // All four text types share one input row; the type only changes labels, hint and
                // the listener ids.
                v1.visibility = View.VISIBLE
                t1.text = getString(2131952061)
                ed3.text = getString(2131952276)
                ed1.text = getString(2131952211)
                ed2.inputType = InputType.TYPE_CLASS_TEXT
                ed2.setOnFocusChangeListener(FieldFocusListener(this, 6))
                ed2.addTextChangedListener(FieldTextWatcher(this, 2))
                com.bumptech.glide.d_2.H(ed2)
            }
            "client_nickname" -> {
                if (!App.currentPage.equals("edit_info_nickname")) {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_nickname"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_nickname", "screen_class", "edit_info_nickname"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
                setToolbarTitle(binding.toolbar, getString(2131952171))
                v1.visibility = View.VISIBLE
                t1.text = getString(2131952061)
                ed3.text = getString(2131952220)
                ed1.text = getString(2131952209)
                ed2.inputType = InputType.TYPE_CLASS_TEXT
                ed2.hint = getString(2131952257)
                ed2.setOnFocusChangeListener(FieldFocusListener(this, 7))
                ed2.addTextChangedListener(FieldTextWatcher(this, 3))
                com.bumptech.glide.d_2.H(ed2)
            }
            "client_email" -> {
                if (!App.currentPage.equals("edit_info_email")) {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_email"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_email", "screen_class", "edit_info_email"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
                setToolbarTitle(binding.toolbar, getString(2131952171))
                v1.visibility = View.VISIBLE
                t1.text = getString(2131952217)
                ed3.text = getString(2131952139)
                ed1.text = getString(2131952207)
                // Adds the email-address variation so the keyboard suits an address.
                ed2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                ed2.setOnFocusChangeListener(FieldFocusListener(this, 4))
                ed2.addTextChangedListener(FieldTextWatcher(this, 0))
            }
            "client_residence" -> {
                if (!App.currentPage.equals("edit_info_address")) {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_address"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_address", "screen_class", "edit_info_address"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
                setToolbarTitle(binding.toolbar, getString(2131952049))
                // Residence uses its own section with a country picker, an optional province row,
                // an address field and a proof image.
                binding.layoutResidence.visibility = View.VISIBLE
                t1.text = getString(2131952061)
                ed3.text = getString(2131952312)
                val ivFlag = binding.ivResidenceFlag
                ivFlag.visibility = View.GONE

                val p4 = FieldClickListener(this, binding, 4)
                com.bumptech.glide.d_2.m(binding.layoutResidenceCountry, p4)

                val ci = clientInfo
                // The province row shows only for country id 1, matching the rule in
                // updateSaveButton. The same check runs again after a preset country is applied
                // below.
                if (ci != null && ci.client_residence == 1) {
                    binding.layoutResidenceProvince.visibility = View.VISIBLE
                } else {
                    binding.layoutResidenceProvince.visibility = View.GONE
                }
                com.bumptech.glide.d_2.m(binding.layoutResidenceProvince, FieldClickListener(this, binding, 5))

                val addrInput = binding.etResidenceAddress
                addrInput.inputType = InputType.TYPE_CLASS_TEXT
                addrInput.setOnFocusChangeListener(FieldFocusListener(this, 8))
                addrInput.addTextChangedListener(FieldTextWatcher(this, 4))

                // The sample image depends on whether the stored language is "sc".
                val currentLang = AppPrefs.getLanguage(null)
                binding.ivResidenceSample.setImageResource(
                    if (currentLang == "sc") 2131231075 else 2131231076
                )

                val uploadLayout = binding.tvResidenceUpload
                // The upload prompt starts hidden.
                uploadLayout.visibility = View.GONE
                com.bumptech.glide.d_2.M(uploadLayout)
                com.bumptech.glide.d_2.m(uploadLayout, FieldClickListener(this, binding, 6))

                com.bumptech.glide.d_2.m(binding.ivResidenceProof, ActionClickListener(this, 2))

                // A non-negative content is taken as the preselected country id. It is stored, the
                // country row is restyled with fixed colour and background resources, and the flag
                // and name are shown.
                val resultCode = getParams().getInt("content")
                if (resultCode >= 0) {
                    clientInfo?.client_residence = resultCode
                    ivFlag.visibility = View.VISIBLE
                    val textColor = ContextCompat.getColor(this, 2131099703)
                    binding.tvResidenceCountry.setTextColor(textColor)
                    val bgDrawable = ContextCompat.getDrawable(this, 2131230862)
                    binding.layoutResidenceCountry.background = bgDrawable
                    try {
                        // The flag resource name is "flag_" plus the lowercased code at the
                        // country's index. Any lookup failure is swallowed so the rest of the
                        // setup still runs.
                        val resId = resources.getIdentifier(
                            "flag_" + countryCodes[countryIds.indexOf(clientInfo?.client_residence)],
                            "raw",
                            packageName
                        )
                        b_2.b(this).d(this).f(resId).G(ivFlag)
                    } catch (e: Exception) {
                    }
                    binding.tvResidenceCountry.text = countryNames[countryIds.indexOf(clientInfo?.client_residence)]
                    if (clientInfo?.client_residence == 1) {
                        binding.layoutResidenceProvince.visibility = View.VISIBLE
                    } else {
                        binding.layoutResidenceProvince.visibility = View.GONE
                    }
                }
            }
            "client_usdt" -> {
                if (!App.currentPage.equals("edit_info_usdt")) {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_usdt"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_usdt", "screen_class", "edit_info_usdt"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
                setToolbarTitle(binding.toolbar, getString(2131952071))
                // The USDT section has a type picker, an address field and a channel picker,
                // matching the three fields updateSaveButton checks.
                binding.layoutUsdt.visibility = View.VISIBLE
                t1.text = getString(2131952217)
                ed3.text = getString(2131952388)

                val p1 = FieldClickListener(this, binding, 1)
                com.bumptech.glide.d_2.m(binding.layoutUsdtType, p1)

                val usdtInput = binding.etUsdtAddress
                usdtInput.inputType = InputType.TYPE_CLASS_TEXT
                usdtInput.setOnFocusChangeListener(FieldFocusListener(this, 3))
                usdtInput.addTextChangedListener(FieldTextWatcher(this, 11))

                val p2 = FieldClickListener(this, binding, 2)
                com.bumptech.glide.d_2.m(binding.layoutUsdtChannel, p2)

                val creatorName = AppPrefs.getCreatorName(null)
                // The tip string is formatted with the stored creator name.
                binding.tvUsdtTip.text = getString(2131952386, creatorName)
                com.bumptech.glide.d_2.J(binding.tvUsdtTip)
            }
            "client_bank_country" -> {
                if (!App.currentPage.equals("edit_info_bank")) {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_bank"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_bank", "screen_class", "edit_info_bank"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
                setToolbarTitle(binding.toolbar, getString(2131952071))
                binding.layoutBank.visibility = View.VISIBLE
                t1.text = getString(2131952061)
                ed3.text = getString(2131952069)
                val bankFlag = binding.ivBankFlag
                bankFlag.visibility = View.GONE

                val p9 = FieldClickListener(this, binding, 9)
                com.bumptech.glide.d_2.m(binding.layoutBankCountry, p9)

                val remCodeInput = binding.etBankRemCode
                val branchInput = binding.etBankBranch
                val bankSelect = binding.layoutBankSelect
                val remCodeLayout = binding.layoutBankRemCode
                val provinceSelect = binding.layoutBankProvince
                // Country id 1 shows the province, branch and bank pickers and hides the rem code.
                // Other countries do the opposite.
                if (clientInfo?.client_bank_country == 1) {
                    provinceSelect.visibility = View.VISIBLE
                    branchInput.visibility = View.VISIBLE
                    bankSelect.visibility = View.VISIBLE
                    remCodeLayout.visibility = View.GONE
                    remCodeInput.visibility = View.GONE
                } else {
                    provinceSelect.visibility = View.GONE
                    branchInput.visibility = View.GONE
                    bankSelect.visibility = View.GONE
                    remCodeLayout.visibility = View.VISIBLE
                    remCodeInput.visibility = View.VISIBLE
                }

                val bankNameInput = binding.etBankName
                // "999" stands for a bank entered by name instead of picked from the list
                bankNameInput.visibility =
                    if (clientInfo?.client_bank_country == 1 && clientInfo?.client_bank != "999") View.GONE else View.VISIBLE
                com.bumptech.glide.d_2.m(provinceSelect, FieldClickListener(this, binding, 10))

                branchInput.inputType = InputType.TYPE_CLASS_TEXT
                branchInput.setOnFocusChangeListener(FieldFocusListener(this, 10))
                branchInput.addTextChangedListener(FieldTextWatcher(this, 6))

                if (clientInfo?.client_bank_country == 1) {
                    bankSelect.visibility = View.VISIBLE
                    bankNameInput.visibility = View.GONE
                } else {
                    bankSelect.visibility = View.GONE
                    bankNameInput.visibility = View.VISIBLE
                }
                com.bumptech.glide.d_2.m(bankSelect, FieldClickListener(this, binding, 11))

                bankNameInput.inputType = InputType.TYPE_CLASS_TEXT
                bankNameInput.setOnFocusChangeListener(FieldFocusListener(this, 0))
                bankNameInput.addTextChangedListener(FieldTextWatcher(this, 7))

                val accountInput = binding.etBankAccount
                accountInput.inputType = InputType.TYPE_CLASS_TEXT
                accountInput.setOnFocusChangeListener(FieldFocusListener(this, 1))
                accountInput.addTextChangedListener(FieldTextWatcher(this, 9))

                remCodeInput.inputType = InputType.TYPE_CLASS_TEXT
                remCodeInput.setOnFocusChangeListener(FieldFocusListener(this, 2))
                remCodeInput.addTextChangedListener(FieldTextWatcher(this, 10))

                val cardUpload = binding.tvBankCardUpload
                cardUpload.visibility = View.GONE
                com.bumptech.glide.d_2.M(cardUpload)
                com.bumptech.glide.d_2.m(cardUpload, FieldClickListener(this, binding, 0))

                com.bumptech.glide.d_2.m(binding.ivBankCard, ActionClickListener(this, 0))

                // Same preset handling as the residence section, applied to the bank country and
                // its dependent rows.
                val bankResultCode = getParams().getInt("content")
                if (bankResultCode >= 0) {
                    clientInfo?.client_bank_country = bankResultCode
                    bankFlag.visibility = View.VISIBLE
                    val textColor = ContextCompat.getColor(this, 2131099703)
                    binding.tvBankCountry.setTextColor(textColor)
                    val bgDrawable = ContextCompat.getDrawable(this, 2131230862)
                    binding.layoutBankCountry.background = bgDrawable
                    try {
                        val resId = resources.getIdentifier(
                            "flag_" + countryCodes[countryIds.indexOf(clientInfo?.client_bank_country)],
                            "raw",
                            packageName
                        )
                        b_2.b(this).d(this).f(resId).G(bankFlag)
                    } catch (e: Exception) {
                    }
                    binding.tvBankCountry.text = countryNames[countryIds.indexOf(clientInfo?.client_bank_country)]
                    if (clientInfo?.client_bank_country == 1) {
                        provinceSelect.visibility = View.VISIBLE
                        branchInput.visibility = View.VISIBLE
                        bankSelect.visibility = View.VISIBLE
                        remCodeLayout.visibility = View.GONE
                        remCodeInput.visibility = View.GONE
                    } else {
                        provinceSelect.visibility = View.GONE
                        branchInput.visibility = View.GONE
                        bankSelect.visibility = View.GONE
                        remCodeLayout.visibility = View.VISIBLE
                        remCodeInput.visibility = View.VISIBLE
                    }
                    bankNameInput.visibility = if (clientInfo?.client_bank_country == 1) View.GONE else View.VISIBLE
                }
            }
            "client_wechat" -> {
                if (!App.currentPage.equals("edit_info_wechat")) {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_wechat"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_wechat", "screen_class", "edit_info_wechat"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
                setToolbarTitle(binding.toolbar, getString(2131952171))
                v1.visibility = View.VISIBLE
                t1.text = getString(2131952061)
                ed3.text = getString(2131952399)
                ed1.text = getString(2131952215)
                ed2.inputType = InputType.TYPE_CLASS_TEXT
                ed2.setOnFocusChangeListener(FieldFocusListener(this, 5))
                ed2.addTextChangedListener(FieldTextWatcher(this, 1))
                com.bumptech.glide.d_2.H(ed2)
            }
            "client_mail_country" -> {
                if (!App.currentPage.equals("edit_info_mail_address")) {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_mail_address"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_mail_address", "screen_class", "edit_info_mail_address"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
                setToolbarTitle(binding.toolbar, getString(2131952049))
                // The mail section has a country picker, a province row shown only for country id
                // 1, and an address field.
                binding.layoutMail.visibility = View.VISIBLE
                t1.text = getString(2131952061)
                ed3.text = getString(2131952267)
                val mailFlag = binding.ivMailFlag
                mailFlag.visibility = View.GONE

                val p7 = FieldClickListener(this, binding, 7)
                com.bumptech.glide.d_2.m(binding.layoutMailCountry, p7)

                val ci = clientInfo
                if (ci != null && ci.client_mail_country == 1) {
                    binding.layoutMailProvince.visibility = View.VISIBLE
                } else {
                    binding.layoutMailProvince.visibility = View.GONE
                }
                com.bumptech.glide.d_2.m(binding.layoutMailProvince, FieldClickListener(this, binding, 8))

                val mailAddrInput = binding.etMailAddress
                mailAddrInput.inputType = InputType.TYPE_CLASS_TEXT
                mailAddrInput.setOnFocusChangeListener(FieldFocusListener(this, 9))
                mailAddrInput.addTextChangedListener(FieldTextWatcher(this, 5))

                // Same preset handling as the residence section, applied to the mail country and
                // its province row.
                val mailResultCode = getParams().getInt("content")
                if (mailResultCode >= 0) {
                    clientInfo?.client_mail_country = mailResultCode
                    mailFlag.visibility = View.VISIBLE
                    val textColor = ContextCompat.getColor(this, 2131099703)
                    binding.tvMailCountry.setTextColor(textColor)
                    val bgDrawable = ContextCompat.getDrawable(this, 2131230862)
                    binding.layoutMailCountry.background = bgDrawable
                    try {
                        val resId = resources.getIdentifier(
                            "flag_" + countryCodes[countryIds.indexOf(clientInfo?.client_mail_country)],
                            "raw",
                            packageName
                        )
                        b_2.b(this).d(this).f(resId).G(mailFlag)
                    } catch (e: Exception) {
                    }
                    binding.tvMailCountry.text = countryNames[countryIds.indexOf(clientInfo?.client_mail_country)]
                    if (clientInfo?.client_mail_country == 1) {
                        binding.layoutMailProvince.visibility = View.VISIBLE
                    } else {
                        binding.layoutMailProvince.visibility = View.GONE
                    }
                }
            }
            "client_reserve_tel", "client_mobile_tel" -> {
                // Both phone types share one section; only the tracked page name, labels and the
                // request field for the preset code differ.
                when (editType) {
                    "client_mobile_tel" -> {
                        if (!App.currentPage.equals("edit_info_mobile_tel")) {
                            if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                            App.currentPage = "edit_info_mobile_tel"
                            AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_mobile_tel", "screen_class", "edit_info_mobile_tel"), "screen_view")
                            MobclickAgent.onPageStart(App.currentPage)
                        }
                    }
                    "client_reserve_tel" -> {
                        if (!App.currentPage.equals("edit_info_reserve_tel")) {
                            if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                            App.currentPage = "edit_info_reserve_tel"
                            AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_reserve_tel", "screen_class", "edit_info_reserve_tel"), "screen_view")
                            MobclickAgent.onPageStart(App.currentPage)
                        }
                    }
                }
                setToolbarTitle(binding.toolbar, getString(2131952171))
                binding.layoutTel.visibility = View.VISIBLE
                val telFlag = binding.ivTelFlag
                telFlag.visibility = View.GONE
                t1.text = getString(2131952217)

                val isMobile = editType == "client_mobile_tel"
                if (isMobile) {
                    ed3.text = getString(2131952197)
                    binding.tvTelTitle.text = getString(2131952208)
                } else {
                    ed3.text = getString(2131952213)
                    binding.tvTelTitle.text = getString(2131952212)
                }

                val telCodeClick = FieldClickListener(this, binding, 3)
                com.bumptech.glide.d_2.m(binding.layoutTelCode, telCodeClick)

                val telInput = binding.etTel
                // Numeric input for the phone number, while the dial code is chosen through its
                // picker.
                telInput.inputType = InputType.TYPE_CLASS_NUMBER
                telInput.setOnFocusChangeListener(TelFocusListener(0, binding, this))
                telInput.addTextChangedListener(FieldTextWatcher(this, 8))

                // A non-empty content is the existing dial code without "+". It is stored on the
                // mobile or reserve tel-code field of verificationRequest, depending on the type.
                val existingTelCode = getParams().getString("content", "")
                if (!existingTelCode.isNullOrEmpty()) {
                    val resultCode = existingTelCode
                    if (isMobile) {
                        verificationRequest?.client_mobile_tel_code = resultCode
                    } else {
                        verificationRequest?.client_reserve_tel_code = resultCode
                    }
                    // Example: content "44" becomes "+44", which is looked up in telCodes to find
                    // the index whose country code names the flag. An unmatched code gives index
                    // -1.
                    val telCode = "+$resultCode"
                    val index = telCodes.indexOf(telCode)
                    telFlag.visibility = View.VISIBLE
                    val textColor = ContextCompat.getColor(this, 2131099703)
                    binding.tvTelCode.setTextColor(textColor)
                    binding.tvTelCode.text = telCode
                    try {
                        // The lookup and resource resolution sit inside the try, so a code with no
                        // matching flag only skips the image.
                        val flagName = CollectionUtilsKt.getOrNullAt(index, countryCodes)
                        val resId = resources.getIdentifier(
                            "flag_$flagName",
                            "raw",
                            packageName
                        )
                        b_2.b(this).d(this).f(resId).G(telFlag)
                    } catch (e: Exception) {
                    }
                    val codeBg = ContextCompat.getDrawable(this, 2131099701)
                    binding.viewTelCodeLine.background = codeBg
                    val numBg = ContextCompat.getDrawable(this, 2131230862)
                    binding.layoutTelNumber.background = numBg
                }
            }
        }

        // The submit button gets the same ActionClickListener for every type.
        val nextBtnClick = ActionClickListener(this, 1)
        com.bumptech.glide.d_2.m(t1, nextBtnClick)

        // Runs after all sections and presets are applied, so the button's first look reflects a
        // preset country.
        updateSaveButton()

        when (editType) {
            "client_reserve_tel", "client_mobile_tel" -> {
                com.bumptech.glide.d_2.H(binding.etTel)
            }
            "live_stream_nickname", "client_email", "wechat", "qq" -> {
                com.bumptech.glide.d_2.H(binding.etInput)
            }
        }
    }

    /**
     * Called on the main thread for every String posted to the default EventBus, so
     * updateSaveButton can touch views directly. Only "onFieldUpdate" is acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        if (state == "onFieldUpdate") {
            updateSaveButton()
        }
    }

    /**
     * Tracks the SMS page for the phone and email types, replaces the loading dialog, copies
     * resendIfFailed into the request's captcha field and posts verificationRequest.
     * VerificationCodeCallback receives isUsdt and resendIfFailed to continue. Other types send
     * without tracking a page.
     */
    fun sendVerificationCode(resendIfFailed: Boolean?, isUsdt: Boolean) {
        when (editType) {
            "client_reserve_tel" -> {
                if (App.currentPage != "edit_info_reserve_tel_sms") {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_reserve_tel_sms"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_reserve_tel_sms", "screen_class", "edit_info_reserve_tel_sms"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
            }
            "client_mobile_tel" -> {
                if (App.currentPage != "edit_info_mobile_tel_sms") {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_mobile_tel_sms"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_mobile_tel_sms", "screen_class", "edit_info_mobile_tel_sms"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
            }
            "client_email" -> {
                if (App.currentPage != "edit_info_email_sms") {
                    if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
                    App.currentPage = "edit_info_email_sms"
                    AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_email_sms", "screen_class", "edit_info_email_sms"), "screen_view")
                    MobclickAgent.onPageStart(App.currentPage)
                }
            }
        }

        LoadingDialogManager.getInstance().dialog?.dismiss()
        LoadingDialogManager.getInstance().dialog = LoadingView(this)
        LoadingDialogManager.getInstance().dialog?.show()

        // Set on the shared request every time, so the previous send's value never lingers.
        verificationRequest?.captcha = resendIfFailed
        val service = ApiClient.getService()
        val vc = verificationRequest ?: return
        service.clientVerificationCodeSend(ApiClient.toRequestBody(vc)).enqueue(VerificationCodeCallback(this, isUsdt, resendIfFailed))
    }

    /**
     * USDT counterpart of sendVerificationCode. It always tracks edit_info_usdt_sms and posts the
     * same request to the USDT endpoint, with UsdtVerificationCodeCallback handling the reply.
     */
    fun sendUsdtVerificationCode(resendIfFailed: Boolean?, isUsdt: Boolean) {
        if (App.currentPage != "edit_info_usdt_sms") {
            if (!App.currentPage.isNullOrEmpty()) MobclickAgent.onPageEnd(App.currentPage)
            App.currentPage = "edit_info_usdt_sms"
            AnalyticsTracker.getInstance().logEvent(EventParams.of("screen_name", "edit_info_usdt_sms", "screen_class", "edit_info_usdt_sms"), "screen_view")
            MobclickAgent.onPageStart(App.currentPage)
        }

        LoadingDialogManager.getInstance().dialog?.dismiss()
        LoadingDialogManager.getInstance().dialog = LoadingView(this)
        LoadingDialogManager.getInstance().dialog?.show()

        verificationRequest?.captcha = resendIfFailed
        val service = ApiClient.getService()
        val vc = verificationRequest ?: return
        service.clientVerificationCodeSendUsdt(ApiClient.toRequestBody(vc)).enqueue(UsdtVerificationCodeCallback(this, isUsdt, resendIfFailed))
    }

    /**
     * Stores the target view first, then shows a chooser whose title comes from a string resource.
     * DialogActionListener and ImageSourceHandler, both built with this activity, handle the
     * choice.
     */
    fun showImagePicker(targetImage: ImageView) {
        pendingImageView = targetImage
        DialogHelper.showChooser(this, getString(2131952373), DialogActionListener(this, 1), ImageSourceHandler(5, this, targetImage))
    }

    fun captureImage(targetImage: ImageView) {
        // With ACTION_IMAGE_CAPTURE the camera writes the photo to the EXTRA_OUTPUT uri. The same
        // uri is therefore handed to CaptureResultHandler, which reads the result from there.
        val outputUri = com.google.firebase.b_2.E(this)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        }
        // ActivityLauncher.start returns the launch handle, and the failure handler is attached to
        // it right away.
        val launcher = ActivityLauncher.start(this, intent, CaptureResultHandler(this, targetImage, outputUri, 1))
        launcher.onFailure(CaptureFailureHandler(1))
    }
}
