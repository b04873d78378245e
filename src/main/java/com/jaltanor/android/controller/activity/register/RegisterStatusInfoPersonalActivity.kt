package com.jaltanor.android.controller.activity.register

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SpinnerCityAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import java.util.Calendar

/**
 * Registration screen for personal details. Each field writes straight into
 * App.Companion.Information.registrationApplyModel?.client_info as the user edits it. When that
 * model is null, input is shown on screen but nothing is stored.
 */
class RegisterStatusInfoPersonalActivity : BaseActivity() {
    override fun getLayoutResId(): Int? {
        return R.layout.activity_register_status_info_personal
    }

    /**
     * The date picker opens on today until the user picks a date; after that it reopens on the
     * last picked date. MONTH is zero-based, as Calendar and DatePickerDialog both expect.
     */
    private var selectedYear: Int = Calendar.getInstance()[Calendar.YEAR]
    private var selectedMonth: Int =  Calendar.getInstance()[Calendar.MONTH]
    private var selectedDay: Int =  Calendar.getInstance()[Calendar.DAY_OF_MONTH]

    private var countrySelectDialog: AlertDialog? = null
    private var provinceSelectDialog: AlertDialog? = null
    private var citySelectDialog: AlertDialog? = null

    private var mailCountrySelectDialog: AlertDialog? = null
    private var mailProvinceSelectDialog: AlertDialog? = null
    private var mailCitySelectDialog: AlertDialog? = null

    private var telCodeSelectDialog: AlertDialog? = null

    private var residentialCityAdapter: SpinnerCityAdapter? = null
    private var mailCityAdapter: SpinnerCityAdapter? = null

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(false, false, true)
        initField()
        initSelectDialog()
        initModel()
    }

    private fun initField() {

        // 性别
        findViewById<Button>(R.id.btn_male).run {
            setOnClickListener {
                // Gender is stored as the code "M" or "F", not as the button text. Choosing one
                // hides the gender error, and onClickSwitchButton is given the opposite button.
                App.Companion.Information.registrationApplyModel?.client_info?.client_gender = "M"
                this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_gender).visibility = View.GONE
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
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(NameTextWatcher(this))
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_name).visibility = View.GONE
                } else {
                    // On focus loss, non-empty text gets the filled background without touching
                    // the tag. Empty text keeps the error look and shows the message when the tag
                    // holds the error drawable id; otherwise it goes back to the plain background.
                    if (!text.isNullOrEmpty()) {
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

            // No keyboard input is allowed, so the date can only come from the picker below.
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            keyListener = null
            isCursorVisible = false

            // The keyboard is hidden on both focus gain and focus loss. The picker opens only on
            // focus gain.
            setOnFocusChangeListener { _, hasFocus ->
                hideKeyboard()

                if (hasFocus) {
                    this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_dob).visibility = View.GONE
                    val datePickDialog = DatePickerDialog(
                        this@RegisterStatusInfoPersonalActivity,
                        R.style.CalendarDialogAccountTheme,
                        { _, year, month, dayOfMonth ->
                            selectedYear = year
                            selectedMonth = month
                            selectedDay = dayOfMonth

                            // The date is shown with full-width slashes and a one-based month,
                            // e.g. picking 2 March 2001 (month = 2) displays "2001／03／02".
                            setText(
                                String.format(
                                    "%04d／%02d／%02d",
                                    year,
                                    (month + 1),
                                    dayOfMonth
                                )
                            )
                            // The model stores ISO-style "yyyy-MM-dd" instead, e.g. "2001-03-02",
                            // independent of the displayed form.
                            App.Companion.Information.registrationApplyModel?.client_info?.client_dob =
                                String.format(
                                    "%04d%s%02d%s%02d", year, "-", (month + 1), "-", dayOfMonth
                                )

                            this.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                            // Dropping focus after a pick lets the next tap gain focus again and
                            // reopen the picker.
                            currentFocus?.clearFocus()
                        },
                        selectedYear, selectedMonth,
                        selectedDay
                    )
                    // Cancel or back also clears focus, for the same reopening reason. An error
                    // state set earlier brings its message back because no date was chosen.
                    datePickDialog.setOnDismissListener {
                        currentFocus?.clearFocus()
                        if (this.tag == R.drawable.edit_account_selector_error) {
                            this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_dob).visibility = View.VISIBLE
                        }
                    }
                    datePickDialog.show()

                    // getButton returns null until the dialog has been shown, so this must stay
                    // after show().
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
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(IdNumberTextWatcher(this))
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    this@RegisterStatusInfoPersonalActivity.findViewById<TextView>(R.id.tv_error_id_number).visibility = View.GONE
                } else {
                    // Same blur rule as the name field: filled when there is text, error message
                    // when empty and tagged as error, plain background otherwise.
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
        findViewById<TextView>(R.id.tv_mobile_tel)?.run { this.visibility = View.GONE }
        findViewById<EditText>(R.id.et_mobile_tel_code).run {
            // The dial code is picked from a dialog, never typed. Being focusable in touch mode
            // lets a single tap reach the focus listener.
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { v, hasFocus ->
                phoneCodeFocusChanged(this@RegisterStatusInfoPersonalActivity, v, hasFocus)
            }
        }

        findViewById<EditText>(R.id.et_mobile_tel).run {
            inputType = InputType.TYPE_CLASS_NUMBER
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Any change to the number marks the code field as "isChanged" and puts the
                    // code field and divider in their focused style. The raw text, including an
                    // empty string, is copied to client_mobile_tel.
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
            setOnFocusChangeListener { view, hasFocus ->
                mobileTelFocusChanged(this@RegisterStatusInfoPersonalActivity, view, hasFocus)
            }
        }

        // 邮箱
        findViewById<EditText>(R.id.et_email).run {
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            addTextChangedListener(EmailTextWatcher(this))
            setOnFocusChangeListener { view, hasFocus ->
                emailFocusChanged(this@RegisterStatusInfoPersonalActivity, this, view, hasFocus)
            }
        }

        // 住宅地址相关
        findViewById<Button>(R.id.btn_residential_address_same_yes).run {
            setOnClickListener {
                residentialSameYesClick(this@RegisterStatusInfoPersonalActivity,it)
            }
        }
        findViewById<Button>(R.id.btn_residential_address_same_no).run {
            setOnClickListener {
                residentialSameNoClick(this@RegisterStatusInfoPersonalActivity,it)
            }
        }

        // 国家
        findViewById<EditText>(R.id.et_residential_country).run {
            // Country, province and city fields are all choose-only in the same way: no keyboard,
            // and a tap delivers focus to a listener that opens the matching selection dialog.
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                residentialCountryFocusChanged(this@RegisterStatusInfoPersonalActivity, view, hasFocus)
            }
        }
        // 省
        findViewById<EditText>(R.id.et_residential_area_province).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                residentialProvinceFocusChanged(this@RegisterStatusInfoPersonalActivity,view,hasFocus)
            }
        }
        // 城市
        findViewById<EditText>(R.id.et_residential_area_city).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                residentialCityFocusChanged(this@RegisterStatusInfoPersonalActivity, view, hasFocus)
            }
        }
        // 居住地址
        findViewById<EditText>(R.id.et_residential_address_full).run {
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(ResidentialAddressTextWatcher(this))
            setOnFocusChangeListener { view, hasFocus ->
                residentialAddressFocusChanged(this@RegisterStatusInfoPersonalActivity, this, view, hasFocus)
            }
        }

        // 邮寄地址
        findViewById<Button>(R.id.btn_mail_address_same_yes).run {
            setOnClickListener {
                mailSameYesClick(this@RegisterStatusInfoPersonalActivity,it)
            }
        }
        findViewById<Button>(R.id.btn_mail_address_same_no).run {
            setOnClickListener {
                mailSameNoClick(this@RegisterStatusInfoPersonalActivity,it)
            }
        }
        // The mail address fields mirror the residential ones but have their own dialogs and
        // adapter, so the two addresses can differ.
        findViewById<EditText>(R.id.et_mail_country).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                mailCountryFocusChanged(this@RegisterStatusInfoPersonalActivity, view, hasFocus)
            }
        }
        // 邮寄地址-省
        findViewById<EditText>(R.id.et_mail_area_province).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                mailProvinceFocusChanged(this@RegisterStatusInfoPersonalActivity, view, hasFocus)
            }
        }
        // 邮寄地址-城市
        findViewById<EditText>(R.id.et_mail_area_city).run {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { view, hasFocus ->
                mailCityFocusChanged(this@RegisterStatusInfoPersonalActivity, view, hasFocus)
            }
        }
        // 邮寄地址
        findViewById<EditText>(R.id.et_mail_address_full).run {
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            addTextChangedListener(MailAddressTextWatcher(this))
            setOnFocusChangeListener { view, hasFocus ->
                mailAddressFocusChanged(this@RegisterStatusInfoPersonalActivity, this, view, hasFocus)
            }
        }


        // 提交按钮
        findViewById<Button>(R.id.btn_commit).run {
            clickWithTrigger {
                commit()
            }
        }

    }

}
