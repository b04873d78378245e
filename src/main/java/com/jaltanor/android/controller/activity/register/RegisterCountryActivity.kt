/*
 * A registration step lets the user pick a nationality, then starts a new registration on the
 * server. Focusing the read-only et_country field opens a dialog that lists countries through
 * SpinnerCountryAdapter. A pick stores the country id and identity, shows the flag and name, and
 * reveals the commit button. Commit replaces App.Information.registrationModel, clears cached
 * images and the signature, and posts the model. The next activity starts on status 0; otherwise
 * server field errors are drawn back onto the country field.
 */
package com.jaltanor.android.controller.activity.register

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SpinnerCountryAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.SpinnerTextView
import kotlinx.android.synthetic.main.activity_register_country.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class RegisterCountryActivity : BaseActivity() {

  /**
   * Both stay empty until a country is picked, and commit reads them as they stand.
   */
  private var selectCountryId: String = ""
  private var selectCountryIdentity: String = ""
  /**
   * Built once in initSelectDialog and reused, so every focus on et_country reopens the same
   * dialog and list.
   */
  private var countrySelectDialog: AlertDialog? = null

  private fun initSelectDialog() {

    val builder = AlertDialog.Builder(this@RegisterCountryActivity)
    val view = LayoutInflater.from(this@RegisterCountryActivity)
      .inflate(R.layout.spinner_dropdown, null)
    view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.layoutManager =
      LinearLayoutManager(
        this@RegisterCountryActivity,
        RecyclerView.VERTICAL,
        false
      )
    val adapter = SpinnerCountryAdapter(this@RegisterCountryActivity)
    adapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
      // A pick closes the dialog and clears focus, so focusing et_country again will fire the
      // focus listener and reopen it.
      override fun onItemSelected(title: String, key: String) {
        LogUtils.println("onItemSelected title $title , key $key")

        countrySelectDialog?.dismiss()
        this@RegisterCountryActivity.currentFocus?.clearFocus()
        // An empty key changes nothing, so the commit button stays as it was.
        if (key.isNotEmpty()) {
          btn_commit.visibility = View.VISIBLE
          // The key is parsed as an index into the adapter's countryInfo list; a missing entry
          // leaves the id as "".
          selectCountryId = adapter.countryInfo?.get(key.toInt())?.country_id ?: ""
          selectCountryIdentity = adapter.countryInfo?.get(key.toInt())?.country_identity ?: ""
          et_country.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
          et_country.hint = ""
          // getIdentifier returns 0 when no drawable matches, and getDrawable then throws, so this
          // catch hides both the flag and the name.
          try {
            tv_error_country.visibility = View.GONE
            iv_country_flag.visibility = View.VISIBLE
            tv_country.visibility = View.VISIBLE
            val logo = adapter.countryInfo?.get(key.toInt())?.flag
            val resources = view.resources
            // For a flag named "Abc.PNG", lowercasing gives "abc.png" and removing ".png" gives
            // the resource name "abc".
            val resId: Int = resources.getIdentifier(
              logo?.toLowerCase(Locale.ROOT)?.replace(".png", "") ?: "",
              "drawable", this@RegisterCountryActivity.packageName
            )
            iv_country_flag.setImageDrawable(
              ContextCompat.getDrawable(
                this@RegisterCountryActivity,
                resId
              )
            )
            tv_country.text = title
          } catch (error: Exception) {
            iv_country_flag.visibility = View.GONE
            tv_country.visibility = View.GONE
          }
        }
      }
    })
    view.findViewById<RecyclerView>(R.id.rv_spinner_dropdown)?.adapter = adapter
    builder.setView(view)
    val dialog = builder.create()
    // Cancelling by back or an outside tap also clears focus, so the next tap on et_country can
    // reopen the dialog.
    dialog.setOnCancelListener {
      this@RegisterCountryActivity.currentFocus?.clearFocus()
    }
    countrySelectDialog = dialog
  }

  override fun getLayoutResId(): Int? {
    return R.layout.activity_register_country
  }

  override fun initContent(savedInstanceState: Bundle?) {
    initNavBarStatus(true, false, true)

    iv_country_flag.visibility = View.GONE
    tv_country.visibility = View.GONE
    tv_error_country.visibility = View.GONE

    // No input type and no key listener make et_country read-only, while focusability in touch
    // mode lets a tap focus it and open the dialog.
    et_country.inputType = InputType.TYPE_NULL
    et_country.keyListener = null
    et_country.ellipsize = TextUtils.TruncateAt.END
    et_country.isFocusableInTouchMode = true
    et_country.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
      hideKeyboard()
      if (hasFocus) {
        tv_error_country.visibility = View.GONE
        countrySelectDialog?.show()
      } else {
        // The error text comes back on blur only when the field still carries the error background
        // set by setFieldError.
        if (et_country.tag == R.drawable.edit_account_selector_error) {
          tv_error_country.visibility = View.VISIBLE
        }
      }
    }
    btn_commit.clickWithTrigger { commit() }

    // The dialog is built after the focus listener is set; until then the safe call on
    // countrySelectDialog makes a focus show nothing.
    initSelectDialog()
  }

  private fun commit() {

    LoadingUtils.show(this@RegisterCountryActivity, true)

    AnalyticsUtils.onEvent("registration_nationality_next")

    // A new model replaces any earlier one, so data from a previous registration attempt is
    // dropped. When the id is "1", ident type, ethnicity and occupation get fixed codes; for other
    // ids they stay empty.
    App.Information.registrationModel = JsonModel.ClientRegistration(
      client_device_os = TOTPGenerator.generate("TOTP_SHARED_KEY_PLACEHOLDER", 8),
      client_type = "0",
      client_nationality = selectCountryId,
      client_ident_type = if (selectCountryId == "1") "1" else "",
      client_ethnicity = if (selectCountryId == "1") "1" else "",
      client_occupation = if (selectCountryId == "1") "86" else "",
      client_broker_id = getIntentBundle()?.getString("client_broker_id") ?: "",
      client_apply_referral_token = getIntentBundle()?.getString("client_apply_referral_token") ?: "",
      client_ident_type_selected = selectCountryIdentity
    )
    // country_identity is set apart from the constructor, mirroring client_ident_type_selected.
    App.Information.registrationModel?.country_identity = selectCountryIdentity
    // Cached card, bank and address images and the signature are cleared so later steps begin
    // without files from an earlier attempt.
    App.Information.cardFrontImageFile = null
    App.Information.cardReverseImageFile = null
    App.Information.bankFrontImageFile = null
    App.Information.addressImageFile = null
    App.Information.registrationSignBitmap = null
    APIUtils.apiService.registerClient(APIUtils.postData(App.Information.registrationModel ?: return))
      .enqueue(object : Callback<JsonModel.ResponseData> {
        override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
          LoadingUtils.hide()
          // A missing body gives a null status, which is not 0, so it goes to setFieldError with
          // nulls, and that call draws nothing.
          if (response.body()?.status == 0) {
            startNewActivity(RegisterInfoPersonalActivity::class.java)
          } else {
            setFieldError(response.body()?.field, response.body()?.message)
          }
        }

        override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
          LoadingUtils.hide()
          // The plain string event leaves failure handling to whatever subscribes on the default
          // EventBus.
          EventBus.getDefault().post("onApiFailure")
        }
      })
  }

  /**
   * fields and messages are parallel lists paired by index; only "client_nationality" is acted on
   * and other field names are ignored.
   */
  private fun setFieldError(fields: ArrayList<String>?, messages: ArrayList<String>?) {

    fields?.forEachIndexed { index, field ->
      when (field) {
        "client_nationality" -> {
          et_country?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
          tv_error_country.visibility = View.VISIBLE
          tv_error_country.text = messages?.get(index)
        }
      }
    }
  }
}
