/*
 * Drives a four-step demo-account application form, moving through name, phone, email and then
 * wechat/qq before submitting one request object. Form state lives in companion-object fields:
 * `onCreate` resets them, and `submitStep`, `onBackPressed` and `updateStep` read and change them.
 * Each Next press is gated twice. First, `formValid` is recomputed by `updateSubmitButton` on
 * every step change and every `onFieldUpdate` bus event. Second, `validateField` checks the value
 * against server-supplied rules fetched by `requestValidation`. Step 2 sends an email check before
 * advancing, and the last step posts the whole `demoRequest`.
 */
package com.jaltanor.android.ui.trading

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import api.ApiClient
import base.BaseActivity
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import databinding.ActivityMainBinding
import databinding.ToolbarBinding
import demo.DemoApplyCallback
import demo.DemoEmailCheckCallback
import demo.DemoValidationCallback
import demo.StepTransition
import fragments.FragmentTransactions
import json.JsonParser
import loading.LoadingDialogHolder
import util.Analytics
import util.AppPrefs
import views.ActivityBinding
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Loading overlays go through the single shared `LoadingDialogHolder`. Each request dismisses
 * whatever dialog is already showing before it shows a new `LoadingView`.
 */
class TradingDemoApplyActivity : BaseActivity() {
    lateinit var binding: ActivityMainBinding
    /**
     * Server rules per request field; stays null until the validation request's callback fills it,
     * and `submitStep` refetches while it is null.
     */
    var validationInfo: JsonModel.TradingDemoValidationInfo? = null

    /**
     * These fields are static, so they outlive the activity and are shared by anything reading
     * them; `onCreate` must reset them or a second launch would resume the previous form.
     */
    companion object {
        /**
         * Set in `onCreate`, so it points at the most recently created activity.
         */
        lateinit var instance: TradingDemoApplyActivity
        var formValid = false
        /**
         * Current form step, 0 to 3; `submitStep` increments it and `onBackPressed` decrements it.
         */
        var step = 0
        var demoRequest = JsonModel.ReqTradingDemoApply()
        /**
         * `countryCodes`, `telCodes` and `countryLabels` are index-aligned: entry i of each comes
         * from the same country record.
         */
        var countryCodes = ArrayList<String>()
        var telCodes = ArrayList<String>()
        var countryLabels = ArrayList<String>()
        /**
         * Refreshes the four progress cards for the current `step` and then the Next button;
         * callers change `step` before calling, so the cards reflect the new value.
         */
        fun updateStep(activity: TradingDemoApplyActivity, forward: Boolean = false, animBack: Boolean = false) {
            val supportFragmentManager = activity.supportFragmentManager
            val ft = FragmentTransactions.begin(supportFragmentManager, supportFragmentManager)
            // `forward` takes priority over `animBack`; with both false, as in `onCreate`, neither
            // animation pair is applied.
            if (forward) ft.f(2130771981, 2130771982)
            else if (animBack) ft.f(2130771980, 2130771983)
            ft.d(StepTransition(!animBack))
            ft.h(true)
            val b = activity.binding
            val step1 = b.step1 as CardView
            val step2 = b.step2 as CardView
            val step3 = b.step3 as CardView
            val step4 = b.step4 as CardView
            // Cards up to and including the current step get the progress colour and the rest get
            // the background colour; a `step` outside 0..3 leaves the colours unchanged.
            when (step) {
                0 -> {
                    step1.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step2.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress_bg))
                    step3.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress_bg))
                    step4.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress_bg))
                }
                1 -> {
                    step1.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step2.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step3.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress_bg))
                    step4.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress_bg))
                }
                2 -> {
                    step1.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step2.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step3.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step4.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress_bg))
                }
                3 -> {
                    step1.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step2.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step3.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                    step4.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.theme_progress))
                }
            }
            // Called last so `formValid` and the button label match the step just shown.
            activity.updateSubmitButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `instance` is set before any request is sent.
        instance = this
        // Registration failures are swallowed.
        try { EventBus.getDefault().register(this) } catch (e: Exception) { }
        // Clears state left in the companion object by an earlier instance of this screen.
        formValid = false; step = 0; demoRequest = JsonModel.ReqTradingDemoApply()
        val bundle = AppPrefs.getInfoBundle("countryInfo", "province", "city", "bank", "questionnaire_list")
        countryCodes = ArrayList(); telCodes = ArrayList(); countryLabels = ArrayList()
        // A record with tel_code 44 and country_name Foo adds "+44" to `telCodes` and "+44 Foo" to
        // `countryLabels`.
        for (ci in bundle.country_info) {
            // A null country code still adds an empty entry, so the three lists stay aligned.
            countryCodes.add(if (ci.country_code != null) ci.country_code!!.lowercase(Locale.ROOT) else "")
            telCodes.add("+${ci.tel_code}")
            countryLabels.add("+${ci.tel_code} ${ci.country_name}")
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)
        setToolbarTitle(binding.toolbar as ToolbarBinding, getString(2131952353))
        setToolbarButtons(binding.toolbar as ToolbarBinding, true, true, false)
        com.bumptech.glide.d_2.m((binding.toolbar as ToolbarBinding).backIcon as AppCompatImageView) { onBackPressed() }
        val buttons = binding.buttons as ActivityBinding
        val nextButton: TextView = buttons.primaryView as AppCompatButton
        nextButton.text = getString(R.string.str_next)
        // Next always passes check=false, so on step 2 it triggers the email check instead of
        // advancing directly.
        com.bumptech.glide.d_2.m(nextButton) { submitStep(false) }
        (buttons.secondaryView as AppCompatButton).visibility = View.GONE
        // Passes false to the callback, unlike the refetch from `submitStep`, which passes true.
        requestValidation(false)
        // Paints the cards and the button for step 0 without animation.
        updateStep(this, false, false)
    }

    /**
     * Unregisters before the base teardown so no bus event reaches a destroyed activity.
     */
    override fun onDestroy() {
        try { EventBus.getDefault().unregister(this) } catch (e: Exception) { }
        super.onDestroy()
    }

    /**
     * Any posted String reaches this subscriber on the main thread, but only "onFieldUpdate" has
     * an effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) { if (state == "onFieldUpdate") updateSubmitButton() }

    /**
     * Exceptions are swallowed, so a failure here leaves the button as it was.
     */
    fun updateSubmitButton() {
        try {
            // Only non-emptiness is checked here; the server rules are applied later by
            // `validateField`. Step 3 is always valid because wechat and qq have no check in this
            // switch.
            formValid = when (step) {
                0 -> demoRequest.client_demo_full_name?.isNotEmpty() == true
                1 -> demoRequest.client_demo_tel_code?.isNotEmpty() == true && demoRequest.client_demo_tel?.isNotEmpty() == true
                2 -> demoRequest.client_demo_email?.isNotEmpty() == true
                else -> true
            }
            val nextButton = (binding.buttons as ActivityBinding).primaryView as AppCompatButton
            // The tag caches the last drawable id, so the background is replaced only when
            // validity actually flips.
            if (nextButton.tag != if (formValid) R.drawable.bg_theme_button else R.drawable.bg_theme_button_off) {
                nextButton.background = ContextCompat.getDrawable(this, if (formValid) R.drawable.bg_theme_button else R.drawable.bg_theme_button_off)
                nextButton.tag = if (formValid) R.drawable.bg_theme_button else R.drawable.bg_theme_button_off
            }
            // Shows "confirm to apply" on the final step and "next" on the others.
            nextButton.text = getString(if (step >= 3) R.string.str_confirm_to_apply else R.string.str_next)
        } catch (e: Exception) { }
    }

    /**
     * Shows the loading dialog and requests the field rules; `case1` is passed through to
     * `DemoValidationCallback`.
     */
    fun requestValidation(case1: Boolean) {
        LoadingDialogHolder.getInstance().dialog?.dismiss()
        LoadingDialogHolder.getInstance().dialog = LoadingView(this)
        LoadingDialogHolder.getInstance().dialog?.show()
        ApiClient.getApiService(null).applyDemoValidation(ApiClient.buildRequestData(
            JsonModel.Request())).T(DemoValidationCallback(this, case1))
    }

    /**
     * Returns false on the first failing rule, after handing that rule's message to `d_2.O`. A
     * null rule also returns false, so a field without server rules blocks its step.
     */
    fun validateField(item: JsonModel.ValidationInfoItem?, value: String?): Boolean {
        Objects.toString(item)
        if (item != null) {
            // A required, empty value fails here and no other rule is checked.
            if (item.required != null && (value == null || value.isEmpty())) {
                com.bumptech.glide.d_2.O(this, item.required!!.content, binding.rootLayout); return false
            } else if ((item.nullable == null && item.required_if == null && item.required_unless == null) &&
                item.regex != null && !Pattern.matches(item.regex!!.details ?: "", value ?: "")) {
                com.bumptech.glide.d_2.O(this, item.regex!!.content, binding.rootLayout); return false
            }
            // For a nullable field, the regex is applied only when a value was entered.
            if (item.nullable != null && value != null && value.isNotEmpty() && item.regex != null &&
                !Pattern.matches(item.regex!!.details ?: "", value)) {
                com.bumptech.glide.d_2.O(this, item.regex!!.content, binding.rootLayout); return false
            }
            // Dates are parsed as yyyy-MM-dd. A value one day after the bound gives compareTo 1
            // and fails, while an equal date gives 0 and passes.
            if (item.before_or_equal != null) {
                val df = SimpleDateFormat("yyyy-MM-dd")
                val dd = df.parse(value).compareTo(df.parse(item.before_or_equal!!.details))
                if (dd > 0) { com.bumptech.glide.d_2.O(this, item.before_or_equal!!.content, binding.rootLayout); return false }
            }
            // The request is serialized and read back as a map so the other field can be looked up
            // by its JSON name.
            if (item.required_if != null) {
                val js = JsonParser().toJson(JsonModel.ReqTradingDemoApply::class.java, demoRequest)
                val jsl = JsonParser().fromJson(HashMap<String?, Any?>().javaClass, js) as HashMap<String?, Any?>
                // details: the name of the request field to look at, then the values that make this field required
                val dd = item.required_if!!.details?.split(",")
                val fieldValue = jsl[dd?.get(0)]
                if (fieldValue != null) {
                    // For details "type,1,2" this loops over "1" and "2"; a details string with
                    // only a field name gives an empty range.
                    for (zz in 1..(if (dd != null) dd.size - 1 else 1)) {
                        // A value parsed as a Double is truncated before comparing, so 1.0 matches
                        // "1".
                        var matched = fieldValue is Double && fieldValue.toInt() == dd?.get(zz)?.toInt()
                        if (fieldValue is Int && fieldValue == dd?.get(zz)?.toInt()) matched = true
                        if (fieldValue is String && fieldValue == dd?.get(zz).toString()) matched = true
                        if (matched && (value == null || value.isEmpty())) {
                            com.bumptech.glide.d_2.O(this, item.required_if!!.content, binding.rootLayout); return false
                        }
                        if (matched && item.regex != null && !Pattern.matches(item.regex!!.details ?: "", value ?: "")) {
                            com.bumptech.glide.d_2.O(this, item.regex!!.content, binding.rootLayout); return false
                        }
                    }
                }
            }
            // Mirrors `required_if` in reverse: a match on any listed value exempts the field.
            if (item.required_unless != null) {
                val js = JsonParser().toJson(JsonModel.ReqTradingDemoApply::class.java, demoRequest)
                val jsl = JsonParser().fromJson(HashMap<String?, Any?>().javaClass, js) as HashMap<String?, Any?>
                // details: the name of the request field to look at, then the values that make this field optional
                val dd = item.required_unless!!.details?.split(",")
                val fieldValue = jsl[dd?.get(0)]
                if (fieldValue != null) {
                    // With no values listed, the field is exempt whenever the other field is
                    // present.
                    var exempt = dd == null || dd.size < 2
                    for (zz in 1..(if (dd != null) dd.size - 1 else 1)) {
                        // Equality with any listed value makes this field optional; otherwise it
                        // is required and subject to its regex.
                        if (fieldValue is Double && fieldValue.toInt() == dd?.get(zz)?.toInt()) exempt = true
                        if (fieldValue is Int && fieldValue == dd?.get(zz)?.toInt()) exempt = true
                        if (fieldValue is String && fieldValue == dd?.get(zz).toString()) exempt = true
                    }
                    // Evaluated once after the loop, so the order of the listed values does not
                    // matter.
                    if (!exempt && (value == null || value.isEmpty())) {
                        com.bumptech.glide.d_2.O(this, item.required_unless!!.content, binding.rootLayout); return false
                    }
                    if (!exempt && item.regex != null && !Pattern.matches(item.regex!!.details ?: "", value ?: "")) {
                        com.bumptech.glide.d_2.O(this, item.regex!!.content, binding.rootLayout); return false
                    }
                }
            }
            // Reached when every rule present on the item passed, or no check applied to the
            // current value.
            return true
        }
        return false
    }

    /**
     * `check` only affects step 2: when false, the email check runs instead of advancing.
     */
    fun submitStep(check: Boolean) {
        if (!formValid) return
        // Without rules no field can be validated, so the rules are refetched and this press is
        // dropped.
        if (validationInfo == null) { requestValidation(true); return }
        when (step) {
            0 -> if (!validateField(validationInfo!!.client_demo_full_name, demoRequest.client_demo_full_name)) return
            1 -> {
                if (!validateField(validationInfo!!.client_demo_tel_code, demoRequest.client_demo_tel_code)) return
                if (!validateField(validationInfo?.client_demo_tel, demoRequest.client_demo_tel)) return
            }
            2 -> if (!validateField(validationInfo!!.client_demo_email, demoRequest.client_demo_email)) return
            3 -> {
                if (!validateField(validationInfo!!.client_demo_wechat, demoRequest.client_demo_wechat)) return
                if (!validateField(validationInfo?.client_demo_qq, demoRequest.client_demo_qq)) return
            }
        }
        // On step 2 with check false, `step` is not incremented here.
        if (step == 2 && !check) {
            LoadingDialogHolder.getInstance().dialog?.dismiss()
            LoadingDialogHolder.getInstance().dialog = LoadingView(this)
            LoadingDialogHolder.getInstance().dialog?.show()
            ApiClient.getApiService(null).applyDemoEmailCheck(
                ApiClient.buildRequestData(
                    JsonModel.ReqDemoEmailCheck(demoRequest.client_demo_email))
            ).T(DemoEmailCheckCallback(this))
        } else if (step >= 3) {
            // Logged before the apply request is sent.
            Analytics.logEvent("demo_register_submit")
            LoadingDialogHolder.getInstance().dialog?.dismiss()
            LoadingDialogHolder.getInstance().dialog = LoadingView(this)
            LoadingDialogHolder.getInstance().dialog?.show()
            ApiClient.getApiService(null).applyDemo(
                ApiClient.buildRequestData(demoRequest)
            ).T(DemoApplyCallback(this))
        } else {
            // Steps 0 and 1, and step 2 when check is true, advance with the forward animation.
            step++
            updateStep(this, true, false)
        }
    }

    /**
     * Walks back one step with the back animation, leaving the activity only from step 0.
     */
    override fun onBackPressed() {
        if (step == 0) finishActivity()
        else { step--; updateStep(this, false, true) }
    }

    /**
     * Shows either the loading row or the button row, never both.
     */
    fun showLoading(show: Boolean) {
        ((binding.loading as ActivityBinding).primaryView as LinearLayout).visibility = if (show) View.VISIBLE else View.GONE
        ((binding.buttons as ActivityBinding).containerView as LinearLayout).visibility = if (show) View.GONE else View.VISIBLE
    }
}
