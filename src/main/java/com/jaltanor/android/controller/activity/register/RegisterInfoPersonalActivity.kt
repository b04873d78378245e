/*
 * Runs the personal-details step of registration: it collects gender, name, birth date, ID number,
 * phone, email, WeChat, QQ, referral code and the residential and mail addresses, and writes each
 * change straight into App.Information.registrationModel. Typed fields update the model through
 * small TextWatcher inner classes. Picker fields are read-only EditTexts that open one of seven
 * prebuilt AlertDialog lists on focus gain; picking or cancelling clears focus so the next tap can
 * reopen the list. View tags carry per-field state ("isChanged" or the error drawable id), and
 * focus loss reads them to choose the background and decide whether to show the error text again.
 * commit() posts the whole model; on failure the server's field names are mapped back onto widgets
 * and the form scrolls to the topmost error.
 */
package com.jaltanor.android.controller.activity.register

import android.app.DatePickerDialog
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SpinnerCityAdapter
import com.jaltanor.android.controller.adapter.SpinnerCountryAdapter
import com.jaltanor.android.controller.adapter.SpinnerProvinceAdapter
import com.jaltanor.android.controller.adapter.SpinnerTelCodeAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.PopupRegisterEmail
import com.jaltanor.android.widget.SpinnerTextView

import java.util.Calendar
import java.util.Locale

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Apart from the chosen date and the dialog and adapter references, no form state lives in this
 * activity; every value goes into App.Information.registrationModel through ?. calls, so all those
 * writes silently do nothing while that model is null.
 */
class RegisterInfoPersonalActivity: BaseActivity() {
    /**
     * The last date picked in the date dialog starts as today's date, read through three separate
     * Calendar instances. DatePickerDialog opens on these values, so reopening it shows the
     * previous choice. selectedMonth is zero-based, like Calendar.MONTH.
     */
    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR)
    private var selectedMonth = Calendar.getInstance().get(Calendar.MONTH)
    private var selectedDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    /**
     * This layout must contain every view id looked up below, because the non-null findViewById
     * calls throw if an id is missing from it.
     */
    override fun getLayoutResId(): Int? {
        return R.layout.activity_register_info_personal
    }

    /**
     * The order matters: initField hides the phone flag and code label, and initModel runs last so
     * that its prefill for nationality "1" can show them again. The dialogs are built after the
     * listeners, which is fine because the listeners read the dialog fields only when focus
     * changes.
     */
    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(false, false, true)
        initProgressBar()
        initField()
        initSelectDialog()
        initModel()
    }

    /**
     * Draws the five-step progress header with only the first step marked as reached; the other
     * steps are drawn in the hint colour.
     */
    private fun initProgressBar() {
        // There are five diamonds, eight connector segments (the middle steps have two halves
        // each) and five labels, all fetched by id from this screen's layout.
        val pStatusList = listOf<AppCompatImageView>(findViewById(R.id.iv_progress_shape_1),findViewById(R.id.iv_progress_shape_2),findViewById(R.id.iv_progress_shape_3),findViewById(R.id.iv_progress_shape_4),findViewById(R.id.iv_progress_shape_5))
        val pLineList = listOf<View>(findViewById(R.id.progress_line_1),findViewById(R.id.progress_line_2_1),findViewById(R.id.progress_line_2_2),findViewById(R.id.progress_line_3_1),findViewById(R.id.progress_line_3_2),findViewById(R.id.progress_line_4_1),findViewById(R.id.progress_line_4_2),findViewById(R.id.progress_line_5))
        val pTextList = listOf<TextView>(findViewById(R.id.tv_progress_1),findViewById(R.id.tv_progress_2),findViewById(R.id.tv_progress_3),findViewById(R.id.tv_progress_4),findViewById(R.id.tv_progress_5))
        // The first diamond is found by comparing each item with a fresh findViewById result; this
        // is a reference comparison, so only the iv_progress_shape_1 view gets the checked
        // drawable.
        pStatusList.forEach { item ->
            item.setImageResource(
                if(item == findViewById<AppCompatImageView>(R.id.iv_progress_shape_1)) R.drawable.ic_diamond_shape_check else R.drawable.ic_diamond_shape_uncheck
            )
        }
        // Every connector, including the first one, gets the hint colour, so no segment is drawn
        // as completed on this step.
        pLineList.forEach { item ->
            item.setBackgroundResource(R.color.color_account_edit_hint)
        }
        // Only tv_progress_1 gets the normal text colour; the other four labels use the hint
        // colour to match their unchecked diamonds.
        pTextList.forEach { item ->
            item.setTextColor(ContextCompat.getColor(this@RegisterInfoPersonalActivity,
                if(item == findViewById<TextView>(R.id.tv_progress_1)) R.color.color_account_edit_text else R.color.color_account_edit_hint)
            )
        }
    }

    /**
     * Wires every input on the form: the toggle pairs, the typed fields with their watchers and
     * focus rules, the picker fields that open dialogs, and the commit button. None of these
     * listeners reads back from the model; each one only writes to it and restyles views.
     */
    private fun initField() {
        // The chosen gender is stored as "M" or "F", and the toggle pair is restyled so that this
        // button looks selected. Any server error text is hidden at once, even though the error
        // backgrounds that setFieldError put on both buttons are replaced only by
        // onClickSwitchButton.
        findViewById<Button>(R.id.btn_male).setOnClickListener{
            App.Information.registrationModel?.client_gender = "M"
            findViewById<TextView>(R.id.tv_error_gender).visibility = View.GONE
            onClickSwitchButton((it as? Button),findViewById<Button>(R.id.btn_female))
        }
        findViewById<Button>(R.id.btn_female).setOnClickListener{
            App.Information.registrationModel?.client_gender = "F"
            findViewById<TextView>(R.id.tv_error_gender).visibility = View.GONE
            onClickSwitchButton((it as? Button),findViewById<Button>(R.id.btn_male))
        }

        // The name field turns off keyboard suggestions; NameTextWatcher keeps the model and the
        // background in step with each edit.
        findViewById<EditText>(R.id.et_name).apply{
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(NameTextWatcher(this))
            // Focus gain only hides the error text, so the user sees a clean field while editing.
            // Focus loss then restyles the field from its tag.
            setOnFocusChangeListener{ view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_name).visibility = View.GONE
                }
                else {
                    // The watcher sets the tag to "isChanged" on any edit. A field edited since
                    // the last error therefore goes back to the plain or filled background,
                    // depending on whether it now has text.
                    val isChanged = this.tag == "isChanged"
                    if (isChanged) {
                        if (this.text.isNullOrEmpty()) {
                            this.setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        // A field that has not been edited still carries the error drawable id as
                        // its tag after setFieldError. Its error text, hidden on focus gain, is
                        // shown again so that focusing and leaving the field does not lose the
                        // server's message.
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_name).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // The birth-date field cannot be typed into: input type NULL, no key listener and a hidden
        // cursor make it act as a button whose focus gain opens the date picker.
        findViewById<EditText>(R.id.et_dob).apply {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            keyListener = null
            isCursorVisible = false
            // hideKeyboard runs on focus gain and on focus loss alike. A new DatePickerDialog is
            // built on each focus gain, not reused, so it always opens on the latest selectedYear,
            // selectedMonth and selectedDay.
            setOnFocusChangeListener{ _, focus ->
                hideKeyboard()
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_dob).visibility = View.GONE

                    // The calendar theme is applied through the style argument. The last three
                    // arguments are the initial date, taken from the activity fields and not from
                    // the field's text.
                    val datePickerDialog = DatePickerDialog(this@RegisterInfoPersonalActivity, R.style.CalendarDialogAccountTheme,
                        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                            selectedYear = year
                            selectedMonth = month
                            selectedDay = dayOfMonth
                            this.setText("${String.format("%04d", selectedYear)}／${String.format("%02d", selectedMonth+1)}／${String.format("%02d", selectedDay)}")
                            App.Information.registrationModel?.client_dob = "${String.format("%04d", selectedYear)}-${String.format("%02d", selectedMonth+1)}-${String.format("%02d", selectedDay)}"
                            // The filled background goes on through setBackgroundResourceWithTag.
                            // The dismiss check below compares the tag with the error drawable, so
                            // a pick that replaces the tag keeps the error text from coming back.
                            this.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                            // Focus is cleared after a pick so that the next tap on the field
                            // produces a new focus gain and opens the picker again. A field that
                            // kept focus would ignore later taps.
                            this@RegisterInfoPersonalActivity.currentFocus?.clearFocus()
                        },
                        selectedYear, selectedMonth, selectedDay
                    )
                    // This runs on every dismissal, whether the user picked a date or cancelled.
                    // It clears focus for the same reason as above, and shows the error text again
                    // only while the field's tag is still the error drawable id.
                    datePickerDialog.setOnDismissListener {
                        currentFocus?.clearFocus()
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_dob).visibility = View.VISIBLE
                        }
                    }
                    // show() must come before getButton, because the dialog's buttons exist only
                    // once it has been shown. Only the negative (cancel) button is recoloured.
                    datePickerDialog.show()
                    datePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ContextCompat.getColor(this@RegisterInfoPersonalActivity, R.color.color_account_edit_border)
                    )
                }
            }
        }

        // The ID number field follows the same focus and tag rules as the name field;
        // IdNumberTextWatcher stores the trimmed text.
        findViewById<EditText>(R.id.et_id_number).apply{
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(IdNumberTextWatcher(this))
            setOnFocusChangeListener{ view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_id_number).visibility = View.GONE
                }
                else {
                    val isChanged = this.tag == "isChanged"
                    if (isChanged) {
                        if (this.text.isNullOrEmpty()) {
                            this.setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_id_number).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // The flag image and the "+code" label stay hidden until a dialing code is chosen in
        // telCodeSelectDialog or prefilled by initModel.
        findViewById<AppCompatImageView>(R.id.iv_mobile_tel)?.visibility = View.GONE
        findViewById<TextView>(R.id.tv_mobile_tel)?.visibility = View.GONE
        // The dialing-code field acts as a button that opens telCodeSelectDialog. It also holds
        // the shared tag for the whole phone row, so both the code part and the number part read
        // and write their state on this view.
        findViewById<EditText>(R.id.et_mobile_tel_code).apply{
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            // Focus gain hides the error text, draws the divider in the focused colour and shows
            // the code list. telCodeSelectDialog is null until initSelectDialog has run, and the
            // ?. then skips showing it.
            setOnFocusChangeListener { view, focus ->
                hideKeyboard()
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
                    this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_focused)
                    telCodeSelectDialog?.show()
                }
                else {
                    // Row state always comes from et_mobile_tel_code's tag, even in this listener,
                    // so one tag describes both halves of the phone input.
                    val isChanged = this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).tag == "isChanged"
                    if (isChanged) {
                        // The row counts as empty only when both the model's dialing code and the
                        // typed number are empty. In that case it goes back to the hint styling;
                        // otherwise it gets the filled styling with a border-coloured divider.
                        if (App.Information.registrationModel?.client_mobile_tel_code.isNullOrEmpty() && this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel).text.isNullOrEmpty()) {
                            this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_hint)
                            this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_border)
                            this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        // If the row was never edited after a server error, the error background,
                        // the error divider colour and the error text are all restored. Focus gain
                        // hid the text and recoloured the divider, so both must be redrawn here.
                        if(this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                            this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_error)
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.VISIBLE
                        }
                        else {
                            // If the row is neither changed nor in error, it returns to the
                            // neutral look. This is also the path for a row prefilled by initModel
                            // that was never touched.
                            this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_hint)
                            this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector)
                        }
                    }
                }
            }
        }
        // The number part accepts digits only. Its watcher is anonymous because it styles the code
        // field instead of itself.
        findViewById<EditText>(R.id.et_mobile_tel).apply{
            inputType = InputType.TYPE_CLASS_NUMBER
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Every edit marks the shared row tag as "isChanged" and gives the row the focused
                // look. The number is stored exactly as typed, with no trimming.
                override fun afterTextChanged(s: Editable?) {
                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).tag = "isChanged"
                    this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_focused)
                    // Plain setBackgroundResource is used here, not the WithTag variant, so the
                    // "isChanged" tag set two lines above stays on the code field.
                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_focused)
                    App.Information.registrationModel?.client_mobile_tel = s.toString()
                }
            })
            // The number field's focus listener repeats the code field's blur logic, so the row
            // ends up styled the same whichever half loses focus. On focus gain it also shows the
            // focused look on the code half.
            setOnFocusChangeListener { view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
                    this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_focused)
                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_focused)
                }
                else {
                    val isChanged = this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).tag == "isChanged"
                    if (isChanged) {
                        if (App.Information.registrationModel?.client_mobile_tel_code.isNullOrEmpty() && this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel).text.isNullOrEmpty()) {
                            this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_hint)
                            this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_border)
                            this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        if(this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                            this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_error)
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.VISIBLE
                        }
                        else {
                            this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_hint)
                            this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector)
                        }
                    }
                }
            }
        }

        // The email field uses the email keyboard variation; EmailTextWatcher stores the trimmed
        // text. The focus rules match the name field.
        findViewById<EditText>(R.id.et_email).apply{
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            addTextChangedListener(EmailTextWatcher(this))
            setOnFocusChangeListener{ view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_email).visibility = View.GONE
                }
                else {
                    val isChanged = this.tag == "isChanged"
                    if (isChanged) {
                        if (this.text.isNullOrEmpty()) {
                            this.setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_email).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // The WeChat field turns off suggestions; WechatTextWatcher stores the text with every
        // space removed. The focus rules match the name field.
        findViewById<EditText>(R.id.et_wechat).apply{
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(WechatTextWatcher(this))
            setOnFocusChangeListener{ view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_wechat).visibility = View.GONE
                }
                else {
                    val isChanged = this.tag == "isChanged"
                    if (isChanged) {
                        if (this.text.isNullOrEmpty()) {
                            this.setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_wechat).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // The QQ field turns off suggestions; QqTextWatcher stores the trimmed text. The focus
        // rules match the name field.
        findViewById<EditText>(R.id.et_qq).apply{
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(QqTextWatcher(this))
            setOnFocusChangeListener{ view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_qq).visibility = View.GONE
                }
                else {
                    val isChanged = this.tag == "isChanged"
                    if (isChanged) {
                        if (this.text.isNullOrEmpty()) {
                            this.setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_qq).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // The referral field takes digits only, and its value is stored as client_broker_id.
        // initModel hides the whole field when a broker id was already set before this screen
        // opened.
        findViewById<EditText>(R.id.et_referral).apply{
            inputType = InputType.TYPE_CLASS_NUMBER
            addTextChangedListener(ReferralTextWatcher(this))
            setOnFocusChangeListener{ view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_referral).visibility = View.GONE
                }
                else {
                    val isChanged = this.tag == "isChanged"
                    if (isChanged) {
                        if (this.text.isNullOrEmpty()) {
                            this.setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_referral).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // "Residential address same" is stored as 1 for yes and 0 for no. Unlike the mail pair,
        // choosing either answer changes no other view's visibility.
        findViewById<Button>(R.id.btn_residential_address_same_yes).setOnClickListener{
            App.Information.registrationModel?.client_address_identity_same = 1
            findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.GONE
            onClickSwitchButton((it as? Button),findViewById<Button>(R.id.btn_residential_address_same_no))
        }
        // This is the "no" half of the same toggle pair. It writes 0 and restyles the pair with
        // the "no" button selected.
        findViewById<Button>(R.id.btn_residential_address_same_no).setOnClickListener{
            App.Information.registrationModel?.client_address_identity_same = 0
            findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.GONE
            onClickSwitchButton((it as? Button),findViewById<Button>(R.id.btn_residential_address_same_yes))
        }
        // The residential country field acts as a button that opens countrySelectDialog. Its
        // selection listener sets the flag, the label and the filled background, not this focus
        // listener.
        findViewById<EditText>(R.id.et_residential_country).apply{
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, focus ->
                hideKeyboard()
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.GONE
                    countrySelectDialog?.show()
                }
                else {
                    // On focus loss the error text is shown again only if setFieldError left the
                    // error tag. This field's background is never changed here.
                    if(this.tag == R.drawable.edit_account_selector_error) {
                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.VISIBLE
                    }
                }
            }
        }
        // The province field opens provinceSelectDialog. It is inside
        // view_residential_area_province_city, which is visible only when the residence id is "1".
        findViewById<EditText>(R.id.et_residential_area_province).apply{
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, focus ->
                hideKeyboard()
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.GONE
                    provinceSelectDialog?.show()
                }
                else {
                    if(this.tag == R.drawable.edit_account_selector_error) {
                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.VISIBLE
                    }
                }
            }
        }
        // The city field opens citySelectDialog, whose list is rebuilt by
        // residentialCityAdapter.init each time a province is picked. Before any province has been
        // picked, the list holds whatever the adapter starts with.
        findViewById<EditText>(R.id.et_residential_area_city).apply{
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, focus ->
                hideKeyboard()
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.GONE
                    citySelectDialog?.show()
                }
                else {
                    if(this.tag == R.drawable.edit_account_selector_error) {
                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.VISIBLE
                    }
                }
            }
        }
        // The full residential address is free text with suggestions turned off.
        // ResidentialAddressTextWatcher stores it trimmed on each change.
        findViewById<EditText>(R.id.et_residential_address_full).apply{
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(ResidentialAddressTextWatcher(this))
            setOnFocusChangeListener{ view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_address_full).visibility = View.GONE
                }
                else {
                    val isChanged = this.tag == "isChanged"
                    if (isChanged) {
                        if (this.text.isNullOrEmpty()) {
                            this.setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_address_full).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // Choosing yes stores 1 and hides the whole mail-address block. Values already entered
        // there stay in the model and are still sent on commit.
        findViewById<Button>(R.id.btn_mail_address_same_yes).setOnClickListener{
            App.Information.registrationModel?.client_address_mail_address_same = 1
            findViewById<RelativeLayout>(R.id.view_mail_area).visibility = View.GONE
            findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.GONE
            onClickSwitchButton((it as? Button),findViewById<Button>(R.id.btn_mail_address_same_no))
        }
        // Choosing no stores 0 and shows the mail-address block that initModel hides at start.
        findViewById<Button>(R.id.btn_mail_address_same_no).setOnClickListener{
            App.Information.registrationModel?.client_address_mail_address_same = 0
            findViewById<RelativeLayout>(R.id.view_mail_area).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.GONE
            onClickSwitchButton((it as? Button),findViewById<Button>(R.id.btn_mail_address_same_yes))
        }
        // The mail country field opens mailCountrySelectDialog; apart from the views it touches,
        // it follows the same focus rules as the residential country field.
        findViewById<EditText>(R.id.et_mail_country).apply{
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, focus ->
                hideKeyboard()
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.GONE
                    mailCountrySelectDialog?.show()
                }
                else {
                    if(this.tag == R.drawable.edit_account_selector_error) {
                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.VISIBLE
                    }
                }
            }
        }
        // The mail province field opens mailProvinceSelectDialog. Its error text id is
        // tv_error_mail_province, not a name ending in area_province.
        findViewById<EditText>(R.id.et_mail_area_province).apply{
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, focus ->
                hideKeyboard()
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.GONE
                    mailProvinceSelectDialog?.show()
                }
                else {
                    if(this.tag == R.drawable.edit_account_selector_error) {
                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.VISIBLE
                    }
                }
            }
        }
        // The mail city field opens mailCitySelectDialog, whose list comes from
        // mailCityAdapter.init on each mail province pick.
        findViewById<EditText>(R.id.et_mail_area_city).apply{
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, focus ->
                hideKeyboard()
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.GONE
                    mailCitySelectDialog?.show()
                }
                else {
                    if(this.tag == R.drawable.edit_account_selector_error) {
                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.VISIBLE
                    }
                }
            }
        }
        // The full mail address is free text; MailAddressTextWatcher stores it trimmed. The focus
        // rules match the name field.
        findViewById<EditText>(R.id.et_mail_address_full).apply{
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(MailAddressTextWatcher(this))
            setOnFocusChangeListener{ view, focus ->
                if (focus) {
                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_address_full).visibility = View.GONE
                }
                else {
                    val isChanged = this.tag == "isChanged"
                    if (isChanged) {
                        if (this.text.isNullOrEmpty()) {
                            this.setBackgroundResource(R.drawable.edit_account_selector)
                        }
                        else {
                            this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                        }
                    }
                    else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_address_full).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // Each press that clickWithTrigger lets through logs the "registration_personal_next"
        // analytics event and then starts commit().
        findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            AnalyticsUtils.onEvent("registration_personal_next", null, false)
            commit()
        }
    }

    /**
     * The seven list dialogs are built once in initSelectDialog and reused by show() on each focus
     * gain. They stay null until then, and the focus listeners call show() through ?. for that
     * reason.
     */
    private var telCodeSelectDialog: AlertDialog? = null
    private var countrySelectDialog: AlertDialog? = null
    private var provinceSelectDialog: AlertDialog? = null
    private var citySelectDialog: AlertDialog? = null
    private var mailCountrySelectDialog: AlertDialog? = null
    private var mailProvinceSelectDialog: AlertDialog? = null
    private var mailCitySelectDialog: AlertDialog? = null
    /**
     * These references let a province pick reload the matching city list. Each is set when its
     * adapter is created, inside the city dialogs' builders.
     */
    private var residentialCityAdapter: SpinnerCityAdapter? = null
    private var mailCityAdapter: SpinnerCityAdapter? = null
    /**
     * Builds the seven list dialogs, all in one pattern: inflate spinner_dropdown, give its
     * RecyclerView a vertical LinearLayoutManager and a list adapter, attach a selection listener,
     * then create the dialog and clear focus on cancel. A selection always dismisses the dialog
     * and clears focus first, then writes the model and updates the matching row.
     */
    private fun initSelectDialog() {
        this@RegisterInfoPersonalActivity.apply {
            AlertDialog.Builder(this).apply {
                // The view is inflated with no parent, because the dialog takes ownership of it
                // through setView.
                val view = LayoutInflater.from(this@RegisterInfoPersonalActivity).inflate(R.layout.spinner_dropdown, null)
                view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.apply {
                    layoutManager = LinearLayoutManager(this@RegisterInfoPersonalActivity,LinearLayoutManager.VERTICAL, false)
                    // The dialing-code list. Its listener receives the display title and a key;
                    // here the key is used directly as a drawable resource name for the flag.
                    adapter = SpinnerTelCodeAdapter(this@RegisterInfoPersonalActivity).apply {
                        setListener(object : SpinnerTextView.OnItemSelectedListener {
                            override fun onItemSelected(title: String, key: String) {
                                telCodeSelectDialog?.dismiss()
                                currentFocus?.clearFocus()
                                // The title is stored as the dialing code, and the label shows it
                                // with a plus sign: title "44" is stored as "44" and shown as
                                // "+44".
                                App.Information.registrationModel?.client_mobile_tel_code = title
                                // Marking the row as changed makes the next blur of either phone
                                // half pick the filled or empty styling instead of the error
                                // styling.
                                this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).tag = "isChanged"
                                // getIdentifier returns 0 when no drawable has the key's name, and
                                // ContextCompat.getDrawable(0) then throws. The catch hides both
                                // the flag and the code label, even though the code has already
                                // been stored in the model.
                                try{
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
                                    this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.VISIBLE
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.VISIBLE
                                    this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_mobile_tel).setImageDrawable(
                                        ContextCompat.getDrawable(this@RegisterInfoPersonalActivity, view.resources.getIdentifier(key, "drawable", packageName))
                                    )
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_mobile_tel).text = "+${title}"
                                    // The hint is cleared once a code is chosen, so only the flag
                                    // and the "+code" label show in the code field.
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).hint = ""
                                    this@RegisterInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_border)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector_filled)
                                }
                                catch (exception: Exception) {
                                    this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.GONE
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.GONE
                                }
                            }
                        })
                    }
                }
                setView(view)
                // create() builds the dialog once. Setting the cancel listener on that instance
                // means back-key and outside-touch cancels also clear focus, so the next tap on
                // the field can reopen the list.
                telCodeSelectDialog = create()
                telCodeSelectDialog?.apply {
                    setOnCancelListener {
                        this@RegisterInfoPersonalActivity.currentFocus?.clearFocus()
                    }
                }
            }
            AlertDialog.Builder(this).apply {
                val view = LayoutInflater.from(this@RegisterInfoPersonalActivity).inflate(R.layout.spinner_dropdown, null)
                view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.apply {
                    layoutManager = LinearLayoutManager(this@RegisterInfoPersonalActivity,LinearLayoutManager.VERTICAL, false)
                    // The residential country list; here the key is a numeric position into
                    // countryInfo, not a resource name.
                    adapter = SpinnerCountryAdapter(this@RegisterInfoPersonalActivity).apply {
                        setListener(object : SpinnerTextView.OnItemSelectedListener {
                            override fun onItemSelected(title: String, key: String) {
                                countrySelectDialog?.dismiss()
                                currentFocus?.clearFocus()
                                // An empty key is ignored, apart from the dismissal and focus
                                // clearing above, so the model and the row keep their previous
                                // values.
                                if(key.isNotEmpty()) {
                                    // The key is parsed as an index into countryInfo, and that
                                    // entry's country_id is stored. If countryInfo or the entry is
                                    // null, an empty string is stored.
                                    App.Information.registrationModel?.client_residence = countryInfo?.get(key.toInt())?.country_id ?: ""
                                    try{
                                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.GONE
                                        this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.VISIBLE
                                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_residential_country).visibility = View.VISIBLE
                                        try {
                                            // The flag file name becomes a drawable name: it is
                                            // lowercased with Locale.ROOT, so the device locale
                                            // cannot change the mapping, and ".png" is removed.
                                            // For example, "AB.png" becomes "ab" and is resolved
                                            // through getIdentifier.
                                            this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_residential_country).setImageDrawable(
                                                ContextCompat.getDrawable(this@RegisterInfoPersonalActivity,
                                                    view.resources.getIdentifier(countryInfo?.get(key.toInt())?.flag?.lowercase(Locale.ROOT)?.replace(".png", "") ?: "", "drawable", packageName))
                                            )
                                        } catch (e: Exception) {
                                            // Only the image is hidden when its drawable cannot be
                                            // resolved. The country title and the filled
                                            // background are still set on the lines that follow.
                                            this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.GONE
                                        }
                                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_residential_country).text = title
                                        this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_residential_country).hint = ""
                                        this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_residential_country).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                                        // The province/city block appears only when the stored
                                        // residence id equals "1"; for any other country it is
                                        // hidden again. The province and city already chosen stay
                                        // in the model.
                                        if(App.Information.registrationModel?.client_residence == "1") {
                                            this@RegisterInfoPersonalActivity.findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.VISIBLE
                                        }
                                        else {
                                            this@RegisterInfoPersonalActivity.findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.GONE
                                        }
                                    }
                                    catch (exception: Exception) {
                                        // This outer catch covers the label and layout updates. If
                                        // one of them throws, both the flag and the label are
                                        // hidden, while the country id stays stored.
                                        this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.GONE
                                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_residential_country).visibility = View.GONE
                                    }
                                }
                            }
                        })
                    }
                }
                setView(view)
                countrySelectDialog = create()
                countrySelectDialog?.apply {
                    setOnCancelListener {
                        this@RegisterInfoPersonalActivity.currentFocus?.clearFocus()
                    }
                }
            }
            AlertDialog.Builder(this).apply {
                val view = LayoutInflater.from(this@RegisterInfoPersonalActivity).inflate(R.layout.spinner_dropdown, null)
                view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.apply {
                    layoutManager = LinearLayoutManager(this@RegisterInfoPersonalActivity,LinearLayoutManager.VERTICAL, false)
                    // The residential province list; the key is stored as the province code.
                    adapter = SpinnerProvinceAdapter(this@RegisterInfoPersonalActivity).apply {
                        setListener(object : SpinnerTextView.OnItemSelectedListener {
                            override fun onItemSelected(title: String, key: String) {
                                provinceSelectDialog?.dismiss()
                                currentFocus?.clearFocus()
                                if(key.isNotEmpty()) {
                                    // Both the province error and the city error are hidden,
                                    // because picking a province also resets the city.
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.GONE
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.GONE
                                    App.Information.registrationModel?.client_province = key
                                    // The stored city is cleared, because a city picked under the
                                    // previous province may not belong to the new one; the city
                                    // field's text and background are reset to match.
                                    App.Information.registrationModel?.client_city = ""
                                    // The city list is reloaded for this province.
                                    // residentialCityAdapter is assigned in the next builder of
                                    // this same initSelectDialog call, so it is set before any
                                    // dialog can be shown.
                                    residentialCityAdapter?.init(key)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_residential_area_province).setText(title)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_residential_area_province).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_residential_area_city).text.clear()
                                    // The city field gets the plain background, tagged, so a city
                                    // error from an earlier submit does not come back on blur once
                                    // a province has been picked.
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_residential_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                                }
                            }
                        })
                    }
                }
                setView(view)
                provinceSelectDialog = create()
                provinceSelectDialog?.apply {
                    setOnCancelListener {
                        this@RegisterInfoPersonalActivity.currentFocus?.clearFocus()
                    }
                }
            }
            AlertDialog.Builder(this).apply {
                val view = LayoutInflater.from(this@RegisterInfoPersonalActivity).inflate(R.layout.spinner_dropdown, null)
                view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.apply {
                    layoutManager = LinearLayoutManager(this@RegisterInfoPersonalActivity,LinearLayoutManager.VERTICAL, false)
                    // The residential city list. Its adapter is kept in residentialCityAdapter so
                    // that province picks can call init on it.
                    adapter = SpinnerCityAdapter(this@RegisterInfoPersonalActivity).apply {
                        residentialCityAdapter = this
                        setListener(object : SpinnerTextView.OnItemSelectedListener {
                            override fun onItemSelected(title: String, key: String) {
                                citySelectDialog?.dismiss()
                                currentFocus?.clearFocus()
                                if(key.isNotEmpty()) {
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.GONE
                                    // The city key is stored and the title is shown in the field.
                                    // Both are reset by the next province pick.
                                    App.Information.registrationModel?.client_city = key
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_residential_area_city).setText(title)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_residential_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                                }
                            }
                        })
                    }
                }
                setView(view)
                citySelectDialog = create()
                citySelectDialog?.apply {
                    setOnCancelListener {
                        this@RegisterInfoPersonalActivity.currentFocus?.clearFocus()
                    }
                }
            }
            AlertDialog.Builder(this).apply {
                val view = LayoutInflater.from(this@RegisterInfoPersonalActivity).inflate(R.layout.spinner_dropdown, null)
                view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.apply {
                    layoutManager = LinearLayoutManager(this@RegisterInfoPersonalActivity,LinearLayoutManager.VERTICAL, false)
                    // The mail country list, built from its own SpinnerCountryAdapter. It mirrors
                    // the residential country logic but writes client_mail_country and toggles the
                    // mail province/city block.
                    adapter = SpinnerCountryAdapter(this@RegisterInfoPersonalActivity).apply {
                        setListener(object : SpinnerTextView.OnItemSelectedListener {
                            override fun onItemSelected(title: String, key: String) {
                                mailCountrySelectDialog?.dismiss()
                                currentFocus?.clearFocus()
                                if(key.isNotEmpty()) {
                                    // As with residence, the key is an index into countryInfo; the
                                    // stored value is that entry's country_id, or "" if it is
                                    // missing.
                                    App.Information.registrationModel?.client_mail_country = countryInfo?.get(key.toInt())?.country_id ?: ""
                                    try{
                                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.GONE
                                        this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.VISIBLE
                                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_mail_country).visibility = View.VISIBLE
                                        try {
                                            // The flag name is derived the same way as for
                                            // residence: lowercased with Locale.ROOT and ".png"
                                            // removed before the lookup through getIdentifier.
                                            this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_mail_country).setImageDrawable(
                                                ContextCompat.getDrawable(this@RegisterInfoPersonalActivity,
                                                    view.resources.getIdentifier(countryInfo?.get(key.toInt())?.flag?.lowercase(Locale.ROOT)?.replace(".png", "") ?: "", "drawable", packageName))
                                            )
                                        } catch (e: Exception) {
                                            this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.GONE
                                        }
                                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_mail_country).text = title
                                        this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mail_country).hint = ""
                                        this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mail_country).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                                        // The mail province/city block is visible only while the
                                        // mail country id is "1"; hiding it leaves any earlier
                                        // mail province and city in the model.
                                        if(App.Information.registrationModel?.client_mail_country == "1") {
                                            this@RegisterInfoPersonalActivity.findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.VISIBLE
                                        }
                                        else {
                                            this@RegisterInfoPersonalActivity.findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.GONE
                                        }
                                    }
                                    catch (exception: Exception) {
                                        this@RegisterInfoPersonalActivity.findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.GONE
                                        this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_mail_country).visibility = View.GONE
                                    }
                                }
                            }
                        })
                    }
                }
                setView(view)
                mailCountrySelectDialog = create()
                mailCountrySelectDialog?.apply {
                    setOnCancelListener {
                        this@RegisterInfoPersonalActivity.currentFocus?.clearFocus()
                    }
                }
            }
            AlertDialog.Builder(this).apply {
                val view = LayoutInflater.from(this@RegisterInfoPersonalActivity).inflate(R.layout.spinner_dropdown, null)
                view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.apply {
                    layoutManager = LinearLayoutManager(this@RegisterInfoPersonalActivity,LinearLayoutManager.VERTICAL, false)
                    // The mail province list. Picking from it resets the mail city in the model
                    // and in the field, as the residential province list does.
                    adapter = SpinnerProvinceAdapter(this@RegisterInfoPersonalActivity).apply {
                        setListener(object : SpinnerTextView.OnItemSelectedListener {
                            override fun onItemSelected(title: String, key: String) {
                                mailProvinceSelectDialog?.dismiss()
                                currentFocus?.clearFocus()
                                if(key.isNotEmpty()) {
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.GONE
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.GONE
                                    App.Information.registrationModel?.client_mail_province = key
                                    App.Information.registrationModel?.client_mail_city = ""
                                    // The mail city list is reloaded for the new province key.
                                    // mailCityAdapter is set by the builder that follows, within
                                    // the same initSelectDialog call.
                                    mailCityAdapter?.init(key)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mail_area_province).setText(title)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mail_area_province).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mail_area_city).text.clear()
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mail_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                                }
                            }
                        })
                    }
                }
                setView(view)
                mailProvinceSelectDialog = create()
                mailProvinceSelectDialog?.apply {
                    setOnCancelListener {
                        this@RegisterInfoPersonalActivity.currentFocus?.clearFocus()
                    }
                }
            }
            AlertDialog.Builder(this).apply {
                val view = LayoutInflater.from(this@RegisterInfoPersonalActivity).inflate(R.layout.spinner_dropdown, null)
                view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.apply {
                    layoutManager = LinearLayoutManager(this@RegisterInfoPersonalActivity,LinearLayoutManager.VERTICAL, false)
                    // The mail city list; its adapter is kept in mailCityAdapter for reloading.
                    adapter = SpinnerCityAdapter(this@RegisterInfoPersonalActivity).apply {
                        mailCityAdapter = this
                        setListener(object : SpinnerTextView.OnItemSelectedListener {
                            override fun onItemSelected(title: String, key: String) {
                                mailCitySelectDialog?.dismiss()
                                currentFocus?.clearFocus()
                                if(key.isNotEmpty()) {
                                    this@RegisterInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.GONE
                                    // The mail city key is stored and its title is shown; the next
                                    // mail province pick clears both.
                                    App.Information.registrationModel?.client_mail_city = key

                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mail_area_city).setText(title)
                                    this@RegisterInfoPersonalActivity.findViewById<EditText>(R.id.et_mail_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                                }
                            }
                        })
                    }
                }
                setView(view)
                mailCitySelectDialog = create()
                mailCitySelectDialog?.apply {
                    setOnCancelListener {
                        this@RegisterInfoPersonalActivity.currentFocus?.clearFocus()
                    }
                }
            }
        }
    }


    /**
     * Sets the starting state of the form from the registration model: every error text hidden,
     * the referral row shown or hidden, the nationality-"1" prefill applied or the
     * country-dependent rows hidden, and the mail block hidden.
     */
    private fun initModel() {
        findViewById<TextView>(R.id.tv_error_gender).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_name).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_dob).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_id_number).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_email).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_wechat).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_qq).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_referral).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_residential_address_full).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mail_address_full).visibility = View.GONE

        // The referral title and field are shown only when no broker id is set yet. A broker id
        // that is already present is kept and not offered for editing.
        if(App.Information.registrationModel?.client_broker_id.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_referral_title).visibility = View.VISIBLE
            findViewById<EditText>(R.id.et_referral).visibility = View.VISIBLE
        }
        else {
            findViewById<TextView>(R.id.tv_referral_title).visibility = View.GONE
            findViewById<EditText>(R.id.et_referral).visibility = View.GONE
        }

        // With nationality "1", the phone code row, residence country and mail country are
        // prefilled with cn_flag, "+86" and txt_china (and stored), and both province/city blocks
        // are shown.
        if(App.Information.registrationModel?.client_nationality == "1") {
            // These values are written to the model, not only displayed, so a submit carries the
            // dialing code and both country ids even if the user never opens those pickers.
            App.Information.registrationModel?.client_mobile_tel_code = "86"
            App.Information.registrationModel?.client_residence = "1"
            App.Information.registrationModel?.client_mail_country = "1"
            findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.iv_mobile_tel).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cn_flag))
            findViewById<TextView>(R.id.tv_mobile_tel).text = "+86"
            findViewById<EditText>(R.id.et_mobile_tel_code).hint = ""
            // The phone row gets the neutral hint styling, not the filled one, even though a code
            // is set. The number part is still empty at this point.
            findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_hint)
            findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResourceWithTag(R.drawable.edit_account_selector)

            // The "residential address same" question is shown only in this branch; the else
            // branch hides it.
            findViewById<LinearLayout>(R.id.view_residential_address_same).visibility = View.VISIBLE
            findViewById<EditText>(R.id.et_residential_country).hint = ""
            findViewById<EditText>(R.id.et_residential_country).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
            findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_residential_country).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.iv_residential_country).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cn_flag))
            findViewById<TextView>(R.id.tv_residential_country).text = this@RegisterInfoPersonalActivity.getString(
                R.string.txt_china)
            findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.VISIBLE

            findViewById<EditText>(R.id.et_mail_country).hint = ""
            findViewById<EditText>(R.id.et_mail_country).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
            findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_mail_country).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.iv_mail_country).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cn_flag))
            findViewById<TextView>(R.id.tv_mail_country).text = this@RegisterInfoPersonalActivity.getString(R.string.txt_china)
            findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.VISIBLE
        }
        else {
            // For other nationalities the country flags, labels and province/city blocks stay
            // hidden until a country is picked, and the "same address" question is hidden as well.
            findViewById<LinearLayout>(R.id.view_residential_address_same).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.GONE
            findViewById<TextView>(R.id.tv_residential_country).visibility = View.GONE
            findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.GONE

            findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mail_country).visibility = View.GONE
            findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.GONE

        }
        // The mail block starts hidden in both branches and appears only when the user answers
        // "no" to the mail-address question.
        findViewById<RelativeLayout>(R.id.view_mail_area).visibility = View.GONE
    }

    /**
     * Styles a two-button toggle: the chosen button gets white text and the "yes" switch
     * background, and the other gets hint-coloured text and the plain field background. Null
     * buttons are skipped.
     */
    private fun onClickSwitchButton(dominant: Button?, recessive: Button?) {
        dominant?.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        dominant?.setBackgroundResource(R.drawable.edit_account_switch_yes)
        recessive?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
        recessive?.setBackgroundResource(R.drawable.edit_account_selector)
    }

    /**
     * Sends the whole registration model as step "1". The loader stays up until one of the two
     * callbacks runs.
     */
    private fun commit() {
        LoadingUtils.show(this, true)
        // The passcode from TOTPGenerator.generate, with 8 as its second argument, is stored in
        // the model on each submit, so every request carries a newly generated value.
        App.Information.registrationModel?.request_passcode = TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)
        App.Information.registrationModel?.step = "1"
        // A null model means nothing can be sent: the loader shown above is hidden and the method
        // returns with no request and no message.
        if (App.Information.registrationModel == null) {
            LoadingUtils.hide()
            return
        }
        // The model is turned into the request body by APIUtils.postData, and registerClient is
        // queued asynchronously.
        val body = APIUtils.postData(App.Information.registrationModel!!)
        APIUtils.getApiService().registerClient(body).enqueue(object :
            Callback<JsonModel.ResponseData> {
            // Retrofit delivers this callback on the main thread on Android, so the views can be
            // updated here directly.
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                // Only status 0 counts as success. For a non-2xx reply, response.body() is null,
                // so status is null and the else branch calls setFieldError(null, null), which
                // changes no view.
                if(response.body()?.status == 0) {
                    // On success the email popup opens with the "register" argument; this activity
                    // neither finishes nor navigates by itself.
                    PopupRegisterEmail(this@RegisterInfoPersonalActivity, "register").show()
                }
                else {
                    setFieldError(response.body()?.field, response.body()?.message)
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                // The loader is hidden and the failure is posted as the "onApiFailure" string on
                // the default EventBus.
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    /**
     * Maps the server's rejected field names onto widgets: it gives each one the error background
     * or tag, shows the message text, and records the smallest title top so that the form can
     * scroll to the first problem.
     */
    private fun setFieldError(field: ArrayList<String>?, message: ArrayList<String>?) {
        // Top of the highest field with an error, used to scroll to it afterwards
        var topScrollTo: Int? = null
        // field and message are parallel lists: message[i] is the text for field[i]. Names with no
        // matching branch are skipped, and so is a null field list.
        field?.forEachIndexed { i, any ->
            when (field[i]) {
                "client_full_name" -> {
                    this.findViewById<EditText>(R.id.et_name)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_name).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_name).text = message?.get(i)
                    // Each branch keeps the smallest top seen so far. For example, a name error
                    // with its title at top 120 and an email error at top 600 leave topScrollTo at
                    // 120, whatever order they arrive in.
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_name_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_name_title)?.top
                }
                "client_gender" -> {
                    // A gender error gives both buttons the error look, which also removes the
                    // selected styling from the current choice. client_gender keeps its value
                    // until a button is pressed again.
                    this.findViewById<Button>(R.id.btn_male)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
                    this.findViewById<Button>(R.id.btn_male)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                    this.findViewById<Button>(R.id.btn_female)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
                    this.findViewById<Button>(R.id.btn_female)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_gender).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_gender).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_gender_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_gender_title)?.top
                }
                "client_dob" -> {
                    this.findViewById<EditText>(R.id.et_dob)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_dob).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_dob).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_dob_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_dob_title)?.top
                }
                "client_gov_id_number" -> {
                    this.findViewById<EditText>(R.id.et_id_number)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_id_number).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_id_number).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_id_number_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_id_number_title)?.top
                }
                "client_mobile_tel" -> {
                    // A phone error is tagged on the code field, because that view holds the row's
                    // state. The focus listeners then restore the error look on blur until the
                    // number or the code changes.
                    this.findViewById<EditText>(R.id.et_mobile_tel_code)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_error)
                    this.findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_mobile_tel).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_mobile_tel_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_mobile_tel_title)?.top
                }
                "client_email" -> {
                    this.findViewById<EditText>(R.id.et_email)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_email).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_email).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_email_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_email_title)?.top
                }
                "client_wechat" -> {
                    this.findViewById<EditText>(R.id.et_wechat)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_wechat).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_wechat).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_wechat_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_wechat_title)?.top
                }
                "client_broker_id" -> {
                    this.findViewById<EditText>(R.id.et_referral)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_referral).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_referral).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_referral_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_referral_title)?.top
                }
                "client_address_identity_same" -> {
                    this.findViewById<Button>(R.id.btn_residential_address_same_yes)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
                    this.findViewById<Button>(R.id.btn_residential_address_same_yes)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                    this.findViewById<Button>(R.id.btn_residential_address_same_no)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
                    this.findViewById<Button>(R.id.btn_residential_address_same_no)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_residential_address_same).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_residential_address_data_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_residential_address_data_title)?.top
                }
                "client_residence" -> {
                    // Residence, province and city errors all use tv_residential_address_title as
                    // their scroll target, so any of them brings the user to the top of the
                    // residential address section.
                    this.findViewById<EditText>(R.id.et_residential_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_residential_country).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_residential_address_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_residential_address_title)?.top
                }
                "client_province" -> {
                    this.findViewById<EditText>(R.id.et_residential_area_province)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_residential_area_province).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_residential_address_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_residential_address_title)?.top
                }
                "client_city" -> {
                    this.findViewById<EditText>(R.id.et_residential_area_city)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_residential_area_city).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_residential_address_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_residential_address_title)?.top
                }
                "client_address" -> {
                    // The full-address fields are looked up without ?., unlike most other
                    // branches, so a missing view throws here instead of being skipped.
                    this.findViewById<EditText>(R.id.et_residential_address_full).setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_residential_address_full).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_residential_address_full).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_residential_address_full_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_residential_address_full_title)?.top
                }
                "client_address_mail_address_same" -> {
                    this.findViewById<Button>(R.id.btn_mail_address_same_yes)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
                    this.findViewById<Button>(R.id.btn_mail_address_same_yes)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                    this.findViewById<Button>(R.id.btn_mail_address_same_no)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
                    this.findViewById<Button>(R.id.btn_mail_address_same_no)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_mail_address_same).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_mail_address_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_mail_address_title)?.top
                }
                "client_mail_country" -> {
                    // The mail country, province, city and address errors all use the top of
                    // view_mail_area as their scroll target. That block is hidden unless "no" was
                    // chosen for the mail-address question.
                    this.findViewById<EditText>(R.id.et_mail_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_mail_country).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<RelativeLayout>(R.id.view_mail_area).top < topScrollTo!!) topScrollTo = this.findViewById<RelativeLayout>(R.id.view_mail_area)?.top
                }
                "client_mail_province" -> {
                    this.findViewById<EditText>(R.id.et_mail_area_province)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_mail_province).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<RelativeLayout>(R.id.view_mail_area).top < topScrollTo!!) topScrollTo = this.findViewById<RelativeLayout>(R.id.view_mail_area)?.top
                }
                "client_mail_city" -> {
                    this.findViewById<EditText>(R.id.et_mail_area_city)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_mail_city).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<RelativeLayout>(R.id.view_mail_area).top < topScrollTo!!) topScrollTo = this.findViewById<RelativeLayout>(R.id.view_mail_area)?.top
                }
                "client_mail_address" -> {
                    this.findViewById<EditText>(R.id.et_mail_address_full).setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_mail_address_full).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_mail_address_full).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<RelativeLayout>(R.id.view_mail_area).top < topScrollTo!!) topScrollTo = this.findViewById<RelativeLayout>(R.id.view_mail_area)?.top
                }
                "client_qq" -> {
                    this.findViewById<EditText>(R.id.et_qq)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                    this.findViewById<TextView>(R.id.tv_error_qq).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tv_error_qq).text = message?.get(i)
                    if(topScrollTo == null || this.findViewById<TextView>(R.id.tv_qq_title).top < topScrollTo!!) topScrollTo = this.findViewById<TextView>(R.id.tv_qq_title)?.top
                }
            }
        }
        // The scroll is posted to a later main-thread message, so it runs after the visibility
        // changes made above. With no recognised field, topScrollTo stays null and no scroll
        // happens.
        Handler(Looper.getMainLooper()).post {
            if(topScrollTo != null) {
                LogUtils.println("smoothScrollTo ${topScrollTo}")
                findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, topScrollTo!!)
            }
        }
    }

    /**
     * Tracks the full-name field: on each change it removes spaces from input that has no letter,
     * marks the field as changed, gives it the focused background and stores the name without
     * spaces.
     */
    inner class NameTextWatcher(private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Without letters, spaces are stripped from the input
            if (s.toString().firstOrNull { it.isLetter() } == null && s.toString().contains(" ")) {
                // setText runs this watcher again. The second pass finds no spaces and does not
                // recurse further: " 12 " becomes "12", and the cursor is placed at index 2.
                text.setText(s.toString().replace(" ", ""))
                text.text.toString().apply {
                    text.setSelection(if (this.isNotEmpty()) this.length else 0)
                }
            }
            // "isChanged" tells the focus-loss handler to choose the empty or filled background
            // instead of restoring a server error.
            text.tag = "isChanged"
            text.setBackgroundResourceWithTag(R.drawable.edit_account_focused)
            // Spaces are removed from the stored value even when the input has letters: text
            // showing "ab cd" is stored as "abcd".
            App.Information.registrationModel?.client_full_name = s.toString().replace(" ", "")
        }
    }
    /**
     * Stores the ID number in onTextChanged instead of afterTextChanged; s there already holds the
     * full new text, so the trimmed result is the same.
     */
    inner class IdNumberTextWatcher(private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            text.tag = "isChanged"
            text.setBackgroundResourceWithTag(R.drawable.edit_account_focused)
            App.Information.registrationModel?.client_gov_id_number = s.toString().trim()
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }
    /**
     * Stores the email with leading and trailing whitespace trimmed; inner spaces are kept.
     */
    inner class EmailTextWatcher(private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(s: Editable?) {
            text.tag = "isChanged"
            text.setBackgroundResourceWithTag(R.drawable.edit_account_focused)
            App.Information.registrationModel?.client_email = s.toString().trim()
        }
    }
    /**
     * Stores the WeChat id with every space removed, not just the outer ones: "a b " becomes "ab".
     */
    inner class WechatTextWatcher(private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(s: Editable?) {
            text.tag = "isChanged"
            text.setBackgroundResourceWithTag(R.drawable.edit_account_focused)
            App.Information.registrationModel?.client_wechat = s.toString().replace(" ", "")
        }
    }

    /**
     * Stores the QQ value trimmed at both ends; inner spaces are kept.
     */
    inner class QqTextWatcher(private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(s: Editable?) {
            text.tag = "isChanged"
            text.setBackgroundResourceWithTag(R.drawable.edit_account_focused)
            App.Information.registrationModel?.client_qq = s.toString().trim()
        }
    }
    /**
     * The referral text is stored as client_broker_id after trimming. Clearing the field stores an
     * empty string.
     */
    inner class ReferralTextWatcher(private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(s: Editable?) {
            text.tag = "isChanged"
            text.setBackgroundResourceWithTag(R.drawable.edit_account_focused)
            App.Information.registrationModel?.client_broker_id = s.toString().trim()
        }
    }
    /**
     * Stores the residential address from onTextChanged, trimmed at both ends; the field is marked
     * as changed on every keystroke.
     */
    inner class ResidentialAddressTextWatcher(private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            text.tag = "isChanged"
            text.setBackgroundResourceWithTag(R.drawable.edit_account_focused)
            App.Information.registrationModel?.client_address = s.toString().trim()
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }
    /**
     * Stores the mail address from onTextChanged, trimmed at both ends. It is written even while
     * the mail block is hidden, because the watcher is attached whatever the block's visibility.
     */
    inner class MailAddressTextWatcher(private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            text.tag = "isChanged"
            text.setBackgroundResourceWithTag(R.drawable.edit_account_focused)
            App.Information.registrationModel?.client_mail_address = s.toString().trim()
        }
        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * The body is empty and does not call super, so the system back press neither closes this step
     * nor returns to an earlier one.
     */
    override fun onBackPressed() {
    }
}
