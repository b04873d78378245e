/*
 * Runs the bank-details step of a registration form. It shows the applicant's saved bank data,
 * lets the user change it through four list-picker dialogs and several free-text fields, and
 * submits it to the server. All form state lives in the shared
 * App.Information.registrationApplyModel.client_info object. The pickers write to it directly and
 * initModel reads it back on start, so every handler must keep the screen and that object in step.
 * initContent sets up field behaviour, builds the dialogs and then restores saved values, in that
 * order. commit posts client_info and then shows a popup, marks fields with server errors through
 * setFieldError, or moves on to the document step or the login screen.
 */
package com.jaltanor.android.controller.activity.register

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.Button
import android.widget.EditText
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
import com.jaltanor.android.controller.adapter.SpinnerBankAdapter
import com.jaltanor.android.controller.adapter.SpinnerCityAdapter
import com.jaltanor.android.controller.adapter.SpinnerCountryAdapter
import com.jaltanor.android.controller.adapter.SpinnerProvinceAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.PopupRegister
import com.jaltanor.android.widget.SpinnerTextView

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterStatusInfoBankActivity : BaseActivity() {

  override fun getLayoutResId(): Int? {
    return R.layout.activity_register_status_info_bank
  }

  /**
   * The picker dialogs are built once in initSelectDialog and stay null until then. The focus
   * listeners call show through a safe call, so a focus change before the dialogs exist does
   * nothing.
   */
  private var countrySelectDialog: AlertDialog? = null
  private var provinceSelectDialog: AlertDialog? = null
  private var citySelectDialog: AlertDialog? = null
  /**
   * Kept as a field, unlike the other adapters, because both the province picker and initModel
   * re-initialise it with a province key.
   */
  private var cityAdapter: SpinnerCityAdapter? = null
  private var bankSelectDialog: AlertDialog? = null

  /**
   * initSelectDialog must run before initModel, because initModel calls cityAdapter?.init. With
   * the order reversed, cityAdapter would still be null, and a restored province would leave the
   * city picker uninitialised. initField can come first because its listeners read the dialog
   * fields only when focus changes.
   */
  override fun initContent(savedInstanceState: Bundle?) {
    initNavBarStatus(false, false, true)
    initField()
    initSelectDialog()
    initModel()
  }

  private fun initField() {
    // Read-only picker field. TYPE_NULL and a null keyListener block typing and the soft keyboard.
    // Focusable-in-touch-mode makes the first tap give focus, and gaining focus opens the dialog.
    // Each dialog clears focus on select or cancel, so the next tap can gain focus and open the
    // dialog again.
    findViewById<EditText>(R.id.et_bank_country).apply {
      inputType = InputType.TYPE_NULL
      keyListener = null
      ellipsize = TextUtils.TruncateAt.END
      isFocusableInTouchMode = true
      onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
          countrySelectDialog?.show()
        }
      }
    }
    findViewById<EditText>(R.id.et_bank_area_province).apply {
      inputType = InputType.TYPE_NULL
      keyListener = null
      ellipsize = TextUtils.TruncateAt.END
      isFocusableInTouchMode = true
      onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
          provinceSelectDialog?.show()
        }
      }
    }
    findViewById<EditText>(R.id.et_bank_area_city).apply {
      inputType = InputType.TYPE_NULL
      keyListener = null
      ellipsize = TextUtils.TruncateAt.END
      isFocusableInTouchMode = true
      onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
        hideKeyboard()
        if (hasFocus) {
          citySelectDialog?.show()
        }
      }
    }
    // Free-text field. When it gains focus, its error message is hidden. When it loses focus, a
    // non-empty field gets the filled background. An empty field falls back to the neutral
    // background when its tag is "isChanged". It shows the error message again when its tag equals
    // the error drawable id.
    findViewById<EditText>(R.id.et_bank_branch_address).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      addTextChangedListener(BranchAddressTextWatcher(this))
      onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
          this@RegisterStatusInfoBankActivity.findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.GONE
        } else {
          // Example: the server flags this field, the user focuses it and then leaves it empty.
          // The tag still equals the error drawable id, so tv_error_bank_address becomes visible
          // again on blur.
          if (text.isNullOrEmpty()) {
            if (tag == "isChanged") {
              if (text.isNullOrEmpty()) {
                setBackgroundResource(R.drawable.edit_account_selector)
              } else {
                setBackgroundResource(R.drawable.edit_account_selector_filled)
              }
            } else if (tag == R.drawable.edit_account_selector_error) {
              this@RegisterStatusInfoBankActivity.findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.VISIBLE
            }
          } else {
            setBackgroundResource(R.drawable.edit_account_selector_filled)
          }
        }
      }
    }
    findViewById<EditText>(R.id.et_bank_name_select).apply {
      inputType = InputType.TYPE_NULL
      keyListener = null
      ellipsize = TextUtils.TruncateAt.END
      isFocusableInTouchMode = true
      onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
        hideKeyboard()
        if (hasFocus)
          bankSelectDialog?.show()
      }
    }
    // Same blur handling as the branch address field, using tv_error_bank_name for the message.
    findViewById<EditText>(R.id.et_bank_name).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      addTextChangedListener(BankNameTextWatcher(this))
      onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
          this@RegisterStatusInfoBankActivity.findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.GONE
        } else {
          if (text.isNullOrEmpty()) {
            if (tag == "isChanged") {
              if (text.isNullOrEmpty()) {
                setBackgroundResource(R.drawable.edit_account_selector)
              } else {
                setBackgroundResource(R.drawable.edit_account_selector_filled)
              }
            } else if (tag == R.drawable.edit_account_selector_error) {
              this@RegisterStatusInfoBankActivity.findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.VISIBLE
            }
          } else {
            setBackgroundResource(R.drawable.edit_account_selector_filled)
          }
        }
      }
    }
    // Same blur handling as the branch address field, using tv_error_bank_account for the message.
    findViewById<EditText>(R.id.et_bank_account).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      addTextChangedListener(BankAccountTextWatcher(this))
      onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
          this@RegisterStatusInfoBankActivity.findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.GONE
        } else {
          if (text.isNullOrEmpty()) {
            if (tag == "isChanged") {
              if (text.isNullOrEmpty()) {
                setBackgroundResource(R.drawable.edit_account_selector)
              } else {
                setBackgroundResource(R.drawable.edit_account_selector_filled)
              }
            } else if (tag == R.drawable.edit_account_selector_error) {
              this@RegisterStatusInfoBankActivity.findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.VISIBLE
            }
          } else {
            setBackgroundResource(R.drawable.edit_account_selector_filled)
          }
        }
      }
    }
    // Same blur handling as the branch address field, using tv_error_bank_rem_code for the
    // message.
    findViewById<EditText>(R.id.et_bank_rem_code).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      addTextChangedListener(RemCodeTextWatcher(this))
      onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
          this@RegisterStatusInfoBankActivity.findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.GONE
        } else {
          if (text.isNullOrEmpty()) {
            if (tag == "isChanged") {
              if (text.isNullOrEmpty()) {
                setBackgroundResource(R.drawable.edit_account_selector)
              } else {
                setBackgroundResource(R.drawable.edit_account_selector_filled)
              }
            } else if (tag == R.drawable.edit_account_selector_error) {
              this@RegisterStatusInfoBankActivity.findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.VISIBLE
            }
          } else {
            setBackgroundResource(R.drawable.edit_account_selector_filled)
          }
        }
      }
    }

    // Calls the superclass back behaviour directly, because this class overrides onBackPressed
    // with an empty body. Without the super call the cancel button would do nothing.
    findViewById<Button>(R.id.btn_cancel).clickWithTrigger {
      super.onBackPressed()
    }
    findViewById<Button>(R.id.btn_commit).clickWithTrigger {
      commit()
    }

  }

  /**
   * Builds the country, province, city and bank picker dialogs. Each one inflates
   * spinner_dropdown, gives its RecyclerView a vertical LinearLayoutManager and attaches an
   * adapter. The adapter's listener writes the chosen key into client_info and updates the
   * matching fields. Every dialog clears the current focus when cancelled, so its read-only field
   * can be tapped again.
   */
  private fun initSelectDialog() {
    val mContext = this

    AlertDialog.Builder(mContext).let {
      // Inflated with a null parent because the dialog supplies the container through setView.
      val view = LayoutInflater.from(mContext).inflate(R.layout.spinner_dropdown, null)

      view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.let { recyclerView ->
        recyclerView.layoutManager =
          LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
      }

      val countryAdapter = SpinnerCountryAdapter(mContext)
      countryAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
        // The dialog is dismissed and focus cleared before anything else, so the picker field can
        // reopen it on the next tap. An empty key is ignored.
        override fun onItemSelected(title: String, key: String) {
          countrySelectDialog?.dismiss()
          currentFocus?.clearFocus()

          if (key.isNotEmpty()) {

            // The country key is used as an index into countryAdapter.countryInfo, and the
            // country_id at that position is stored. Example: key "3" stores
            // countryInfo[3].country_id. A missing entry stores an empty string.
            App.Information.registrationApplyModel?.client_info?.client_bank_country =
              countryAdapter.countryInfo?.get(key.toInt())?.country_id.orEmpty()

            // A missing flag drawable makes getIdentifier return 0, and getDrawable(0) throws. The
            // inner catch then hides only the flag. Any other throw in here hides the flag and the
            // name, and skips the resets of the dependent fields further down.
            try {
              findViewById<TextView>(R.id.tv_error_bank_country).visibility = View.GONE

              // Builds a drawable resource name from the flag file name by lowercasing it and
              // dropping ".png". Example: "AB.png" becomes "ab", which is then looked up with
              // getIdentifier in this package.
              val flag = countryAdapter.countryInfo?.get(key.toInt())?.flag?.lowercase()
                ?.replace(".png", "").orEmpty()
              try {
                findViewById<AppCompatImageView>(R.id.iv_bank_country).setImageDrawable(
                  ContextCompat.getDrawable(
                    this@RegisterStatusInfoBankActivity,
                    view.resources.getIdentifier(flag, "drawable", packageName)
                  )
                )
                findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility = View.VISIBLE
              } catch (e: Exception) {
                findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility = View.GONE
              }
              findViewById<TextView>(R.id.tv_bank_country).text = title
              findViewById<TextView>(R.id.tv_bank_country).visibility = View.VISIBLE
              // The tagged setter records the filled state in the view's tag as well as the
              // background.
              findViewById<EditText>(R.id.et_bank_country).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
              findViewById<EditText>(R.id.et_bank_country).hint = ""

              // Country id "1" shows the province, city and branch block and the bank picker, and
              // hides the free-text bank name and the remittance code. Any other id does the
              // reverse and sets a 4dp top margin on the free-text bank name. initModel applies
              // the same rule when restoring saved data.
              if (App.Information.registrationApplyModel?.client_info?.client_bank_country == "1") {
                findViewById<RelativeLayout>(R.id.view_bank_area_province_city_address).visibility =
                  View.VISIBLE

                findViewById<EditText>(R.id.et_bank_name_select).visibility = View.VISIBLE
                findViewById<EditText>(R.id.et_bank_name).visibility = View.GONE

                findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility = View.GONE
                findViewById<EditText>(R.id.et_bank_rem_code).visibility = View.GONE
              } else {
                findViewById<RelativeLayout>(R.id.view_bank_area_province_city_address).visibility =
                  View.GONE

                findViewById<EditText>(R.id.et_bank_name_select).visibility = View.GONE
                findViewById<EditText>(R.id.et_bank_name).visibility = View.VISIBLE

                (findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams)?.apply {
                  topMargin = toDpInPx(4f, this@RegisterStatusInfoBankActivity)
                }

                findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility = View.VISIBLE
                findViewById<EditText>(R.id.et_bank_rem_code).visibility = View.VISIBLE
              }

              // Every field below the country is reset in both client_info and the screen, so no
              // value entered under the previous country is submitted with the new one. The reset
              // also runs when the same country is picked again.
              App.Information.registrationApplyModel?.client_info?.client_bank_province = ""
              findViewById<EditText>(R.id.et_bank_area_province).text.clear()
              findViewById<EditText>(R.id.et_bank_area_province).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
              findViewById<TextView>(R.id.tv_error_bank_area_province).visibility = View.GONE

              App.Information.registrationApplyModel?.client_info?.client_bank_city = ""
              findViewById<EditText>(R.id.et_bank_area_city).text.clear()
              findViewById<EditText>(R.id.et_bank_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
              findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.GONE

              App.Information.registrationApplyModel?.client_info?.client_bank_branch = ""
              findViewById<EditText>(R.id.et_bank_branch_address).text.clear()
              findViewById<EditText>(R.id.et_bank_branch_address).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
              findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.GONE

              // Both client_bank and client_bank_name are cleared, because either one may be the
              // active bank field depending on the country and the bank chosen.
              App.Information.registrationApplyModel?.client_info?.client_bank = ""
              App.Information.registrationApplyModel?.client_info?.client_bank_name = ""
              findViewById<EditText>(R.id.et_bank_name_select).text.clear()
              findViewById<EditText>(R.id.et_bank_name).text.clear()
              findViewById<EditText>(R.id.et_bank_name_select).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
              findViewById<EditText>(R.id.et_bank_name).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
              findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.GONE

              App.Information.registrationApplyModel?.client_info?.client_bank_account_number = ""
              findViewById<EditText>(R.id.et_bank_account).text.clear()
              findViewById<EditText>(R.id.et_bank_account).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
              findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.GONE

              App.Information.registrationApplyModel?.client_info?.client_bank_rem_code = ""
              findViewById<EditText>(R.id.et_bank_rem_code).text.clear()
              findViewById<EditText>(R.id.et_bank_rem_code).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
              findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.GONE

            } catch (e: Exception) {
              findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility = View.GONE
              findViewById<TextView>(R.id.tv_bank_country).visibility = View.GONE
            }
          }
        }
      })
      view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.let { recyclerView ->
        recyclerView.adapter = countryAdapter
      }

      it.setView(view)
      countrySelectDialog = it.create().apply {
        setOnCancelListener {
          this@RegisterStatusInfoBankActivity.currentFocus?.clearFocus()
        }
      }
    }

    AlertDialog.Builder(mContext).let {
      val view = LayoutInflater.from(mContext).inflate(R.layout.spinner_dropdown, null)

      view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.let { recyclerView ->
        recyclerView.layoutManager =
          LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
      }

      // Unlike the country picker, the province key is stored directly as client_bank_province.
      val provinceAdapter = SpinnerProvinceAdapter(mContext)
      provinceAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
        override fun onItemSelected(title: String, key: String) {
          provinceSelectDialog?.dismiss()
          currentFocus?.clearFocus()

          if (key.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_error_bank_area_province).visibility = View.GONE
            findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.GONE

            App.Information.registrationApplyModel?.client_info?.client_bank_province = key
            // The stored city is cleared on every province choice, since a city chosen earlier
            // belongs to the previous selection.
            App.Information.registrationApplyModel?.client_info?.client_bank_city = ""

            // Re-initialises the city adapter with the new province key before the city dialog is
            // next opened.
            cityAdapter?.init(key)

            findViewById<EditText>(R.id.et_bank_area_province).setText(title)
            findViewById<EditText>(R.id.et_bank_area_province).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
            findViewById<EditText>(R.id.et_bank_area_city).text.clear()
            findViewById<EditText>(R.id.et_bank_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector)
          }
        }
      })
      view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.let { recyclerView ->
        recyclerView.adapter = provinceAdapter
      }

      it.setView(view)
      provinceSelectDialog = it.create().apply {
        setOnCancelListener {
          this@RegisterStatusInfoBankActivity.currentFocus?.clearFocus()
        }
      }
    }

    AlertDialog.Builder(mContext).let {
      val view = LayoutInflater.from(mContext).inflate(R.layout.spinner_dropdown, null)

      view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.let { recyclerView ->
        recyclerView.layoutManager =
          LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
      }

      // Assigned to the field rather than a local so the province listener and initModel can
      // re-initialise it later. Those callers run only after this assignment.
      cityAdapter = SpinnerCityAdapter(mContext)
      cityAdapter?.setListener(object : SpinnerTextView.OnItemSelectedListener {
        override fun onItemSelected(title: String, key: String) {
          citySelectDialog?.dismiss()
          currentFocus?.clearFocus()

          // The city key is stored directly as client_bank_city. Only the city's own error message
          // is hidden.
          if (key.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.GONE

            App.Information.registrationApplyModel?.client_info?.client_bank_city = key

            findViewById<EditText>(R.id.et_bank_area_city).setText(title)
            findViewById<EditText>(R.id.et_bank_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
          }
        }
      })
      view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.let { recyclerView ->
        recyclerView.adapter = cityAdapter
      }

      it.setView(view)
      citySelectDialog = it.create().apply {
        setOnCancelListener {
          this@RegisterStatusInfoBankActivity.currentFocus?.clearFocus()
        }
      }
    }

    AlertDialog.Builder(mContext).let {
      val view = LayoutInflater.from(mContext).inflate(R.layout.spinner_dropdown, null)

      view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.let { recyclerView ->
        recyclerView.layoutManager =
          LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
      }

      // The bank key is stored as client_bank. The free-text bank name background is refreshed
      // from its current text, which is kept.
      val bankAdapter = SpinnerBankAdapter(mContext)
      bankAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
        override fun onItemSelected(title: String, key: String) {
          bankSelectDialog?.dismiss()
          currentFocus?.clearFocus()

          if (key.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.GONE

            App.Information.registrationApplyModel?.client_info?.client_bank = key

            findViewById<EditText>(R.id.et_bank_name_select).setText(title)
            findViewById<EditText>(R.id.et_bank_name_select).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
            findViewById<EditText>(R.id.et_bank_name).setBackgroundResourceWithTag(if (findViewById<EditText>(R.id.et_bank_name).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
            // Key "999" shows the free-text bank name below the picker with an 8dp top margin. Any
            // other key hides it and resets the margin to 4dp. client_bank_name is not cleared
            // here, so text typed earlier stays in the model.
            if (key == "999") {
              findViewById<EditText>(R.id.et_bank_name).visibility = View.VISIBLE
              (findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams)?.apply {
                topMargin = toDpInPx(8f, this@RegisterStatusInfoBankActivity)
              }
            } else {
              findViewById<EditText>(R.id.et_bank_name).visibility = View.GONE
              (findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams)?.apply {
                topMargin = toDpInPx(4f, this@RegisterStatusInfoBankActivity)
              }
            }
          }
        }
      })
      view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.let { recyclerView ->
        recyclerView.adapter = bankAdapter
      }

      it.setView(view)
      bankSelectDialog = it.create().apply {
        setOnCancelListener {
          this@RegisterStatusInfoBankActivity.currentFocus?.clearFocus()
        }
      }
    }
  }

  /**
   * Restores the form from registrationApplyModel and the static data. It hides all error messages
   * and sets the applicant line and the cancel button. It lays out the default non-"1"
   * arrangement, then looks for the country whose id matches the saved client_bank_country. If no
   * country matches, the country hint stays and no other saved field is filled in.
   */
  private fun initModel() {
    findViewById<TextView>(R.id.tv_error_bank_country).visibility = View.GONE
    findViewById<TextView>(R.id.tv_error_bank_area_province).visibility = View.GONE
    findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.GONE
    findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.GONE
    findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.GONE
    findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.GONE
    findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.GONE

    findViewById<TextView>(R.id.tv_applicant)?.apply {
      text = "${getString(R.string.txt_applicant)}：${App.Information.registrationApplyModel?.client_full_name}"
    }

    // Cancel is hidden when the first step is "2". A null or empty step_list leaves it visible.
    findViewById<Button>(R.id.btn_cancel).visibility =
      if ((App.Information.registrationApplyModel?.step_list?.firstOrNull() == "2")) {
        View.GONE
      } else {
        View.VISIBLE
      }

    // Static lookup data holding countries, provinces, cities and bank groups. Province, city and
    // bank entries are read as string maps by key.
    val data = UserDataUtils.getStaticData()

    // INVISIBLE rather than GONE keeps the space of the icon and name, so the layout does not
    // shift when a country is shown.
    findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.tv_bank_country).visibility = View.INVISIBLE
    findViewById<RelativeLayout>(R.id.view_bank_area_province_city_address).visibility = View.GONE

    findViewById<EditText>(R.id.et_bank_name_select).visibility = View.GONE
    findViewById<EditText>(R.id.et_bank_name).visibility = View.VISIBLE
    findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility = View.VISIBLE
    findViewById<EditText>(R.id.et_bank_rem_code).visibility = View.VISIBLE

    for (value in data.country_info.orEmpty()) {
      if (value.country_id == App.Information.registrationApplyModel?.client_info?.client_bank_country) {
        // If the flag drawable cannot be loaded, the empty catch leaves the icon INVISIBLE from
        // above while the country name is still shown.
        try {
          val flag = value.flag?.lowercase()?.replace(".png", "").orEmpty()
          findViewById<AppCompatImageView>(R.id.iv_bank_country).setImageDrawable(
            ContextCompat.getDrawable(
              this,
              resources.getIdentifier(flag, "drawable", packageName)
            )
          )
          findViewById<AppCompatImageView>(R.id.iv_bank_country)?.visibility = View.VISIBLE

        } catch (e: Exception) {
        }

        findViewById<TextView>(R.id.tv_bank_country).text = value.country_name.orEmpty()
        findViewById<TextView>(R.id.tv_bank_country).visibility = View.VISIBLE
        findViewById<EditText>(R.id.et_bank_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
        findViewById<EditText>(R.id.et_bank_country).hint = ""

        // For country "1", the saved province, city, branch, bank and account number are restored.
        // The remittance code stays hidden and unfilled.
        if (App.Information.registrationApplyModel?.client_info?.client_bank_country == "1") {
          findViewById<RelativeLayout>(R.id.view_bank_area_province_city_address)?.visibility =
            View.VISIBLE

          findViewById<EditText>(R.id.et_bank_name_select).visibility = View.VISIBLE
          findViewById<EditText>(R.id.et_bank_name).visibility = View.GONE

          findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility = View.GONE
          findViewById<EditText>(R.id.et_bank_rem_code).visibility = View.GONE

          // The first province whose province_id equals the saved id fills the field and loads the
          // city adapter for it. Without a match the field stays empty and the city adapter is not
          // re-initialised.
          for (province in data.province.orEmpty()) {
            if (province["province_id"] == App.Information.registrationApplyModel?.client_info?.client_bank_province) {

              findViewById<EditText>(R.id.et_bank_area_province).setText(
                province["province_name"].orEmpty()
              )
              findViewById<EditText>(R.id.et_bank_area_province).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
              cityAdapter?.init(province["province_id"].orEmpty())

              break
            }
          }

          // Cities are searched across all of data.city, not only those of the restored province.
          // The first entry whose city_id matches is used.
          for (city in data.city.orEmpty()) {
            if (city["city_id"] == App.Information.registrationApplyModel?.client_info?.client_bank_city) {

              findViewById<EditText>(R.id.et_bank_area_city).setText(city["city_name"].orEmpty())
              findViewById<EditText>(R.id.et_bank_area_city).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)

              break
            }
          }

          findViewById<EditText>(R.id.et_bank_branch_address).setText(App.Information.registrationApplyModel?.client_info?.client_bank_branch)
          // The background follows the restored text: an empty or null value keeps the neutral
          // look, and any text gets the filled look.
          findViewById<EditText>(R.id.et_bank_branch_address).setBackgroundResourceWithTag(if (findViewById<EditText>(R.id.et_bank_branch_address).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)

          // Stops at the first matching bank across all groups
          bankLoop@ for (bankList in UserDataUtils.getStaticData().bank.orEmpty()) {
            for (bank in bankList.value) {
              if (bank["bank_id"] == App.Information.registrationApplyModel?.client_info?.client_bank) {
                findViewById<EditText>(R.id.et_bank_name_select).setText(
                  bank["bank_name"].orEmpty()
                )
                findViewById<EditText>(R.id.et_bank_name_select).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)

                // When the saved bank is "999", the free-text name is also restored and shown with
                // an 8dp margin, matching what the bank picker does on selection.
                if (App.Information.registrationApplyModel?.client_info?.client_bank == "999") {
                  findViewById<EditText>(R.id.et_bank_name).setText(App.Information.registrationApplyModel?.client_info?.client_bank_name)
                  findViewById<EditText>(R.id.et_bank_name).setBackgroundResourceWithTag(if (findViewById<EditText>(R.id.et_bank_name).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
                  findViewById<EditText>(R.id.et_bank_name).visibility = View.VISIBLE
                  (findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    topMargin = toDpInPx(8f, this@RegisterStatusInfoBankActivity)
                  }
                } else {
                  findViewById<EditText>(R.id.et_bank_name).visibility = View.GONE
                  (findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    topMargin = toDpInPx(4f, this@RegisterStatusInfoBankActivity)
                  }
                }

                break@bankLoop
              }
            }
          }

          findViewById<EditText>(R.id.et_bank_account).setText(
            App.Information.registrationApplyModel?.client_info?.client_bank_account_number
          )
          findViewById<EditText>(R.id.et_bank_account).setBackgroundResourceWithTag(if (findViewById<EditText>(R.id.et_bank_account).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)

          // Ends the method once the matching country is handled. The break in the other branch
          // has the same effect, since the loop is the last statement.
          return
        } else {
          // For any country other than "1", the free-text bank name, account number and remittance
          // code are restored, each with a background chosen by whether its text is empty.
          findViewById<EditText>(R.id.et_bank_name_select).visibility = View.GONE
          findViewById<EditText>(R.id.et_bank_name).visibility = View.VISIBLE
          findViewById<EditText>(R.id.et_bank_name).setText(App.Information.registrationApplyModel?.client_info?.client_bank_name)
          findViewById<EditText>(R.id.et_bank_name).setBackgroundResourceWithTag(if (findViewById<EditText>(R.id.et_bank_name).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)

          findViewById<EditText>(R.id.et_bank_account).setText(App.Information.registrationApplyModel?.client_info?.client_bank_account_number)
          findViewById<EditText>(R.id.et_bank_account).setBackgroundResourceWithTag(if (findViewById<EditText>(R.id.et_bank_account).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)

          findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility = View.VISIBLE
          findViewById<EditText>(R.id.et_bank_rem_code).visibility = View.VISIBLE
          findViewById<EditText>(R.id.et_bank_rem_code).setText(App.Information.registrationApplyModel?.client_info?.client_bank_rem_code)
          findViewById<EditText>(R.id.et_bank_rem_code).setBackgroundResourceWithTag(if (findViewById<EditText>(R.id.et_bank_rem_code).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled)
          break
        }
      }
    }
  }

  /**
   * Shows a blocking loader, stamps client_info with a fresh request_passcode and step "2", and
   * posts it asynchronously. If registrationApplyModel or client_info is null, nothing is sent and
   * the elvis branch only hides the loader.
   */
  private fun commit() {
    LoadingUtils.show(this, true)

    // Regenerated on every submit and written before APIUtils.postData builds the body, so the
    // body carries the value made for this request.
    App.Information.registrationApplyModel?.client_info?.request_passcode = TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)
    App.Information.registrationApplyModel?.client_info?.step = "2"
    App.Information.registrationApplyModel?.client_info?.let { clientInfo ->
      val requestData =
        APIUtils.postData(clientInfo)
      APIUtils.apiService.updateApplyInformation(requestData)
        .enqueue(object : Callback<JsonModel.ResponseData?> {
          override fun onResponse(
            call: Call<JsonModel.ResponseData?>,
            response: Response<JsonModel.ResponseData?>
          ) {
            LoadingUtils.hide()

            // Decrypted before the status check, because both the error popup and the success
            // branches read popup_info and the other fields from it.
            val data =
              EncryptUtil.responseDecrypt(response, JsonModel.UpdateApplyInformation::class.java)
            // A null body also takes this branch, since a null status is not equal to 0. Example:
            // no body gives a null error, so contains yields null, the check against true fails,
            // and setFieldError(null, null) marks nothing.
            if (response.body()?.status != 0) {
              // The one error string matched here shows the server-supplied popup instead of
              // marking fields.
              if (response.body()?.error?.contains("msg_apply.info_not_yet_been_modified") == true) {
                PopupRegister(
                  this@RegisterStatusInfoBankActivity,
                  data?.popup_info?.title,
                  data?.popup_info?.content,
                  data?.popup_info?.button
                ).show()
              } else {
                setFieldError(response.body()?.field, response.body()?.message)
              }
            } else {
              // finish "1" shows the popup with a callback that restarts at LoginActivity.
              if (data?.finish == "1") {
                PopupRegister(
                  this@RegisterStatusInfoBankActivity,
                  data.popup_info?.title,
                  data.popup_info?.content,
                  data.popup_info?.button
                ) {
                  val intent =
                    Intent(this@RegisterStatusInfoBankActivity, LoginActivity::class.java)
                  // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
                  // FLAG_ACTIVITY_NEW_TASK. The pair removes the whole registration back stack.
                  intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                  startActivity(intent)
                }.show()
              } else if (data?.step == "2.5" || data?.step ?: data?.step == "3") {
                startNewActivity(
                  RegisterInfoDocNoteActivity::class.java,
                  Bundle().apply {
                    putString("TAG", "status")
                  }
                )
              }
            }
          }

          override fun onFailure(
            call: Call<JsonModel.ResponseData?>,
            t: Throwable
          ) {
            // Transport failures hide the loader and are broadcast as "onApiFailure" on the
            // default EventBus.
            LoadingUtils.hide()
            EventBus.getDefault().post("onApiFailure")
          }
        })
    } ?: LoadingUtils.hide()
  }

  /**
   * Empty override, so the system back action does nothing on this screen. The cancel button
   * reaches the base behaviour through super.onBackPressed.
   */
  override fun onBackPressed() {
  }

  /**
   * fields and errors are parallel lists: the message for fields[i] is errors[i]. Each recognised
   * field gets the error background, which its blur handler later checks through the tag, and a
   * visible message. Unrecognised names are skipped. errorYPosition keeps the smallest top among
   * the section titles of the flagged fields, and the page scrolls there afterwards.
   */
  private fun setFieldError(fields: ArrayList<String>?, errors: ArrayList<String>?) {
    var errorYPosition: Int? = null
    fields?.forEachIndexed { index, field ->
      when (field) {
        "client_bank_country" -> {
          findViewById<EditText>(R.id.et_bank_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          findViewById<TextView>(R.id.tv_error_bank_country).visibility = View.VISIBLE
          findViewById<TextView>(R.id.tv_error_bank_country).text = errors?.get(index).orEmpty()

          // The country, province, city and bank-picker errors all use the area title's top as
          // their scroll target. Example: with fields ["client_bank_account_number",
          // "client_bank_country"], the account title top of 900 is taken first. The area title
          // top of 120 is smaller and replaces it, so the page scrolls to 120.
          if (errorYPosition == null || findViewById<TextView>(R.id.tv_bank_area_title).top < (errorYPosition ?: 0)) {
            errorYPosition = findViewById<TextView>(R.id.tv_bank_area_title)?.top
          }
        }

        "client_bank_province" -> {
          findViewById<EditText>(R.id.et_bank_area_province)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          findViewById<TextView>(R.id.tv_error_bank_area_province).visibility = View.VISIBLE
          findViewById<TextView>(R.id.tv_error_bank_area_province).text =
            errors?.get(index).orEmpty()

          if (errorYPosition == null || findViewById<TextView>(R.id.tv_bank_area_title).top < (errorYPosition ?: 0)) {
            errorYPosition = findViewById<TextView>(R.id.tv_bank_area_title)?.top
          }
        }

        "client_bank_city" -> {
          findViewById<EditText>(R.id.et_bank_area_city)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.VISIBLE
          findViewById<TextView>(R.id.tv_error_bank_area_city).text = errors?.get(index).orEmpty()

          if (errorYPosition == null || findViewById<TextView>(R.id.tv_bank_area_title).top < (errorYPosition ?: 0)) {
            errorYPosition = findViewById<TextView>(R.id.tv_bank_area_title)?.top
          }
        }

        "client_bank" -> {
          findViewById<EditText>(R.id.et_bank_name_select)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.VISIBLE
          findViewById<TextView>(R.id.tv_error_bank_name).text = errors?.get(index).orEmpty()

          if (errorYPosition == null || findViewById<TextView>(R.id.tv_bank_area_title).top < (errorYPosition ?: 0)) {
            errorYPosition = findViewById<TextView>(R.id.tv_bank_area_title)?.top
          }
        }

        "client_bank_name" -> {
          findViewById<EditText>(R.id.et_bank_name)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.VISIBLE
          findViewById<TextView>(R.id.tv_error_bank_name).text = errors?.get(index).orEmpty()

          // The free-text bank name and the branch address both scroll to the bank-name title.
          if (errorYPosition == null || findViewById<TextView>(R.id.tv_bank_name_title).top < (errorYPosition ?: 0)) {
            errorYPosition = findViewById<TextView>(R.id.tv_bank_name_title)?.top
          }
        }

        "client_bank_branch" -> {
          findViewById<EditText>(R.id.et_bank_branch_address)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.VISIBLE
          findViewById<TextView>(R.id.tv_error_bank_address).text = errors?.get(index).orEmpty()

          if (errorYPosition == null || findViewById<TextView>(R.id.tv_bank_name_title).top < (errorYPosition ?: 0)) {
            errorYPosition = findViewById<TextView>(R.id.tv_bank_name_title)?.top
          }
        }

        "client_bank_account_number" -> {
          findViewById<EditText>(R.id.et_bank_account)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.VISIBLE
          findViewById<TextView>(R.id.tv_error_bank_account).text = errors?.get(index).orEmpty()

          if (errorYPosition == null || findViewById<TextView>(R.id.tv_bank_account_title).top < (errorYPosition ?: 0)) {
            errorYPosition = findViewById<TextView>(R.id.tv_bank_account_title)?.top
          }
        }

        "client_bank_rem_code" -> {
          findViewById<EditText>(R.id.et_bank_rem_code)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.VISIBLE
          findViewById<TextView>(R.id.tv_error_bank_rem_code).text = errors?.get(index).orEmpty()

          if (errorYPosition == null || findViewById<TextView>(R.id.tv_bank_rem_code_title).top < (errorYPosition ?: 0)) {
            errorYPosition = findViewById<TextView>(R.id.tv_bank_rem_code_title)?.top
          }
        }
      }
    }

    // Posted to the main looper so the scroll runs after the current callback returns, once the
    // newly shown error messages have been processed. A null position, meaning no recognised
    // field, skips the scroll.
    Handler(Looper.getMainLooper()).post {
      errorYPosition?.let {
        LogUtils.println("smoothScrollTo $it")
        // The title's top is relative to its parent and is used directly as the scroll y.
        findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, it)
      }
    }
  }
}
