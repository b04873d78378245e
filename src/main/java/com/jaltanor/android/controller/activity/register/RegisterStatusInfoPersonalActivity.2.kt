package com.jaltanor.android.controller.activity.register

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.model.JsonModel

// Focus and click handlers for the address, contact and country/province/city fields of the
// personal information registration form.
class RegisterStatusInfoPersonalActivity :
    BaseActivity() {

    /**
     * Every picker dialog is nullable, and each show call uses ?., so focusing a field opens
     * nothing until its dialog is assigned.
     */
    private var citySelectDialog: AlertDialog? = null
    private var countrySelectDialog: AlertDialog? = null
    private var mailCitySelectDialog: AlertDialog? = null
    private var mailCountrySelectDialog: AlertDialog? = null
    private var mailProvinceSelectDialog: AlertDialog? = null
    private var provinceSelectDialog: AlertDialog? = null
    private var telCodeSelectDialog: AlertDialog? = null

    internal var onMobileTelCodeFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
            findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
            findViewById<View>(R.id.view_mobile_tel_divider)
                .setBackgroundResource(R.color.color_account_edit_focused)
            // Does nothing while the dialog is still null.
            telCodeSelectDialog?.show()
        } else {
            // The tag carries either the string "isChanged" or a drawable resource id (compared on
            // the next branch), so this view's styling depends on what was last stored in its tag.
            if (findViewById<EditText>(R.id.et_mobile_tel_code).tag == "isChanged") {
                // A changed code field falls back to the plain hint style only when the model
                // holds no tel code and the mobile number is still empty. Returning early skips
                // the filled style below.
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
     * Same blur handling as the field above, but focus only restyles the field: no keyboard hiding
     * and no dialog.
     */
    internal var onMobileTelCodeFocusChangedSimple = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
            findViewById<View>(R.id.view_mobile_tel_divider)
                .setBackgroundResource(R.color.color_account_edit_focused)
            findViewById<EditText>(R.id.et_mobile_tel_code)
                .setBackgroundResource(R.drawable.edit_account_focused)
        } else {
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
     * On blur, the field is styled by content. Non-empty text gets the filled background. Empty
     * text with an error tag shows the error message and keeps the current background. Otherwise
     * the default background is set through the tagging helper, unlike the filled branch.
     */
    private val onEmailFocusChanged = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            findViewById<TextView>(R.id.tv_error_email).visibility = View.GONE
        } else {
            // Casting to EditText assumes this listener is attached only to an EditText; any other
            // view throws here.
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

    internal var onResidentialAddressSameNoClick = View.OnClickListener { v ->
        App.Information.registrationApplyModel?.client_info?.client_address_identity_same = 1
        findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.GONE
        onClickSwitchButton(
            v as? Button,
            findViewById<Button>(R.id.btn_residential_address_same_no)
        )
        // Shows "next" if the model lists bank country or government ID number as fields needing
        // an update, otherwise the submit label. With a null model or list, both checks fail, so
        // the submit label is shown.
        findViewById<Button>(R.id.btn_commit).text =
            if (App.Information.registrationApplyModel?.update_required_field?.contains("client_bank_country") == true)
                getString(R.string.btn_next)
            else if (App.Information.registrationApplyModel?.update_required_field?.contains("client_gov_id_number") == true)
                getString(R.string.btn_next)
            else
                getString(R.string.txt_register_status_submit_data)
    }

    internal var onResidentialAddressSameYesClick = View.OnClickListener { v ->
        App.Information.registrationApplyModel?.client_info?.client_address_identity_same = 0
        findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.GONE
        onClickSwitchButton(
            v as? Button,
            findViewById<Button>(R.id.btn_residential_address_same_yes)
        )
        // This choice always leads to another step, so the button never shows the submit label
        // here.
        findViewById<Button>(R.id.btn_commit).text =
            getString(R.string.btn_next)
    }

    /**
     * The country, province and city fields act as pickers. Focus opens the matching dialog, and
     * losing focus only hides the keyboard.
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
     * Same blur rules as the email field, applied to the full residential address and its own
     * error text.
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

    internal var onMailAddressSameNoClick = View.OnClickListener { v ->
        App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same = 1
        // Hiding the mail area leaves its field values untouched; only visibility changes.
        findViewById<RelativeLayout>(R.id.view_mail_area).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.GONE
        onClickSwitchButton(
            v as? Button,
            findViewById<Button>(R.id.btn_mail_address_same_no)
        )
    }

    internal var onMailAddressSameYesClick = View.OnClickListener { v ->
        App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same = 0
        findViewById<RelativeLayout>(R.id.view_mail_area).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.GONE
        onClickSwitchButton(
            v as? Button,
            findViewById<Button>(R.id.btn_mail_address_same_yes)
        )
    }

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
     * Same blur rules as the email field, applied to the full mail address and its own error text.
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

}
