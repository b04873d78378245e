/*
 * Lets a returning applicant correct the personal, residential-address and mail-address parts of a
 * registration application held in the shared App.Information.registrationApplyModel, then
 * resubmit it. initContent runs three steps in a fixed order. initField wires the listeners that
 * write edits into client_info, initSelectDialog builds the picker dialogs those listeners open,
 * and initModel fills the form from the stored data, firing several of the same click listeners
 * through callOnClick. Focus handlers read each field's view tag, comparing it with the error
 * drawable id or the string "isChanged", to decide between filled, default and error styling.
 * commit sends client_info and routes by the step the server returns; on a field error,
 * setFieldError marks the fields and scrolls to the highest one.
 */
package com.jaltanor.android.controller.activity.register

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SpinnerCityAdapter
import com.jaltanor.android.controller.adapter.SpinnerCountryAdapter
import com.jaltanor.android.controller.adapter.SpinnerProvinceAdapter
import com.jaltanor.android.controller.adapter.SpinnerTelCodeAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.PopupRegister
import com.jaltanor.android.widget.PopupRegisterEmail
import com.jaltanor.android.widget.SpinnerTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registration screen for personal details. Each field writes straight into
 * App.Companion.Information.registrationApplyModel?.client_info as the user edits it. When that
 * model is null, input is shown on screen but nothing is stored.
 *
 * Form that shows a returning applicant's stored registration data and lets them correct only the
 * fields the registration status marks as needing an update.
 */
class RegisterStatusInfoPersonalActivity : BaseActivity() {
    override fun getLayoutResId(): Int? {
        return R.layout.activity_register_status_info_personal
    }

    /**
     * Seeds for the date picker, defaulting to today until initModel parses a stored date of
     * birth. The month is zero-based as in Calendar.MONTH, so March is 2.
     */
    private var selectedYear: Int = Calendar.getInstance()[Calendar.YEAR]
    private var selectedMonth: Int =  Calendar.getInstance()[Calendar.MONTH]
    private var selectedDay: Int =  Calendar.getInstance()[Calendar.DAY_OF_MONTH]

    /**
     * Each picker dialog stays null until initSelectDialog assigns it. The focus handlers call
     * show() through ?., so a focus change before that point opens nothing.
     */
    private var countrySelectDialog: AlertDialog? = null
    private var provinceSelectDialog: AlertDialog? = null
    private var citySelectDialog: AlertDialog? = null

    private var mailCountrySelectDialog: AlertDialog? = null
    private var mailProvinceSelectDialog: AlertDialog? = null
    private var mailCitySelectDialog: AlertDialog? = null

    private var telCodeSelectDialog: AlertDialog? = null

    /**
     * The city adapters are kept as fields because both the province pickers and initModel call
     * init(provinceId) on them to reload the city list for the chosen province.
     */
    private var residentialCityAdapter: SpinnerCityAdapter? = null
    private var mailCityAdapter: SpinnerCityAdapter? = null

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(false, false, true)
        // The order matters. initModel restores gender and address choices with callOnClick, which
        // needs the listeners from initField. It also calls residentialCityAdapter and
        // mailCityAdapter, which stay null until initSelectDialog has run.
        initField()
        initSelectDialog()
        initModel()
    }

    private fun initField() {

        // 性别
        findViewById<Button>(R.id.btn_male).run {
            // Stores "M" in the model, clears the gender error and styles this button as chosen.
            // initModel also reaches this code through callOnClick when the stored gender is "M".
            setOnClickListener {
                App.Companion.Information.registrationApplyModel?.client_info?.client_gender = "M"
                // The qualified receiver is needed here: inside run the Button is this, and the
                // Button's own findViewById would search only its children, not the activity
                // layout.
                this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_gender).visibility = View.GONE
                // it is the clicked view, so the clicked button gets the chosen style and the
                // other button is reset. This also clears any error background that setFieldError
                // put on both buttons.
                onClickSwitchButton(it as? Button, this@RegisterStatusInfoPersonalActivity.findViewById<Button>(R.id.btn_female))
            }
        }

        findViewById<Button>(R.id.btn_female).run {
            setOnClickListener {
                App.Companion.Information.registrationApplyModel?.client_info?.client_gender = "F"
                this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_gender).visibility = View.GONE
                onClickSwitchButton(it as? Button, this@RegisterStatusInfoPersonalActivity.findViewById<Button>(R.id.btn_male))
            }
        }

        // 姓名
        findViewById<EditText>(R.id.et_name).run {
            // NO_SUGGESTIONS keeps the keyboard from offering completions for the name.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(FullNameWatcher(this))
            // On focus the error text is hidden. On blur a non-empty field gets the filled
            // background. An empty field shows its error text only while its tag equals the error
            // drawable id; otherwise it is reset to the default background through the tagged
            // setter.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_name).visibility = View.GONE
                } else {
                    if (!text.isNullOrEmpty()) {
                        // Plain setBackgroundResource does not change the view's tag, so whatever
                        // tag an earlier call left stays in place for the next blur check.
                        this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    } else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_name).visibility = View.VISIBLE
                        } else {
                            this.setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        }
                    }
                }
            }
        }

        // 出生日期
        findViewById<EditText>(R.id.et_dob).run {

            // TYPE_NULL plus a null keyListener stops the keyboard and any typing, so the date can
            // only come from the picker opened on focus.
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            keyListener = null
            isCursorVisible = false

            // Runs on both focus gain and loss, so the keyboard is hidden either way. Only gaining
            // focus builds and shows a new DatePickerDialog.
            setOnFocusChangeListener { _, hasFocus ->
                hideKeyboard()

                if (hasFocus) {
                    this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_dob).visibility = View.GONE
                    // The picker opens at the last chosen or stored date, taken from
                    // selectedYear/Month/Day.
                    val datePickDialog = DatePickerDialog(
                        this@RegisterStatusInfoPersonalActivity,
                        R.style.CalendarDialogAccountTheme,
                        { _, year, month, dayOfMonth ->
                            selectedYear = year
                            // Keeping the choice means reopening the picker starts from it rather
                            // than from today.
                            selectedMonth = month
                            selectedDay = dayOfMonth

                            // The display form pads and adds one to the zero-based month. Year
                            // 2001, month 2, day 5 shows as "2001／03／05", with full-width slashes.
                            setText(
                                String.format(
                                    "%04d／%02d／%02d",
                                    year,
                                    (month + 1),
                                    dayOfMonth
                                )
                            )
                            // The model receives the dash-separated form: the same pick becomes
                            // "2001-03-05", which is the pattern initModel parses back.
                            App.Companion.Information.registrationApplyModel?.client_info?.client_dob =
                                String.format(
                                    "%04d%s%02d%s%02d", year, "-", (month + 1), "-", dayOfMonth
                                )

                            this.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                            // Clearing focus lets the next tap give the field focus again, which
                            // is the only way to reopen the picker. A field that kept focus would
                            // not fire the listener again.
                            currentFocus?.clearFocus()
                        },
                        selectedYear, selectedMonth,
                        selectedDay
                    )
                    // Runs on every dismissal, after a pick or a cancel. It clears focus for the
                    // same reopen reason, and shows the date error text while the field's tag is
                    // still the error drawable id.
                    datePickDialog.setOnDismissListener {
                        currentFocus?.clearFocus()
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_dob).visibility = View.VISIBLE
                        }
                    }
                    datePickDialog.show()

                    // The negative button exists only after show() has created the dialog.
                    // Restyling it before this line would find no button.
                    datePickDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(
                            ContextCompat.getColor(
                                this@RegisterStatusInfoPersonalActivity,
                                R.color.color_account_edit_border
                            )
                        )
                }
            }
        }

        // 证件号码
        findViewById<EditText>(R.id.et_id_number).run {
            // Same focus and blur rules as the name field, applied to the government ID number and
            // its error label.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(GovIdNumberWatcher(this))
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_id_number).visibility = View.GONE
                } else {
                    if (!text.isNullOrEmpty()) {
                        this.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    } else {
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_id_number).visibility =
                                View.VISIBLE
                        } else {
                            this.setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        }
                    }
                }
            }
        }


        // 手机号
        findViewById<AppCompatImageView>(R.id.iv_mobile_tel)?.run { this.visibility = View.GONE }
        // The code text stays hidden until initModel finds a matching code or the picker sets one.
        findViewById<TextView>(R.id.tv_mobile_tel)?.run { this.visibility = View.GONE }
        // The code field is picker-only. isFocusableInTouchMode lets a tap give it focus, and that
        // focus change is what opens the code dialog.
        findViewById<EditText>(R.id.et_mobile_tel_code).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            // Delegates to the field-stored listener so the same focus logic can be shared and
            // referenced by name.
            setOnFocusChangeListener { v, hasFocus ->
                onMobileTelCodeFocusChanged.onFocusChange(v, hasFocus)
            }
        }

        findViewById<EditText>(R.id.et_mobile_tel).run {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Each edit to the number marks the code field with the string tag "isChanged", shows
            // focused styling on the divider and code field, and copies the text into
            // client_mobile_tel.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // This string tag replaces any drawable-id tag on the code field. Once the
                    // number is edited, the error branch of the phone focus handlers no longer
                    // matches and the blur styling follows the "isChanged" rules instead.
                    this@RegisterStatusInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).tag = "isChanged"
                    this@RegisterStatusInfoPersonalActivity.findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_focused)
                    this@RegisterStatusInfoPersonalActivity.findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_focused)
                    App.Companion.Information.registrationApplyModel?.client_info?.client_mobile_tel =
                        s.toString()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // The number field uses the variant that styles the code field as focused without
            // opening the code picker, so both halves of the phone row look alike.
            setOnFocusChangeListener { view, hasFocus ->
                onMobileTelCodeFocusChangedSimple.onFocusChange(view, hasFocus)
            }
        }

        // 邮箱
        findViewById<EditText>(R.id.et_email).run {
            // EMAIL_ADDRESS variation asks the keyboard for an email layout. Blur styling goes
            // through onEmailFocusChanged.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            addTextChangedListener(EmailWatcher(this))
            setOnFocusChangeListener { view, hasFocus ->
                onEmailFocusChanged.onFocusChange(view, hasFocus)
            }
        }

        // 住宅地址相关
        findViewById<Button>(R.id.btn_residential_address_same_yes).run {
            // The handler lives in a field so initModel's callOnClick on this button runs the same
            // logic, including the commit button text change.
            setOnClickListener {
                onResidentialAddressSameYesClick.onClick(it)
            }
        }
        findViewById<Button>(R.id.btn_residential_address_same_no).run {
            setOnClickListener {
                onResidentialAddressSameNoClick.onClick(it)
            }
        }

        // 国家
        findViewById<EditText>(R.id.et_residential_country).run {
            // Picker-only like the phone code field. Focus opens countrySelectDialog through
            // onCountryFocusChanged.
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                onCountryFocusChanged.onFocusChange(view, hasFocus)
            }
        }
        // 省
        findViewById<EditText>(R.id.et_residential_area_province).run {
            // Province is picker-only. Its dialog writes the province id into the model and resets
            // the city.
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                onProvinceFocusChanged.onFocusChange(view, hasFocus)
            }
        }
        // 城市
        findViewById<EditText>(R.id.et_residential_area_city).run {
            // City is picker-only. Its list depends on residentialCityAdapter having been reloaded
            // for the chosen province.
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                onCityFocusChanged.onFocusChange(view, hasFocus)
            }
        }
        // 居住地址
        findViewById<EditText>(R.id.et_residential_address_full).run {
            // Free-text residential address. Blur styling follows the same tag rules as the name
            // field.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(AddressWatcher(this))
            setOnFocusChangeListener { view, hasFocus ->
                onResidentialAddressFullFocusChanged.onFocusChange(view, hasFocus)
            }
        }

        // 邮寄地址
        findViewById<Button>(R.id.btn_mail_address_same_yes).run {
            // Answering yes hides the mail address area, and answering no shows it. Both handlers
            // are also fired by initModel.
            setOnClickListener {
                onMailAddressSameYesClick.onClick(it)
            }
        }
        findViewById<Button>(R.id.btn_mail_address_same_no).run {
            setOnClickListener {
                onMailAddressSameNoClick.onClick(it)
            }
        }
        // Mail country, province and city mirror the residential pickers but write the
        // client_mail_* fields.
        findViewById<EditText>(R.id.et_mail_country).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                onMailCountryFocusChanged.onFocusChange(view, hasFocus)
            }
        }
        // 邮寄地址-省
        findViewById<EditText>(R.id.et_mail_area_province).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                onMailProvinceFocusChanged.onFocusChange(view, hasFocus)
            }
        }
        // 邮寄地址-城市
        findViewById<EditText>(R.id.et_mail_area_city).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                onMailCityFocusChanged.onFocusChange(view, hasFocus)
            }
        }
        // 邮寄地址
        findViewById<EditText>(R.id.et_mail_address_full).run {
            // Free-text mail address with the same blur rules as the residential address.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(MailAddressWatcher(this))
            setOnFocusChangeListener { view, hasFocus ->
                onMailAddressFullFocusChanged.onFocusChange(view, hasFocus)
            }
        }


        // 提交按钮
        findViewById<Button>(R.id.btn_commit).run {
            // The only path to commit. The tap is wired through the clickWithTrigger extension
            // rather than setOnClickListener.
            clickWithTrigger {
                commit()
            }
        }

    }

    // Focus and click handlers for the address, contact and country/province/city fields of the
    // personal information registration form.
    internal var onMobileTelCodeFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        hideKeyboard()
        // Gaining focus clears the phone error, highlights the divider and opens the code picker.
        if (hasFocus) {
            findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
            findViewById<View>(R.id.view_mobile_tel_divider)
                .setBackgroundResource(R.color.color_account_edit_focused)
            telCodeSelectDialog?.show()
        } else {
            // Blur takes one of three states. With the "isChanged" tag the field becomes filled,
            // unless the model code and the number are both empty, which restores the hint look;
            // for example an empty code and "" reset, while code "852" with an empty number stays
            // filled. With the error drawable tag the error styling and text are shown. Any other
            // tag gets the default look.
            if (findViewById<EditText>(R.id.et_mobile_tel_code).tag == "isChanged") {
                if (App.Information.registrationApplyModel?.client_info?.client_mobile_tel_code.isNullOrEmpty()) {
                    if (findViewById<EditText>(R.id.et_mobile_tel).text.isNullOrEmpty()) {
                        findViewById<View>(R.id.view_mobile_tel_divider)
                            .setBackgroundResource(R.color.color_account_edit_hint)
                        findViewById<EditText>(R.id.et_mobile_tel_code)
                            .setBackgroundResource(R.drawable.edit_account_selector)
                        // Leaves the lambda early so the filled styling below is not applied to an
                        // empty phone row.
                        return@OnFocusChangeListener
                    }
                }

                findViewById<View>(R.id.view_mobile_tel_divider)
                    .setBackgroundResource(R.color.color_account_edit_border)
                findViewById<EditText>(R.id.et_mobile_tel_code)
                    .setBackgroundResource(R.drawable.edit_account_selector_filled)
            } else if (findViewById<EditText>(R.id.et_mobile_tel_code).tag == R.drawable.edit_account_selector_error) {
                // Reapplies the error background and error divider color, since focus styling may
                // have replaced them, and shows the message that setFieldError wrote.
                findViewById<EditText>(R.id.et_mobile_tel_code)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                findViewById<View>(R.id.view_mobile_tel_divider)
                    .setBackgroundResource(R.color.color_account_edit_error)
                findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.view_mobile_tel_divider)
                    .setBackgroundResource(R.color.color_account_edit_hint)
                findViewById<EditText>(R.id.et_mobile_tel_code)
                    .setBackgroundResource(R.drawable.edit_account_selector)
            }
        }
    }

    /**
     * Same blur rules as onMobileTelCodeFocusChanged. On focus it only styles the divider and code
     * field as focused instead of opening the code picker, because it serves the typed number
     * field.
     */
    internal var onMobileTelCodeFocusChangedSimple = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
            findViewById<View>(R.id.view_mobile_tel_divider)
                .setBackgroundResource(R.color.color_account_edit_focused)
            findViewById<EditText>(R.id.et_mobile_tel_code)
                .setBackgroundResource(R.drawable.edit_account_focused)
        } else {
            // Identical three-way blur check: "isChanged" tag, error drawable tag, otherwise
            // default.
            if (findViewById<EditText>(R.id.et_mobile_tel_code).tag == "isChanged") {
                if (App.Information.registrationApplyModel?.client_info?.client_mobile_tel_code.isNullOrEmpty()) {
                    if (findViewById<EditText>(R.id.et_mobile_tel).text.isNullOrEmpty()) {
                        findViewById<View>(R.id.view_mobile_tel_divider)
                            .setBackgroundResource(R.color.color_account_edit_hint)
                        findViewById<EditText>(R.id.et_mobile_tel_code)
                            .setBackgroundResource(R.drawable.edit_account_selector)
                        return@OnFocusChangeListener
                    }
                }

                findViewById<View>(R.id.view_mobile_tel_divider)
                    .setBackgroundResource(R.color.color_account_edit_border)
                findViewById<EditText>(R.id.et_mobile_tel_code)
                    .setBackgroundResource(R.drawable.edit_account_selector_filled)
            } else if (findViewById<EditText>(R.id.et_mobile_tel_code).tag == R.drawable.edit_account_selector_error) {
                findViewById<EditText>(R.id.et_mobile_tel_code)?.setBackgroundResource(R.drawable.edit_account_selector_error)
                findViewById<View>(R.id.view_mobile_tel_divider)
                    .setBackgroundResource(R.color.color_account_edit_error)
                findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.view_mobile_tel_divider)
                    .setBackgroundResource(R.color.color_account_edit_hint)
                findViewById<EditText>(R.id.et_mobile_tel_code)
                    .setBackgroundResource(R.drawable.edit_account_selector)
            }
        }
    }

    /**
     * Same focus and blur pattern as the name field. The cast assumes it is attached only to an
     * EditText, as it is in initField.
     */
    private val onEmailFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            findViewById<TextView>(R.id.tv_error_email).visibility = View.GONE
        } else {
            if (!(v as EditText).text.isNullOrEmpty()) {
                v.setBackgroundResource(R.drawable.edit_account_selector_filled)
            } else {
                if (v.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_email).visibility = View.VISIBLE
                } else {
                    v.setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                }
            }
        }
    }

    /**
     * Stores 1 for same-as-identity-address and styles the pair. The commit button then reads next
     * when update_required_field also lists client_bank_country or client_gov_id_number. Otherwise
     * it reads submit: a list of ["client_residence"] gives submit, and one of
     * ["client_residence","client_bank_country"] gives next.
     */
    internal var onResidentialAddressSameYesClick = View.OnClickListener { v ->
        App.Information.registrationApplyModel?.client_info?.client_address_identity_same = 1
        findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.GONE
        onClickSwitchButton(
            v as? Button,
            findViewById<Button>(R.id.btn_residential_address_same_no)
        )
        findViewById<Button>(R.id.btn_commit).text =
            if (App.Information.registrationApplyModel?.update_required_field?.contains("client_bank_country") == true)
                getString(R.string.btn_next)
            else if (App.Information.registrationApplyModel?.update_required_field?.contains("client_gov_id_number") == true)
                getString(R.string.btn_next)
            else
                getString(R.string.txt_register_status_submit_data)
    }

    /**
     * Stores 0 and always labels the commit button next, regardless of update_required_field.
     */
    internal var onResidentialAddressSameNoClick = View.OnClickListener { v ->
        App.Information.registrationApplyModel?.client_info?.client_address_identity_same = 0
        findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.GONE
        onClickSwitchButton(
            v as? Button,
            findViewById<Button>(R.id.btn_residential_address_same_yes)
        )
        findViewById<Button>(R.id.btn_commit).text =
            getString(R.string.btn_next)
    }

    /**
     * hideKeyboard runs on both focus gain and loss. Only gaining focus opens the country dialog;
     * its selection and cancel handlers clear focus so the next tap can reopen it.
     */
    internal var onCountryFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
            countrySelectDialog?.show()
        }
    }

    internal var onProvinceFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
            // 選擇地區
            provinceSelectDialog?.show()
        }
    }

    internal var onCityFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
            citySelectDialog?.show()
        }
    }

    /**
     * Same blur rules as the name field, tied to the residential address error label.
     */
    private val onResidentialAddressFullFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            findViewById<TextView>(R.id.tv_error_residential_address_full).visibility = View.GONE
        } else {
            if (!(v as EditText).text.isNullOrEmpty()) {
                v.setBackgroundResource(R.drawable.edit_account_selector_filled)
            } else {
                if (v.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_residential_address_full).visibility = View.VISIBLE
                } else {
                    v.setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                }
            }
        }
    }

    /**
     * Stores 1 (mail address same as residence) and hides the whole mail entry area.
     */
    internal var onMailAddressSameYesClick = View.OnClickListener { v ->
        App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same = 1
        findViewById<RelativeLayout>(R.id.view_mail_area).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.GONE
        onClickSwitchButton(
            v as? Button,
            findViewById<Button>(R.id.btn_mail_address_same_no)
        )
    }

    /**
     * Stores 0 and shows the mail entry area so its country, province, city and address can be
     * filled.
     */
    internal var onMailAddressSameNoClick = View.OnClickListener { v ->
        App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same = 0
        findViewById<RelativeLayout>(R.id.view_mail_area).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.GONE
        onClickSwitchButton(
            v as? Button,
            findViewById<Button>(R.id.btn_mail_address_same_yes)
        )
    }

    /**
     * Mail country, province and city focus handlers only open their dialogs. They hold no styling
     * logic of their own.
     */
    internal var onMailCountryFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
            mailCountrySelectDialog?.show()
        }
    }

    internal var onMailProvinceFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
            // 選擇地區
            mailProvinceSelectDialog?.show()
        }
    }

    internal var onMailCityFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
            // 選擇地區
            mailCitySelectDialog?.show()
        }
    }

    /**
     * Same blur rules as the residential address, tied to the mail address error label.
     */
    private val onMailAddressFullFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            findViewById<TextView>(R.id.tv_error_mail_address_full).visibility = View.GONE
        } else {
            if (!(v as EditText).text.isNullOrEmpty()) {
                v.setBackgroundResource(R.drawable.edit_account_selector_filled)
            } else {
                if (v.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_mail_address_full).visibility = View.VISIBLE
                } else {
                    v.setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                }
            }
        }
    }

    // Builds the picker dialogs for the telephone code and for the country, province
    // and city of the residential and mail addresses.
    private fun initSelectDialog() {
        // Each picker gets its own inflated spinner_dropdown view with a vertical RecyclerView.
        // The six blocks below repeat this build with a different adapter and selection handler.
        val residentialAreaTelCodeSelectDialogBuilder = AlertDialog.Builder(this)
        val residentialAreaTelCodeSelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val countryRecyclerView =
            residentialAreaTelCodeSelectDialogView.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)
        countryRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        val telCodeAdapter = SpinnerTelCodeAdapter(this)
        telCodeAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            // title is stored as client_mobile_tel_code and shown with a "+" prefix, so "852"
            // displays as "+852". key is looked up as a drawable resource name for the flag icon.
            override fun onItemSelected(title: String, key: String) {
                // Dismissing and clearing focus lets a later tap on the code field gain focus
                // again and reopen this dialog.
                telCodeSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                App.Information.registrationApplyModel?.client_info?.client_mobile_tel_code =
                    title

                // The "isChanged" tag makes later blur checks keep the code field styled as
                // filled.
                findViewById<EditText>(R.id.et_mobile_tel_code).tag = "isChanged"
                // getIdentifier returns 0 for an unknown name, and getDrawable then throws. The
                // catch hides the flag and code text, while the code already written to the model
                // stays.
                try {
                    findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.iv_mobile_tel).setImageDrawable(
                        ContextCompat.getDrawable(this@RegisterStatusInfoPersonalActivity,
                            residentialAreaTelCodeSelectDialogView.resources.getIdentifier(
                                key,
                                "drawable",
                                packageName)))
                    val countryName = "+${title}"
                    findViewById<TextView>(R.id.tv_mobile_tel).text = "$countryName"
                    // Clearing the hint stops it from showing under the flag and code text.
                    findViewById<EditText>(R.id.et_mobile_tel_code).hint = ""
                    findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_border)
                    findViewById<EditText>(R.id.et_mobile_tel_code)
                        .setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                } catch (e: Exception) {
                    findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.GONE
                }
            }
        })
        countryRecyclerView?.adapter = telCodeAdapter
        residentialAreaTelCodeSelectDialogBuilder.setView(residentialAreaTelCodeSelectDialogView)
        // Cancelling with back or an outside tap does not run the selection handler, so focus is
        // cleared here as well.
        telCodeSelectDialog = residentialAreaTelCodeSelectDialogBuilder.create().apply {
            setOnCancelListener {
                this@RegisterStatusInfoPersonalActivity.currentFocus?.clearFocus()
            }
        }
        val residentialAreaCountrySelectDialogBuilder = AlertDialog.Builder(this)
        val residentialAreaCountrySelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val residentialAreaCountryRecyclerView =
            residentialAreaCountrySelectDialogView.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)
        residentialAreaCountryRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        val countryAdapter = SpinnerCountryAdapter(this)
        // key is an index into countryAdapter.countryInfo and is parsed with toInt outside the try
        // below. An empty key leaves everything unchanged.
        countryAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                countrySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    // Stores the country_id of the indexed entry, or "" when that entry or its id
                    // is null.
                    App.Information.registrationApplyModel?.client_info?.client_residence = countryAdapter.countryInfo?.get(key.toInt())?.country_id ?: ""
                    try {
                        findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_residential_country).visibility = View.VISIBLE
                        // The flag file name is lowercased and ".png" is stripped to match a
                        // drawable resource name, so "AB.png" looks up "ab". If no such drawable
                        // exists, or the flag is null, getIdentifier returns 0 and getDrawable
                        // throws. The catch around it then hides only the icon.
                        try {
                            findViewById<AppCompatImageView>(R.id.iv_residential_country).setImageDrawable(
                                ContextCompat.getDrawable(this@RegisterStatusInfoPersonalActivity,
                                    residentialAreaCountrySelectDialogView.resources.getIdentifier(
                                        countryAdapter.countryInfo?.get(key.toInt())?.flag?.lowercase(
                                            Locale.ROOT)?.replace(".png", "") ?: "",
                                        "drawable",
                                        packageName)))
                        } catch (e: Exception) {
                            findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.GONE
                        }
                        val countryName = title
                        findViewById<TextView>(R.id.tv_residential_country).text = "$countryName"
                        findViewById<EditText>(R.id.et_residential_country).hint = ""
                        findViewById<EditText>(R.id.et_residential_country)
                            .setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                        // The province and city rows appear only for country id "1". A null
                        // residence becomes "" through the elvis and hides them.
                        if (App.Information.registrationApplyModel?.client_info?.client_residence ?: "" == "1") {
                            findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        // Any other failure in this block hides both the flag and the name text,
                        // leaving only the field background as a sign of the choice.
                        findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_residential_country).visibility = View.GONE
                    }
                }
            }
        })
        residentialAreaCountryRecyclerView?.adapter = countryAdapter
        residentialAreaCountrySelectDialogBuilder.setView(residentialAreaCountrySelectDialogView)
        countrySelectDialog = residentialAreaCountrySelectDialogBuilder.create().apply {
            setOnCancelListener {
                this@RegisterStatusInfoPersonalActivity.currentFocus?.clearFocus()
            }
        }

        val residentialAreaProvinceSelectDialogBuilder = AlertDialog.Builder(this)
        val residentialAreaProvinceSelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val residentialAreaProvinceRecyclerView =
            residentialAreaProvinceSelectDialogView.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)
        residentialAreaProvinceRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        val provinceAdapter = SpinnerProvinceAdapter(this)
        // key is the province id. Picking a province also empties client_city, reloads the city
        // adapter for that province and clears the city field, so a city from another province
        // cannot remain selected.
        provinceAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                provinceSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {

                    findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.GONE

                    App.Information.registrationApplyModel?.client_info?.client_province = key
                    App.Information.registrationApplyModel?.client_info?.client_city = ""
                    // This reload must happen before the city dialog opens, or the city list would
                    // still show the previous province's cities.
                    residentialCityAdapter?.init(key)
                    findViewById<EditText>(R.id.et_residential_area_province).setText(title)
                    findViewById<EditText>(R.id.et_residential_area_province).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    findViewById<EditText>(R.id.et_residential_area_city).text.clear()
                    findViewById<EditText>(R.id.et_residential_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                }
            }
        })
        residentialAreaProvinceRecyclerView?.adapter = provinceAdapter
        residentialAreaProvinceSelectDialogBuilder.setView(residentialAreaProvinceSelectDialogView)
        provinceSelectDialog = residentialAreaProvinceSelectDialogBuilder.create().apply {
            setOnCancelListener {
                this@RegisterStatusInfoPersonalActivity.currentFocus?.clearFocus()
            }
        }

        val residentialAreaCitySelectDialogBuilder = AlertDialog.Builder(this)
        val residentialAreaCitySelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val residentialAreaCityRecyclerView =
            residentialAreaCitySelectDialogView.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)
        residentialAreaCityRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        // Assigned to the field rather than a local so the province handler above and initModel
        // can reload it.
        residentialCityAdapter = SpinnerCityAdapter(this)
        residentialCityAdapter?.setListener(object : SpinnerTextView.OnItemSelectedListener {
            // key is the city id stored as client_city, and title is the name shown in the field.
            // An empty key is ignored.
            override fun onItemSelected(title: String, key: String) {
                citySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {

                    findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.GONE

                    App.Information.registrationApplyModel?.client_info?.client_city = key
                    findViewById<EditText>(R.id.et_residential_area_city).setText(title)
                    findViewById<EditText>(R.id.et_residential_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                }
            }
        })
        residentialAreaCityRecyclerView?.adapter = residentialCityAdapter
        residentialAreaCitySelectDialogBuilder.setView(residentialAreaCitySelectDialogView)
        citySelectDialog = residentialAreaCitySelectDialogBuilder.create().apply {
            setOnCancelListener {
                this@RegisterStatusInfoPersonalActivity.currentFocus?.clearFocus()
            }
        }

        val mailAreaCountrySelectDialogBuilder = AlertDialog.Builder(this)
        val mailAreaCountrySelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val mailAreaCountryRecyclerView =
            mailAreaCountrySelectDialogView.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)
        mailAreaCountryRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        // Same index-based selection as the residential country, writing client_mail_country and
        // driving the mail flag, name and province/city rows.
        val mailCountryAdapter = SpinnerCountryAdapter(this)
        mailCountryAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                mailCountrySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    App.Information.registrationApplyModel?.client_info?.client_mail_country =
                        mailCountryAdapter.countryInfo?.get(key.toInt())?.country_id ?: ""
                    try {
                        findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.tv_mail_country).visibility = View.VISIBLE
                        // Same flag lookup as the residential country. An unresolved name only
                        // hides the mail icon.
                        try {
                            findViewById<AppCompatImageView>(R.id.iv_mail_country).setImageDrawable(
                                ContextCompat.getDrawable(this@RegisterStatusInfoPersonalActivity,
                                    mailAreaCountrySelectDialogView.resources.getIdentifier(
                                    mailCountryAdapter.countryInfo?.get(key.toInt())?.flag?.lowercase(
                                        Locale.ROOT)?.replace(".png", "") ?: "",
                                    "drawable",
                                    packageName)))
                        } catch (e: Exception) {
                            findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.tv_mail_country).text = "$title"
                        findViewById<EditText>(R.id.et_mail_country).hint = ""
                        findViewById<EditText>(R.id.et_mail_country)
                            .setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                        // As for residence, the mail province and city rows show only for country
                        // id "1".
                        if (App.Information.registrationApplyModel?.client_info?.client_mail_country ?: "" == "1") {
                            findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility =
                            View.GONE
                        findViewById<TextView>(R.id.tv_mail_country).visibility = View.GONE
                    }
                }
            }
        })
        mailAreaCountryRecyclerView?.adapter = mailCountryAdapter
        mailAreaCountrySelectDialogBuilder.setView(mailAreaCountrySelectDialogView)
        mailCountrySelectDialog = mailAreaCountrySelectDialogBuilder.create().apply {
            setOnCancelListener {
                this@RegisterStatusInfoPersonalActivity.currentFocus?.clearFocus()
            }
        }

        val mailAreaProvinceSelectDialogBuilder = AlertDialog.Builder(this)
        val mailAreaProvinceSelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val mailAreaProvinceRecyclerView =
            mailAreaProvinceSelectDialogView.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)
        mailAreaProvinceRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        // Picking a mail province empties client_mail_city, reloads mailCityAdapter and clears the
        // mail city field.
        val mailProvinceAdapter = SpinnerProvinceAdapter(this)
        mailProvinceAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                mailProvinceSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {

                    findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.GONE

                    App.Information.registrationApplyModel?.client_info?.client_mail_province = key
                    App.Information.registrationApplyModel?.client_info?.client_mail_city = ""
                    mailCityAdapter?.init(key)
                    findViewById<EditText>(R.id.et_mail_area_province).setText(title)
                    findViewById<EditText>(R.id.et_mail_area_province).setBackgroundResourceWithTag(
                        R.drawable.edit_account_selector_filled)
                    findViewById<EditText>(R.id.et_mail_area_city).text.clear()
                    findViewById<EditText>(R.id.et_mail_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                }
            }
        })
        mailAreaProvinceRecyclerView?.adapter = mailProvinceAdapter
        mailAreaProvinceSelectDialogBuilder.setView(mailAreaProvinceSelectDialogView)
        mailProvinceSelectDialog = mailAreaProvinceSelectDialogBuilder.create().apply {
            setOnCancelListener {
                this@RegisterStatusInfoPersonalActivity.currentFocus?.clearFocus()
            }
        }

        val mailAreaCitySelectDialogBuilder = AlertDialog.Builder(this)
        val mailAreaCitySelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val mailAreaCityRecyclerView =
            mailAreaCitySelectDialogView.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)
        mailAreaCityRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        // Kept in a field for the same reload reasons as residentialCityAdapter.
        mailCityAdapter = SpinnerCityAdapter(this)
        mailCityAdapter?.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                mailCitySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {

                    findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.GONE

                    App.Information.registrationApplyModel?.client_info?.client_mail_city = key
                    findViewById<EditText>(R.id.et_mail_area_city).setText(title)
                    findViewById<EditText>(R.id.et_mail_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                }
            }
        })
        mailAreaCityRecyclerView?.adapter = mailCityAdapter
        mailAreaCitySelectDialogBuilder.setView(mailAreaCitySelectDialogView)
        mailCitySelectDialog = mailAreaCitySelectDialogBuilder.create().apply {
            setOnCancelListener {
                this@RegisterStatusInfoPersonalActivity.currentFocus?.clearFocus()
            }
        }


    }

    // Fills the personal information form from the registration status and shows only the sections that need updating
    private fun initModel() {
        // Starts with every error label hidden. setFieldError shows them again after a rejected
        // submit.
        findViewById<TextView>(R.id.tv_error_gender).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_name).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_dob).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_id_number).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_email).visibility = View.GONE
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
        // Shows the applicant's name from the model root, not from client_info.
        findViewById<TextView>(R.id.tv_applicant)?.text =
            "${this.getString(R.string.txt_applicant)}：${App.Information.registrationApplyModel?.client_full_name}"
        // The personal section appears when update_required_field names at least one of its six
        // fields, and rows not named are then hidden. For ["client_email"] only the email title
        // and field remain.
        if (App.Information.registrationApplyModel?.update_required_field?.contains("client_gender") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_full_name") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_dob") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_gov_id_number") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_mobile_tel") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_email") == true
        ) {
            findViewById<RelativeLayout>(R.id.view_personal).visibility = View.VISIBLE
            // == false is true only when the list exists and lacks the key. A null list never
            // reaches here because the outer condition is then false.
            if (App.Information.registrationApplyModel?.update_required_field?.contains("client_gender") == false) {
                findViewById<TextView>(R.id.tv_gender_title).visibility = View.GONE
                findViewById<LinearLayout>(R.id.view_gender).visibility = View.GONE
            }
            if (App.Information.registrationApplyModel?.update_required_field?.contains("client_full_name") == false) {
                findViewById<TextView>(R.id.tv_name_title).visibility = View.GONE
                findViewById<EditText>(R.id.et_name).visibility = View.GONE
            }
            if (App.Information.registrationApplyModel?.update_required_field?.contains("client_dob") == false) {
                findViewById<TextView>(R.id.tv_dob_title).visibility = View.GONE
                findViewById<EditText>(R.id.et_dob).visibility = View.GONE
            }
            if (App.Information.registrationApplyModel?.update_required_field?.contains("client_gov_id_number") == false) {
                findViewById<TextView>(R.id.tv_id_number_title).visibility = View.GONE
                findViewById<EditText>(R.id.et_id_number).visibility = View.GONE
            }
            if (App.Information.registrationApplyModel?.update_required_field?.contains("client_mobile_tel") == false) {
                findViewById<TextView>(R.id.tv_mobile_tel_title).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.view_mobile_tel).visibility = View.GONE
            }
            if (App.Information.registrationApplyModel?.update_required_field?.contains("client_email") == false) {
                findViewById<TextView>(R.id.tv_email_title).visibility = View.GONE
                findViewById<EditText>(R.id.et_email).visibility = View.GONE
            }
        } else {
            findViewById<RelativeLayout>(R.id.view_personal).visibility = View.GONE
        }
        // The residential and mail sections each hang on one key: client_residence or
        // client_mail_country.
        if (App.Information.registrationApplyModel?.update_required_field?.contains("client_residence") == true) {
            findViewById<RelativeLayout>(R.id.view_residential_address).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.view_residential_address).visibility = View.GONE
        }
        if (App.Information.registrationApplyModel?.update_required_field?.contains("client_mail_country") == true) {
            findViewById<RelativeLayout>(R.id.view_mail_address).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.view_mail_address).visibility = View.GONE
        }

        // staticData supplies the country_info, province and city lists used to turn stored ids
        // back into names and flags.
        val staticData = UserDataUtils.getStaticData()

        // 性别资料填充
        if (App.Information.registrationApplyModel?.client_info?.client_gender == "M") {
            findViewById<Button>(R.id.btn_male).callOnClick()
        } else if (App.Information.registrationApplyModel?.client_info?.client_gender == "F") {
            findViewById<Button>(R.id.btn_female).callOnClick()
        }
        // setText runs the TextWatcher attached in initField. The background is then chosen from
        // whether the text ended up empty.
        findViewById<EditText>(R.id.et_name).setText(App.Information.registrationApplyModel?.client_info?.client_full_name)
        findViewById<EditText>(R.id.et_name).setBackgroundResourceWithTag(
            if (findViewById<EditText>(R.id.et_name).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
        )
        findViewById<EditText>(R.id.et_id_number).setText(App.Information.registrationApplyModel?.client_info?.client_gov_id_number)
        findViewById<EditText>(R.id.et_id_number).setBackgroundResourceWithTag(
            if (findViewById<EditText>(R.id.et_id_number).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
        )


        // 日期
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
        // The display pattern uses ASCII slashes with spaces, so a stored "2001-03-05" shows as
        // "2001 / 03 / 05", unlike the full-width form the picker writes.
        val dateFormatter2 = SimpleDateFormat("yyyy / MM / dd")

        // 生日
        if (!App.Information.registrationApplyModel?.client_info?.client_dob.isNullOrEmpty()) {
            // The stored value must match yyyy-MM-dd. SimpleDateFormat.parse throws ParseException
            // otherwise, and nothing here catches it.
            val dob = dateFormatter.parse(App.Information.registrationApplyModel?.client_info?.client_dob)
            // Seeds the picker from the parsed date: "2001-03-05" gives 2001, month 2 (zero-based)
            // and day 5.
            selectedYear = SimpleDateFormat("yyyy").format(dob).toInt()
            selectedMonth = SimpleDateFormat("MM").format(dob).toInt() - 1
            selectedDay = SimpleDateFormat("dd").format(dob).toInt()
            findViewById<EditText>(R.id.et_dob).setText(dateFormatter2.format(dob))
            findViewById<EditText>(R.id.et_dob).setBackgroundResourceWithTag(
                if (findViewById<EditText>(R.id.et_dob).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
            )
        }

        // 電話
        findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.INVISIBLE
        // INVISIBLE keeps the space in the layout while the loop below looks for a match.
        findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.INVISIBLE
        staticData.apply {
            // Matches on tel_code with no break, so if several entries share the stored code, the
            // last one's flag and text remain.
            for (countryItem in country_info ?: arrayListOf()) {
                if (countryItem.tel_code == App.Information.registrationApplyModel?.client_info?.client_mobile_tel_code) {
                    try {
                        // Same getIdentifier lookup as the pickers. An unresolved flag throws into
                        // the empty catch and leaves the icon invisible, while the code text below
                        // is still shown.
                        findViewById<AppCompatImageView>(R.id.iv_mobile_tel).setImageDrawable(
                            ContextCompat.getDrawable(
                                this@RegisterStatusInfoPersonalActivity,
                                resources.getIdentifier(
                                    countryItem.flag?.lowercase()?.replace(".png", "") ?: "",
                                    "drawable",
                                    packageName
                                )
                            )
                        )
                        findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility =
                            View.VISIBLE
                    } catch (e: Exception) {
                    }
                    findViewById<TextView>(R.id.tv_mobile_tel).text = "+${countryItem.tel_code}"
                    findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.VISIBLE
                    findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_border)
                }
            }
        }
        findViewById<EditText>(R.id.et_mobile_tel).setText(App.Information.registrationApplyModel?.client_info?.client_mobile_tel)
        // With both the code and the number empty the row keeps its default look. Otherwise it is
        // styled filled and tagged "isChanged", so a later blur keeps the filled look instead of
        // resetting it.
        if (App.Information.registrationApplyModel?.client_info?.client_mobile_tel_code.isNullOrEmpty() && findViewById<EditText>(
                R.id.et_mobile_tel
            ).text.isNullOrEmpty()
        ) {
            findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_hint)
            findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector)
        } else {
            findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_border)
            findViewById<EditText>(R.id.et_mobile_tel_code).setBackgroundResource(R.drawable.edit_account_selector_filled)
            findViewById<EditText>(R.id.et_mobile_tel_code).hint = ""
            findViewById<EditText>(R.id.et_mobile_tel_code).tag = "isChanged"
        }

        // 電郵
        findViewById<EditText>(R.id.et_email).setText(App.Information.registrationApplyModel?.client_info?.client_email)
        findViewById<EditText>(R.id.et_email).setBackgroundResourceWithTag(
            if (findViewById<EditText>(R.id.et_email).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
        )

        // 是否中国籍
        if (App.Information.registrationApplyModel?.client_info?.client_nationality == "1") {
            // The same-address question shows only for nationality "1". Its callOnClick also sets
            // the commit text, which the last statement of initModel overwrites.
            findViewById<LinearLayout>(R.id.view_residential_address_same).visibility = View.VISIBLE
            if (App.Information.registrationApplyModel?.client_info?.client_address_identity_same?.toInt() == 1) {
                findViewById<Button>(R.id.btn_residential_address_same_yes).callOnClick()
            } else if (App.Information.registrationApplyModel?.client_info?.client_address_identity_same?.toInt() == 0) {
                findViewById<Button>(R.id.btn_residential_address_same_no).callOnClick()
            }
        } else {
            findViewById<LinearLayout>(R.id.view_residential_address_same).visibility = View.GONE
        }

        // 住宅国家
        findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_residential_country).visibility = View.INVISIBLE
        // Province and city rows start hidden and are shown only when the matched residence is
        // "1".
        findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.GONE
        staticData.apply {
            // Stops at the first country whose id equals the stored residence and fills the flag,
            // name and area rows from it.
            for (countryItem in country_info ?: arrayListOf()) {
                if (countryItem.country_id == App.Information.registrationApplyModel?.client_info?.client_residence) {
                    try {
                        findViewById<AppCompatImageView>(R.id.iv_residential_country).setImageDrawable(
                            ContextCompat.getDrawable(
                                this@RegisterStatusInfoPersonalActivity,
                                resources.getIdentifier(
                                    countryItem.flag?.lowercase()?.replace(".png", "") ?: "",
                                    "drawable",
                                    packageName
                                )
                            )
                        )
                        findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility =
                            View.VISIBLE
                    } catch (e: Exception) {
                    }
                    findViewById<TextView>(R.id.tv_residential_country).text =
                        countryItem.country_name
                    findViewById<TextView>(R.id.tv_residential_country).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.et_residential_country).setBackgroundResourceWithTag(
                        R.drawable.edit_account_selector_filled
                    )
                    findViewById<EditText>(R.id.et_residential_country).hint = ""
                    if (App.Information.registrationApplyModel?.client_info?.client_residence == "1") {
                        findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility =
                            View.VISIBLE
                        // Finds the stored province by id and reloads the city adapter with it, so
                        // the city picker lists that province's cities.
                        for (provinceItem in province ?: arrayListOf()) {
                            if (provinceItem["province_id"] == App.Information.registrationApplyModel?.client_info?.client_province) {
                                findViewById<EditText>(R.id.et_residential_area_province).setText(
                                    provinceItem["province_name"] ?: ""
                                )
                                findViewById<EditText>(R.id.et_residential_area_province).setBackgroundResourceWithTag(
                                    R.drawable.edit_account_selector_filled
                                )
                                residentialCityAdapter?.apply {
                                    init(provinceItem["province_id"] ?: "")
                                }
                                break
                            }
                        }
                        // The city is looked up by city_id across the whole city list, not only
                        // the chosen province's cities.
                        for (cityItem in city ?: arrayListOf()) {
                            if (cityItem["city_id"] == App.Information.registrationApplyModel?.client_info?.client_city) {
                                findViewById<EditText>(R.id.et_residential_area_city).setText(
                                    cityItem["city_name"] ?: ""
                                )
                                findViewById<EditText>(R.id.et_residential_area_city).setBackgroundResourceWithTag(
                                    R.drawable.edit_account_selector_filled
                                )
                                break
                            }
                        }
                    }
                    break
                }
            }
        }
        // The free-text address is restored and its background picked from whether it is empty.
        findViewById<EditText>(R.id.et_residential_address_full).setText(App.Information.registrationApplyModel?.client_info?.client_address)
        findViewById<EditText>(R.id.et_residential_address_full).setBackgroundResourceWithTag(
            if (findViewById<EditText>(R.id.et_residential_address_full).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
        )

        // 郵件
        if (App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same?.toInt() == 1) {
            // Fires the same yes/no handlers as a tap, which also shows or hides the mail area.
            findViewById<Button>(R.id.btn_mail_address_same_yes).callOnClick()
        } else if (App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same?.toInt() == 0) {
            findViewById<Button>(R.id.btn_mail_address_same_no).callOnClick()
        }

        // 郵件国家
        findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_mail_country).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.GONE
        // Mail country, area and address are restored only when the mail address differs from the
        // residence (0).
        if (App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same?.toInt() == 0) {
            staticData.apply {
                // Same first-match lookup as the residential country, writing to the mail views.
                for (countryItem in country_info ?: arrayListOf()) {
                    if (countryItem.country_id == App.Information.registrationApplyModel?.client_info?.client_mail_country) {
                        try {
                            findViewById<AppCompatImageView>(R.id.iv_mail_country).setImageDrawable(
                                ContextCompat.getDrawable(
                                    this@RegisterStatusInfoPersonalActivity,
                                    resources.getIdentifier(
                                        countryItem.flag?.lowercase()?.replace(".png", "") ?: "",
                                        "drawable",
                                        packageName
                                    )
                                )
                            )
                            findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility =
                                View.VISIBLE
                        } catch (e: Exception) {
                        }
                        findViewById<TextView>(R.id.tv_mail_country).text =
                            countryItem.country_name
                        findViewById<TextView>(R.id.tv_mail_country).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.et_mail_country).setBackgroundResourceWithTag(
                            R.drawable.edit_account_selector_filled
                        )
                        findViewById<EditText>(R.id.et_mail_country).hint = ""
                        if (App.Information.registrationApplyModel?.client_info?.client_mail_country == "1") {
                            findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility =
                                View.VISIBLE
                            if (App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same?.toInt() == 0) {
                                for (provinceItem in province ?: arrayListOf()) {
                                    if (provinceItem["province_id"] == App.Information.registrationApplyModel?.client_info?.client_mail_province) {
                                        findViewById<EditText>(R.id.et_mail_area_province).setText(
                                            provinceItem["province_name"] ?: ""
                                        )
                                        findViewById<EditText>(R.id.et_mail_area_province).setBackgroundResourceWithTag(
                                            R.drawable.edit_account_selector_filled
                                        )
                                        mailCityAdapter?.apply {
                                            init(provinceItem["province_id"] ?: "")
                                        }
                                        break
                                    }
                                }
                                for (cityItem in city ?: arrayListOf()) {
                                    if (cityItem["city_id"] == App.Information.registrationApplyModel?.client_info?.client_mail_city) {
                                        findViewById<EditText>(R.id.et_mail_area_city).setText(
                                            cityItem["city_name"] ?: ""
                                        )
                                        findViewById<EditText>(R.id.et_mail_area_city).setBackgroundResourceWithTag(
                                            R.drawable.edit_account_selector_filled
                                        )
                                        break
                                    }
                                }
                            }
                        }
                        break
                    }
                }
            }

            // setText runs MailAddressWatcher as well, and the background follows emptiness as for
            // the other text fields.
            findViewById<EditText>(R.id.et_mail_address_full).setText(App.Information.registrationApplyModel?.client_info?.client_mail_address)
            findViewById<EditText>(R.id.et_mail_address_full).setBackgroundResourceWithTag(
                if (findViewById<EditText>(R.id.et_mail_address_full).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
            )

        } else {
            // When the mail address is the same or the answer is unset, the stored mail province,
            // city and address are cleared in the model.
            App.Information.registrationApplyModel?.client_info?.client_mail_province = ""
            App.Information.registrationApplyModel?.client_info?.client_mail_city = ""
            App.Information.registrationApplyModel?.client_info?.client_mail_address = ""
            if (App.Information.registrationApplyModel?.client_info?.client_nationality == "1") {
                // For nationality "1" the mail country is forced to "1" and shown with the fixed
                // cn_flag drawable and txt_china string, and the province/city rows are shown.
                // Otherwise the mail country is cleared.
                App.Information.registrationApplyModel?.client_info?.client_mail_country = "1"
                findViewById<EditText>(R.id.et_mail_country).hint = ""
                findViewById<EditText>(R.id.et_mail_country).setBackgroundResourceWithTag(
                    R.drawable.edit_account_selector_filled
                )
                findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_mail_country).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_mail_country).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@RegisterStatusInfoPersonalActivity,
                        R.drawable.cn_flag
                    )
                )
                findViewById<TextView>(R.id.tv_mail_country).text = this.getString(R.string.txt_china)
                findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.VISIBLE
            } else {
                App.Information.registrationApplyModel?.client_info?.client_mail_country = ""
                findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.GONE
            }
        }

        // The button reads as submit only when the last entry of step_list is "1"; a null or empty
        // list falls through to "next".
        findViewById<Button>(R.id.btn_commit).text = if (App.Information.registrationApplyModel?.step_list?.lastOrNull() == "1")
            this.getString(R.string.txt_register_status_submit_data)
        else
            this.getString(R.string.btn_next)
    }

    /**
     * Gives btCheck white text on the switch-yes background and returns btUnCheck to hint text on
     * the default selector. A null argument is skipped.
     */
    private fun onClickSwitchButton(btCheck: Button?, btUnCheck: Button?) {
        btCheck?.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        btCheck?.setBackgroundResource(R.drawable.edit_account_switch_yes)
        btUnCheck?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
        btUnCheck?.setBackgroundResource(R.drawable.edit_account_selector)
    }

    /**
     * Shows the loader, refreshes request_passcode and sets step to "1" before sending. When
     * client_info is null, nothing is sent and only the loader is hidden.
     */
    private fun commit() {
        LoadingUtils.show(this, true)
        // A new passcode is produced on every submit through TOTPGenerator and stored in
        // client_info before it is posted.
        App.Information.registrationApplyModel?.client_info?.request_passcode = TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)
        App.Information.registrationApplyModel?.client_info?.step = "1"
        App.Information.registrationApplyModel?.client_info?.let {
            val postData = APIUtils.postData(it)
            // Runs asynchronously. Both callbacks hide the loader before doing anything else.
            APIUtils.apiService.updateApplyInformation(postData).enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onResponse(call: Call<JsonModel.ResponseData?>, response: Response<JsonModel.ResponseData?>) {
                    LoadingUtils.hide()
                    // The response is decrypted into UpdateApplyInformation. data may be null, and
                    // every use below goes through ?. accordingly.
                    val data = EncryptUtil.responseDecrypt(response, JsonModel.UpdateApplyInformation::class.java)

                    // Checked in order: success status first, then the not-yet-modified error, and
                    // anything else is treated as a per-field error list.
                    when {
                        response.body()?.status == 0 -> {
                            // finish "1" shows a popup whose button opens the login screen. The
                            // step values then choose the email popup (1.5), the bank screen (2)
                            // or the document notes screen (2.5 or 3); any other step leaves the
                            // user on this form.
                            if (data?.finish.equals("1")) {
                                PopupRegister(this@RegisterStatusInfoPersonalActivity,
                                    data?.popup_info?.title, data?.popup_info?.content, data?.popup_info?.button,
                                    View.OnClickListener {
                                        val intent = Intent(this@RegisterStatusInfoPersonalActivity, LoginActivity::class.java)
                                        // CLEAR_TASK with NEW_TASK empties the task, so back from
                                        // login cannot return to this form.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }).show()
                            } else if (data?.step == "1.5") {
                                PopupRegisterEmail(this@RegisterStatusInfoPersonalActivity, "status")
                                    .show()
                            } else if (data?.step == "2") {
                                startNewActivity(RegisterStatusInfoBankActivity::class.java)
                            } else if (data?.step == "2.5" || data?.step == "3") {
                                val bundle = Bundle()
                                bundle.putString("TAG", "status")
                                // The "status" TAG is passed to the next screen, as it is to the
                                // email popup above.
                                startNewActivity(RegisterInfoDocNoteActivity::class.java, bundle)
                            }
                        }
                        // Nothing was changed since the last submission: show the server's popup
                        response.body()?.error?.contains("msg_apply.info_not_yet_been_modified") == true -> {
                            PopupRegister(this@RegisterStatusInfoPersonalActivity,
                                data?.popup_info?.title, data?.popup_info?.content, data?.popup_info?.button).show()
                        }
                        else -> setFieldError(response.body()?.field, response.body()?.message)
                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData?>, t: Throwable) {
                    // Failures hide the loader and are broadcast as the string "onApiFailure".
                    // Subscribers to that event decide what else the user sees.
                    LoadingUtils.hide()
                    EventBus.getDefault().post("onApiFailure")
                }
            })
        } ?: LoadingUtils.hide()
    }

	// Marks each errored field, shows its message and keeps the smallest top position
	// among the errored views, which is handed to scrollToFirstError on the main thread.
	private fun setFieldError(fieldArray: ArrayList<String>?, errorArray: ArrayList<String>?) {

		// Holds the smallest top seen so far. It stays null until the first recognised field error
		// and is read by the runnable posted at the end.
		val firstViewTop = Ref.ObjectRef<Int?>()
		// View.top is relative to the parent, so for titles inside a section container the
		// container's top is added to put them in the same frame as the other titles.
		var sectionTop: Int

		var key: String
		var i = 0
		// With a null field list nothing is marked, and the posted scroll finds no top and does
		// nothing.
		if (fieldArray != null) {
			for (obj in fieldArray) {
				key = obj

				// Fields and messages are paired by position through i. A null errorArray leaves
				// each message text empty.
				when (key) {
					"client_full_name" -> {
						findViewById<EditText>(R.id.et_name)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_name).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_name).text = errorArray?.get(i)

						// Keeps the highest field: errors on fields with tops 400 and then 120
						// leave 120.
						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_name_title).top < (firstViewTop.element ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_name_title)?.top
						}
					}

					"client_address" -> {
						findViewById<EditText>(R.id.et_residential_address_full).setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)

						findViewById<TextView>(R.id.tv_error_residential_address_full).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_address_full).text = errorArray?.get(i)

						// Address errors measure from the address title inside the residential
						// section.
						sectionTop = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_full_title).top

						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_province" -> {
						findViewById<EditText>(R.id.et_residential_area_province)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)

						findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_area_province).text = errorArray?.get(i)

						// Province, city and residence errors all measure from the residential
						// section's main title.
						sectionTop = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_title).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_city" -> {
						findViewById<EditText>(R.id.et_residential_area_city)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_area_city).text = errorArray?.get(i)

						sectionTop = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_title).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_residence" -> {
						findViewById<EditText>(R.id.et_residential_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_country).text = errorArray?.get(i)

						sectionTop = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_title).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_gov_id_number" -> {
						findViewById<EditText>(R.id.et_id_number)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_id_number).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_id_number).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_id_number_title).top < (firstViewTop.element ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_id_number_title)?.top
						}
					}

					"client_gender" -> {
						// Gender has no single field, so both buttons get the error background and
						// hint text until one is tapped again.
						findViewById<Button>(R.id.btn_male)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_male)?.setBackgroundResource(R.drawable.edit_account_selector_error)

						findViewById<Button>(R.id.btn_female)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_female)?.setBackgroundResource(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_gender).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_gender).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_gender_title).top < (firstViewTop.element ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_gender_title)?.top
						}
					}

					"client_dob" -> {
						findViewById<EditText>(R.id.et_dob)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_dob).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_dob).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_dob_title).top < (firstViewTop.element ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_dob_title)?.top
						}
					}

					"client_mobile_tel" -> {
						// The phone row marks the code field's tag and background and the
						// divider's color. The blur handler's error branch reads that tag and
						// shows the message again.
						findViewById<EditText>(R.id.et_mobile_tel_code)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_error)
						findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mobile_tel).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_mobile_tel_title).top < (firstViewTop.element ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_mobile_tel_title)?.top
						}
					}

					"client_email" -> {
						findViewById<EditText>(R.id.et_email)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_email).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_email).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_email_title).top < (firstViewTop.element ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_email_title)?.top
						}
					}

					"client_address_mail_address_same" -> {

						findViewById<Button>(R.id.btn_mail_address_same_yes)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_mail_address_same_yes)?.setBackgroundResource(R.drawable.edit_account_selector_error)

						findViewById<Button>(R.id.btn_mail_address_same_no)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_mail_address_same_no)?.setBackgroundResource(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_address_same).text = errorArray?.get(i)

						sectionTop = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<TextView>(R.id.tv_mail_address_title).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_address_identity_same" -> {

						findViewById<Button>(R.id.btn_residential_address_same_yes)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_residential_address_same_yes)?.setBackgroundResource(R.drawable.edit_account_selector_error)

						findViewById<Button>(R.id.btn_residential_address_same_no)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_residential_address_same_no)?.setBackgroundResource(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_address_same).text = errorArray?.get(i)

						// The same-address question measures from its own data title inside the
						// residential section.
						sectionTop = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_data_title).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_mail_address" -> {
						findViewById<EditText>(R.id.et_mail_address_full).setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_address_full).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_address_full).text = errorArray?.get(i)

						// All mail-area errors use the mail area's top rather than their own row's
						// top.
						sectionTop = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<RelativeLayout>(R.id.view_mail_area).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_mail_country" -> {
						findViewById<EditText>(R.id.et_mail_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_country).text = errorArray?.get(i)

						sectionTop = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<RelativeLayout>(R.id.view_mail_area).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_mail_province" -> {
						findViewById<EditText>(R.id.et_mail_area_province)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_province).text = errorArray?.get(i)

						sectionTop = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<RelativeLayout>(R.id.view_mail_area).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					"client_mail_city" -> {
						findViewById<EditText>(R.id.et_mail_area_city)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_city).text = errorArray?.get(i)

						sectionTop = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<RelativeLayout>(R.id.view_mail_area).top
						if (firstViewTop.element == null || sectionTop < (firstViewTop.element ?: 0)) {
							firstViewTop.element = sectionTop
						}
					}

					else -> {}
				}
				// i advances for every entry, including keys the when ignores, so later messages
				// stay aligned with their fields.
				i++
			}
		}

		// The scroll is posted rather than run inline, so it runs after this callback returns. The
		// top values it uses were read above, before any relayout caused by the labels just shown.
		val mainHandler = Handler(Looper.getMainLooper())

		mainHandler.post { scrollToFirstError(firstViewTop, this) }
	}

    // Back press is ignored on this screen.
    override fun onBackPressed() { }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
        throw thrown as T
    }

    // Scrolls the form to the top of the first field with an error, if one was recorded.
    private fun scrollToFirstError(firstViewTop: Ref.ObjectRef<Int?>, activity: RegisterStatusInfoPersonalActivity) {
        // A null element means no known field had an error, so the form is not scrolled.
        val element = firstViewTop.element
        if (element != null) {
            val top = element.toInt()
            LogUtils.println("smoothScrollTo $top")
            val root = activity.findViewById<ScrollView>(R.id.scrollView)
            // smoothScrollTo(0, top) animates the scroll view so that y position reaches the top
            // of the visible area. Without a scroll view nothing happens.
            root?.smoothScrollTo(0, top)
        }
    }
}
