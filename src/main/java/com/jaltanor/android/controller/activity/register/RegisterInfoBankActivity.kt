/*
 * Collects the bank details for the registration flow and sends them to the server. Every value is
 * read from and written back to the shared App.Information.registrationModel, so leaving this
 * screen and coming back restores what was already entered. Country, province, city and bank are
 * chosen from four dialog lists; the branch, bank name, account number and rem code are typed.
 * Bank country "1" switches the form to a province/city/branch layout with a bank picker, and any
 * other country uses a typed bank name plus a rem code. On submit the model is posted with step
 * "2". A success status opens the next registration screen, and any other result marks the named
 * fields as errors and scrolls to the highest one.
 */
package com.jaltanor.android.controller.activity.register

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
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
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SpinnerBankAdapter
import com.jaltanor.android.controller.adapter.SpinnerCityAdapter
import com.jaltanor.android.controller.adapter.SpinnerCountryAdapter
import com.jaltanor.android.controller.adapter.SpinnerProvinceAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.SpinnerTextView
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen for the bank-details step. System back is ignored, so the cancel button is the only way
 * out without submitting.
 */
class RegisterInfoBankActivity : BaseActivity() {

    /**
     * Country picker, built in initSelectDialog and null until then. Like the other dialogs it is
     * shown when its field gains focus.
     */
    private var countrySelectDialog: AlertDialog? = null
    private var provinceSelectDialog: AlertDialog? = null
    /**
     * Held as a field rather than a local because both the province dialog and initModel call init
     * on it to load the cities of one province.
     */
    private var cityAdapter: SpinnerCityAdapter? = null
    private var citySelectDialog: AlertDialog? = null
    private var bankSelectDialog: AlertDialog? = null

    /**
     * Layout inflated by BaseActivity for this screen.
     */
    override fun getLayoutResId(): Int? {
        return R.layout.activity_register_info_bank
    }

    /**
     * The order matters: initModel calls cityAdapter?.init, and cityAdapter is only created in
     * initSelectDialog, so running initModel earlier would skip loading the cities for a restored
     * province.
     */
    override fun initContent(savedInstanceState: Bundle?) {
        // Arguments are passed to BaseActivity, whose code decides what they show.
        initNavBarStatus(false, customerIsShow = true)
        initProgressBar()
        initField()
        initSelectDialog()
        initModel()
    }

    /**
     * Colours the five-step progress header so that steps 1 and 2 appear done or current and steps
     * 3 to 5 appear pending.
     */
    private fun initProgressBar() {
        // Five diamond shapes, eight connector segments and five labels. The loops below pick
        // their colours by matching each view against fixed ids.
        val progressViews: MutableList<AppCompatImageView> = mutableListOf()
        progressViews.add(findViewById(R.id.iv_progress_shape_1))
        progressViews.add(findViewById(R.id.iv_progress_shape_2))
        progressViews.add(findViewById(R.id.iv_progress_shape_3))
        progressViews.add(findViewById(R.id.iv_progress_shape_4))
        progressViews.add(findViewById(R.id.iv_progress_shape_5))
        val progressLines: MutableList<View> = mutableListOf()
        progressLines.add(findViewById(R.id.progress_line_1))
        progressLines.add(findViewById(R.id.progress_line_2_1))
        progressLines.add(findViewById(R.id.progress_line_2_2))
        progressLines.add(findViewById(R.id.progress_line_3_1))
        progressLines.add(findViewById(R.id.progress_line_3_2))
        progressLines.add(findViewById(R.id.progress_line_4_1))
        progressLines.add(findViewById(R.id.progress_line_4_2))
        progressLines.add(findViewById(R.id.progress_line_5))
        val progressText: MutableList<TextView> = mutableListOf()
        progressText.add(findViewById(R.id.tv_progress_1))
        progressText.add(findViewById(R.id.tv_progress_2))
        progressText.add(findViewById(R.id.tv_progress_3))
        progressText.add(findViewById(R.id.tv_progress_4))
        progressText.add(findViewById(R.id.tv_progress_5))

        // Only shapes 1 and 2 get the checked drawable; the other three get the unchecked one.
        for (view in progressViews) {
            view.setImageResource(if (view == findViewById<AppCompatImageView>(R.id.iv_progress_shape_1) || view == findViewById<AppCompatImageView>(R.id.iv_progress_shape_2)) {
                R.drawable.ic_diamond_shape_check
            } else {
                R.drawable.ic_diamond_shape_uncheck
            })
        }
        // Only progress_line_1 and progress_line_2_1 use the focused colour, so the connector is
        // lit up to the middle of the segment after step 2. The other six segments use the hint
        // colour.
        for (view in progressLines) {
            view.setBackgroundResource(
                if (view == findViewById<View>(R.id.progress_line_1) || view == findViewById<View>(R.id.progress_line_2_1)) {
                    R.color.color_account_edit_focused
                } else R.color.color_account_edit_hint
            )
        }
        // Labels 1 and 2 use the normal text colour, and labels 3 to 5 use the hint colour,
        // matching the shapes above.
        for (view in progressText) {
            view.setTextColor(
                ContextCompat.getColor(
                    this, if (view == findViewById<TextView>(R.id.tv_progress_1) || view == findViewById<TextView>(
                            R.id.tv_progress_2
                        )
                    ) {
                        R.color.color_account_edit_text
                    } else R.color.color_account_edit_hint
                )
            )
        }
    }

    /**
     * Sets up four picker fields, four typed fields and the two bottom buttons.
     */
    @SuppressLint("SetTextI18n")
    private fun initField() {

        // The country field is a picker, not a text input: no input type and no key listener mean
        // nothing can be typed, and any text comes from code.
        val btInfoBankCountry = findViewById<EditText>(R.id.et_bank_country)
        btInfoBankCountry.inputType = InputType.TYPE_NULL
        btInfoBankCountry.keyListener = null
        // Long country names end in an ellipsis instead of wrapping.
        btInfoBankCountry.ellipsize = TextUtils.TruncateAt.END
        // Lets a tap give the field focus, which is what opens the dialog below.
        btInfoBankCountry.isFocusableInTouchMode = true
        // Gaining focus opens the picker. Picking an item or cancelling clears focus, so the next
        // tap gains focus again and reopens it.
        btInfoBankCountry.setOnFocusChangeListener { _, hasFocus ->
            hideKeyboard()
            // While the picker is open the old error text is hidden. It comes back on blur only if
            // the field's tag still equals the error drawable id, which is the marker
            // setFieldError leaves.
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_error_bank_country)?.visibility = View.GONE
                countrySelectDialog?.show()
            } else {
                if (btInfoBankCountry.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_bank_country).visibility = View.VISIBLE
                }
            }
        }

        // Province picker, set up the same way as the country picker. It only sits in the layout
        // shown for bank country "1".
        val btInfoBankProvince = findViewById<EditText>(R.id.et_bank_area_province)
        btInfoBankProvince.inputType = InputType.TYPE_NULL
        btInfoBankProvince.keyListener = null
        btInfoBankProvince.ellipsize = TextUtils.TruncateAt.END
        btInfoBankProvince.isFocusableInTouchMode = true
        btInfoBankProvince.setOnFocusChangeListener { _, hasFocus ->
            hideKeyboard()
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_error_bank_area_province)?.visibility = View.GONE
                provinceSelectDialog?.show()
            } else {
                if (btInfoBankProvince.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_bank_area_province).visibility =
                        View.VISIBLE
                }
            }
        }

        // City picker, set up the same way. Its list depends on the province, through cityAdapter.
        val btInfoBankCity = findViewById<EditText>(R.id.et_bank_area_city)
        btInfoBankCity.inputType = InputType.TYPE_NULL
        btInfoBankCity.keyListener = null
        btInfoBankCity.ellipsize = TextUtils.TruncateAt.END
        btInfoBankCity.isFocusableInTouchMode = true
        btInfoBankCity.setOnFocusChangeListener { _, hasFocus ->
            hideKeyboard()
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_error_bank_area_city)?.visibility = View.GONE
                citySelectDialog?.show()
            } else {
                if (btInfoBankCity.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.VISIBLE
                }
            }
        }

        // Free-text branch address. The watcher's code is not in this file; the focus handler
        // below expects the tag "isChanged" once the field has been edited.
        val btInfoBankBranch = findViewById<EditText>(R.id.et_bank_branch_address)
        btInfoBankBranch.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        btInfoBankBranch.addTextChangedListener(BankBranchWatcher(btInfoBankBranch))
        // On blur an edited field gets the empty or filled background depending on its text. An
        // unedited field that still carries the error tag shows its error text again.
        btInfoBankBranch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.GONE
            } else {
                if (btInfoBankBranch.tag == "isChanged") {
                    if (btInfoBankBranch.text.isNullOrEmpty()) {
                        btInfoBankBranch.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        btInfoBankBranch.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else if (btInfoBankBranch.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.VISIBLE
                }
            }
        }
        // Bank picker, used only in the layout for bank country "1". It shares tv_error_bank_name
        // with the typed bank name field below.
        val btInfoBank = findViewById<EditText>(R.id.et_bank_name_select)
        btInfoBank.inputType = InputType.TYPE_NULL
        btInfoBank.keyListener = null
        btInfoBank.ellipsize = TextUtils.TruncateAt.END
        btInfoBank.isFocusableInTouchMode = true
        btInfoBank.setOnFocusChangeListener { _, hasFocus ->
            hideKeyboard()
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_error_bank_name)?.visibility = View.GONE
                bankSelectDialog?.show()
            } else {
                if (btInfoBank.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.VISIBLE
                }
            }
        }
        // Typed bank name. It is the only bank field outside country "1", and inside country "1"
        // it appears only for the bank key "999".
        val btInfoBankName = findViewById<EditText>(R.id.et_bank_name)
        btInfoBankName.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        btInfoBankName.addTextChangedListener(BankNameWatcher(btInfoBankName))
        btInfoBankName.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.GONE
            } else {
                if (btInfoBankName.tag == "isChanged") {
                    if (btInfoBankName.text.isNullOrEmpty()) {
                        btInfoBankName.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        btInfoBankName.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else if (btInfoBankName.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.VISIBLE
                }
            }
        }
        // Account number, typed as plain text without suggestions, with the same blur rules as the
        // branch field.
        val btInfoBankAccount = findViewById<EditText>(R.id.et_bank_account)
        btInfoBankAccount.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        btInfoBankAccount.addTextChangedListener(BankAccountNumberWatcher(btInfoBankAccount))
        btInfoBankAccount.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.GONE
            } else {
                if (btInfoBankAccount.tag == "isChanged") {
                    if (btInfoBankAccount.text.isNullOrEmpty()) {
                        btInfoBankAccount.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        btInfoBankAccount.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else if (btInfoBankAccount.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.VISIBLE
                }
            }
        }
        // Rem code field, shown only when the bank country is not "1".
        val btInfoBankCode = findViewById<EditText>(R.id.et_bank_rem_code)
        btInfoBankCode.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        btInfoBankCode.addTextChangedListener(BankRemCodeWatcher(btInfoBankCode))
        btInfoBankCode.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.GONE
            } else {
                if (btInfoBankCode.tag == "isChanged") {
                    if (btInfoBankCode.text.isNullOrEmpty()) {
                        btInfoBankCode.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        btInfoBankCode.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else if (btInfoBankCode.tag == R.drawable.edit_account_selector_error) {
                    findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.VISIBLE
                }
            }
        }

        // Calls the superclass back handling directly, because this class overrides onBackPressed
        // to do nothing.
        findViewById<Button>(R.id.btn_cancel).clickWithTrigger {
            super.onBackPressed()
        }
        // Logs the analytics event without a user id, since the account does not exist yet, then
        // submits.
        findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            AnalyticsUtils.onEvent("registration_bank_next", withUserId = false)
            commit()
        }
    }

    /**
     * Builds the four picker dialogs the same way: a shared dropdown layout with a vertical
     * RecyclerView, an adapter whose selection callback writes to the model, and a cancel listener
     * that clears focus so the field can reopen the dialog on the next tap.
     */
    private fun initSelectDialog() {
        val builder = AlertDialog.Builder(this)
        val countryLayout = LayoutInflater.from(this).inflate(R.layout.spinner_dropdown, null)
        val countryRecycler: RecyclerView? = countryLayout.findViewById(R.id.rv_spinner_dropdown)
        countryRecycler?.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter's code is not in this file; the callback below treats key as a numeric index
        // into countryInfo.
        val countryAdapter = SpinnerCountryAdapter(this)
        countryAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            @SuppressLint("SetTextI18n")
            override fun onItemSelected(title: String, key: String) {
                // Closing the dialog and dropping focus come first, so an empty key still closes
                // the picker and changes nothing else.
                countrySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    // The key is parsed to an index into the adapter's countryInfo. The country_id
                    // at that index is stored, or an empty string if there is no entry.
                    App.Information.registrationModel?.client_bank_country =
                        countryAdapter.countryInfo?.get(key.toInt())?.country_id ?: ""
                    // Everything down to the catch, including the resets, is inside this try. Any
                    // exception skips the remaining steps, and the catch hides the flag and the
                    // name. A flag with no matching drawable (identifier 0 makes getDrawable
                    // throw) is caught on its own and only hides the flag.
                    try {
                        findViewById<TextView>(R.id.tv_error_bank_country).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.tv_bank_country).visibility = View.VISIBLE
                        try {
                            findViewById<AppCompatImageView>(R.id.iv_bank_country).setImageDrawable(
                                ContextCompat.getDrawable(
                                    this@RegisterInfoBankActivity,
                                    countryLayout.resources.getIdentifier(
                                        countryAdapter.countryInfo?.get(key.toInt())?.flag?.lowercase()
                                            ?.replace(".png", "") ?: "", "drawable", packageName
                                    )
                                )
                            )
                        } catch (_: Exception) {
                            findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility =
                                View.GONE
                        }
                        findViewById<TextView>(R.id.tv_bank_country).text = title
                        findViewById<EditText>(R.id.et_bank_country).hint = ""
                        findViewById<EditText>(R.id.et_bank_country).setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)

                        // Country id "1" shows province, city, branch and the bank picker and
                        // hides the typed bank name and rem code. Any other id does the reverse.
                        if (App.Information.registrationModel?.client_bank_country == "1") {
                            findViewById<RelativeLayout>(R.id.view_bank_area_province_city_address).visibility =
                                View.VISIBLE
                            findViewById<EditText>(R.id.et_bank_name_select).visibility =
                                View.VISIBLE
                            findViewById<EditText>(R.id.et_bank_name).visibility =
                                View.GONE
                            findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility =
                                View.GONE
                            findViewById<EditText>(R.id.et_bank_rem_code).visibility =
                                View.GONE
                        } else {
                            findViewById<RelativeLayout>(R.id.view_bank_area_province_city_address).visibility =
                                View.GONE
                            findViewById<EditText>(R.id.et_bank_name_select).visibility =
                                View.GONE
                            findViewById<EditText>(R.id.et_bank_name).visibility =
                                View.VISIBLE
                            // When the typed bank name stands alone it gets a 4dp top margin; the
                            // bank dialog uses 8dp when it appears under the picker for key "999".
                            val bankParams =
                                findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams
                            bankParams?.topMargin = 4f.toDpInPx(this@RegisterInfoBankActivity)
                            findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility =
                                View.VISIBLE
                            findViewById<EditText>(R.id.et_bank_rem_code).visibility =
                                View.VISIBLE
                        }

                        // A new country empties every field below it, both in the model and on
                        // screen, and hides their errors, so no province, city or bank from the
                        // previous country is submitted with the new one.
                        App.Information.registrationModel?.client_bank_province = ""
                        findViewById<EditText>(R.id.et_bank_area_province).apply {
                            text.clear()
                            setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        }
                        findViewById<TextView>(R.id.tv_error_bank_area_province).visibility =
                            View.GONE
                        App.Information.registrationModel?.client_bank_city = ""
                        findViewById<EditText>(R.id.et_bank_area_city).apply {
                            text.clear()
                            setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        }
                        findViewById<TextView>(R.id.tv_error_bank_area_city).visibility =
                            View.GONE
                        App.Information.registrationModel?.client_bank_branch = ""
                        findViewById<EditText>(R.id.et_bank_branch_address).apply {
                            text.clear()
                            setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        }
                        findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.GONE
                        App.Information.registrationModel?.client_bank = ""
                        App.Information.registrationModel?.client_bank_name = ""
                        // Both bank name fields are cleared, because either one can be visible
                        // after the switch.
                        findViewById<EditText>(R.id.et_bank_name_select).text.clear()
                        findViewById<EditText>(R.id.et_bank_name).text.clear()
                        findViewById<EditText>(R.id.et_bank_name_select)
                            .setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        findViewById<EditText>(R.id.et_bank_name)
                            .setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.GONE
                        App.Information.registrationModel?.client_bank_account_number = ""
                        findViewById<EditText>(R.id.et_bank_account).apply {
                            text.clear()
                            setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        }
                        findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.GONE
                        App.Information.registrationModel?.client_bank_rem_code = ""
                        findViewById<EditText>(R.id.et_bank_rem_code).apply {
                            text.clear()
                            setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                        }
                        findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.GONE
                    } catch (e: Exception) {
                        findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility =
                            View.GONE
                        findViewById<TextView>(R.id.tv_bank_country).visibility = View.GONE
                    }
                }
            }
        })
        countryRecycler?.adapter = countryAdapter
        builder.setView(countryLayout)
        countrySelectDialog = builder.create()
        countrySelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()
        }

        // Province picker. A selection stores the province id and invalidates the city.
        val provinceBuilder = AlertDialog.Builder(this)
        val provinceLayout = LayoutInflater.from(this).inflate(R.layout.spinner_dropdown, null)
        val provinceRecycler: RecyclerView? = provinceLayout.findViewById(R.id.rv_spinner_dropdown)
        provinceRecycler?.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val provinceAdapter = SpinnerProvinceAdapter(this)
        provinceAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                provinceSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                // An empty key is treated as no choice and changes nothing.
                if (key.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_error_bank_area_province).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.GONE
                    // The key is the province id. The city is reset both in the model and on
                    // screen, because the city list is about to change.
                    App.Information.registrationModel?.client_bank_province = key
                    App.Information.registrationModel?.client_bank_city = ""
                    // Reloads the city dialog's data for this province. The city picker is only
                    // meaningful once this has run.
                    cityAdapter?.init(key)
                    findViewById<EditText>(R.id.et_bank_area_province).apply {
                        setText(title)
                        setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    }
                    findViewById<EditText>(R.id.et_bank_area_city).apply {
                        text.clear()
                        setBackgroundResourceWithTag(R.drawable.edit_account_selector)
                    }
                }
            }
        })
        provinceRecycler?.adapter = provinceAdapter
        provinceBuilder.setView(provinceLayout)
        provinceSelectDialog = provinceBuilder.create()
        provinceSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()
        }

        // City picker, the last step of the country, province, city chain. It stores only the city
        // id.
        val cityBuilder = AlertDialog.Builder(this)
        val cityLayout = LayoutInflater.from(this).inflate(R.layout.spinner_dropdown, null)
        val cityRecycler: RecyclerView? = cityLayout.findViewById(R.id.rv_spinner_dropdown)
        cityRecycler?.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        cityAdapter = SpinnerCityAdapter(this)
        cityAdapter?.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                citySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.GONE
                    // The key is the city id; the visible title goes into the field.
                    App.Information.registrationModel?.client_bank_city = key
                    findViewById<EditText>(R.id.et_bank_area_city).apply {
                        setText(title)
                        setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    }
                }
            }
        })
        cityRecycler?.adapter = cityAdapter
        cityBuilder.setView(cityLayout)
        citySelectDialog = cityBuilder.create()
        citySelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()
        }

        // Bank picker for the country "1" layout. A selection stores the bank id in client_bank.
        val bankBuilder = AlertDialog.Builder(this)
        val bankLayout = LayoutInflater.from(this).inflate(R.layout.spinner_dropdown, null)
        val bankRecycler: RecyclerView? = bankLayout.findViewById(R.id.rv_spinner_dropdown)
        bankRecycler?.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val bankAdapter = SpinnerBankAdapter(this)
        bankAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                bankSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.GONE
                    // client_bank holds the picked id; the typed name is kept separately in
                    // client_bank_name.
                    App.Information.registrationModel?.client_bank = key
                    findViewById<EditText>(R.id.et_bank_name_select).apply {
                        setText(title)
                        setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    }
                    // The typed name field keeps its previous text, so its background is
                    // recomputed from that text instead of being reset.
                    findViewById<EditText>(R.id.et_bank_name).setBackgroundResourceWithTag(
                        if (findViewById<EditText>(R.id.et_bank_name).text.isNullOrEmpty()) R.drawable.edit_account_selector
                        else R.drawable.edit_account_selector_filled
                    )
                    // "999" is the "other bank" entry, which needs a typed bank name
                    if (key == "999") {
                        findViewById<EditText>(R.id.et_bank_name).visibility = View.VISIBLE
                        val bankParams =
                            findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams
                        bankParams?.topMargin = 8f.toDpInPx(this@RegisterInfoBankActivity)

                    } else {
                        findViewById<EditText>(R.id.et_bank_name).visibility = View.GONE
                        val bankParams =
                            findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams
                        bankParams?.topMargin = 4f.toDpInPx(this@RegisterInfoBankActivity)
                    }
                }
            }
        })
        bankRecycler?.adapter = bankAdapter
        bankBuilder.setView(bankLayout)
        bankSelectDialog = bankBuilder.create()
        bankSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()
        }
    }

    /**
     * Rebuilds the form from registrationModel: it first sets a default state, then, if the stored
     * bank country is in the static data, fills in the matching layout and its values.
     */
    @SuppressLint("SetTextI18n")
    private fun initModel() {
        // Every error text starts hidden; they only reappear through setFieldError or a blur on a
        // field that still has the error tag.
        findViewById<TextView>(R.id.tv_error_bank_country).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_bank_area_province).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.GONE
        val staticData = UserDataUtils.staticData
        // INVISIBLE rather than GONE keeps the space for the country flag and name, so the field
        // does not shift once a country is set.
        findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_bank_country).visibility = View.INVISIBLE
        // Default layout, the one used for a country other than "1". It stays this way if no
        // country matches below.
        findViewById<RelativeLayout>(R.id.view_bank_area_province_city_address).visibility =
            View.GONE
        findViewById<EditText>(R.id.et_bank_name_select).visibility = View.GONE
        findViewById<EditText>(R.id.et_bank_name).visibility =
            View.VISIBLE
        findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility = View.GONE
        findViewById<EditText>(R.id.et_bank_rem_code).visibility = View.GONE

        // With no bank country stored and a nationality of "1", the bank country defaults to "1".
        // Example: client_bank_country "" and client_nationality "1" give "1", so the layout with
        // the province and bank picker is restored.
        if (App.Information.registrationModel?.client_bank_country.isNullOrEmpty() &&
            App.Information.registrationModel?.client_nationality == "1"
        ) {
            App.Information.registrationModel?.client_bank_country = "1"
        }

        // Linear search for the stored country id. The break at the end stops at the first match,
        // and an empty or unknown id leaves the defaults set above.
        for (info in staticData.country_info ?: ArrayList()) {
            if (info.country_id == App.Information.registrationModel?.client_bank_country) {
                // The flag is made visible only after the drawable is set, so a missing drawable
                // leaves it INVISIBLE while the country name still shows.
                try {
                    findViewById<AppCompatImageView>(R.id.iv_bank_country).setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            resources.getIdentifier(
                                info.flag?.lowercase()?.replace(".png", "") ?: "", "drawable",
                                packageName
                            )
                        )
                    )
                    findViewById<AppCompatImageView>(R.id.iv_bank_country).visibility =
                        View.VISIBLE
                } catch (_: Exception) {
                }
                findViewById<TextView>(R.id.tv_bank_country).text = info.country_name
                findViewById<TextView>(R.id.tv_bank_country).visibility = View.VISIBLE
                findViewById<EditText>(R.id.et_bank_country)
                    .setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                findViewById<EditText>(R.id.et_bank_country).hint = ""

                // Same country "1" rule as the country dialog, applied to restored data.
                if (App.Information.registrationModel?.client_bank_country == "1") {
                    findViewById<RelativeLayout>(R.id.view_bank_area_province_city_address).visibility =
                        View.VISIBLE
                    findViewById<EditText>(R.id.et_bank_name_select).visibility =
                        View.VISIBLE
                    findViewById<EditText>(R.id.et_bank_name).visibility =
                        View.GONE
                    findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility = View.GONE
                    findViewById<EditText>(R.id.et_bank_rem_code).visibility = View.GONE

                    // Restores the province name by id and loads the city list for that province,
                    // so the city picker works without picking the province again.
                    for (province in staticData.province ?: ArrayList()) {
                        if (province["province_id"] == App.Information.registrationModel?.client_bank_province) {
                            findViewById<EditText>(R.id.et_bank_area_province).apply {
                                setText(province["province_name"] ?: "")
                                setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                            }
                            cityAdapter?.init(province["province_id"] ?: "")
                            break
                        }
                    }
                    // The city is looked up by id in the full static city list, not only in the
                    // restored province's list.
                    for (city in staticData.city ?: ArrayList()) {
                        if (city["city_id"] == App.Information.registrationModel?.client_bank_city) {
                            findViewById<EditText>(R.id.et_bank_area_city).apply {
                                setText(city["city_name"] ?: "")
                                setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                            }
                            break
                        }
                    }

                    // The branch comes straight from the model. The background is empty or filled
                    // depending on the resulting text.
                    findViewById<EditText>(R.id.et_bank_branch_address).apply {
                        setText(App.Information.registrationModel?.client_bank_branch)
                        setBackgroundResourceWithTag(
                            if (text.isNullOrEmpty()) R.drawable.edit_account_selector
                            else R.drawable.edit_account_selector_filled
                        )
                    }

                    // staticData.bank maps keys to lists of bank entries. The labeled break leaves
                    // both loops at the first bank_id match; with no match the picker stays empty
                    // and the typed name keeps the state set above.
                    bankLoop@ for ((_, value) in UserDataUtils.staticData.bank ?: LinkedHashMap()) {
                        for (bank in value) {
                            if (bank["bank_id"] == App.Information.registrationModel?.client_bank) {
                                findViewById<EditText>(R.id.et_bank_name_select).apply {
                                    setText(bank["bank_name"] ?: "")
                                    setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                                }

                                // For the "999" bank the typed name is restored and shown under
                                // the picker with an 8dp margin. Other banks hide it and reset the
                                // margin to 4dp, as the bank dialog does.
                                if (App.Information.registrationModel?.client_bank == "999") {
                                    findViewById<EditText>(R.id.et_bank_name).apply {
                                        setText(App.Information.registrationModel?.client_bank_name)
                                        setBackgroundResourceWithTag(
                                            if (text.isNullOrEmpty()) R.drawable.edit_account_selector
                                            else R.drawable.edit_account_selector_filled
                                        )
                                    }
                                    findViewById<EditText>(R.id.et_bank_name).visibility = View.VISIBLE
                                    val bankParams =
                                        findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams
                                    bankParams?.topMargin = 8f.toDpInPx(this)
                                } else {
                                    findViewById<EditText>(R.id.et_bank_name).visibility = View.GONE
                                    val bankParams =
                                        findViewById<EditText>(R.id.et_bank_name).layoutParams as? RelativeLayout.LayoutParams
                                    bankParams?.topMargin = 4f.toDpInPx(this)
                                }
                                break@bankLoop
                            }
                        }
                    }

                    // The account number is restored in both layouts; here a null model value
                    // becomes an empty string.
                    findViewById<EditText>(R.id.et_bank_account).apply {
                        setText(App.Information.registrationModel?.client_bank_account_number ?: "")
                        setBackgroundResourceWithTag(
                            if (text.isNullOrEmpty()) R.drawable.edit_account_selector
                            else R.drawable.edit_account_selector_filled
                        )
                    }
                } else {
                    // Any other country: a typed bank name, account number and rem code, with no
                    // province, city or bank picker restored.
                    findViewById<EditText>(R.id.et_bank_name_select).visibility =
                        View.GONE
                    findViewById<EditText>(R.id.et_bank_name).visibility =
                        View.VISIBLE
                    findViewById<EditText>(R.id.et_bank_name).apply {
                        setText(App.Information.registrationModel?.client_bank_name)
                        setBackgroundResourceWithTag(
                            if (text.isNullOrEmpty()) R.drawable.edit_account_selector
                            else R.drawable.edit_account_selector_filled
                        )
                    }
                    findViewById<EditText>(R.id.et_bank_account).apply {
                        setText(App.Information.registrationModel?.client_bank_account_number)
                        setBackgroundResourceWithTag(
                            if (text.isNullOrEmpty()) R.drawable.edit_account_selector
                            else R.drawable.edit_account_selector_filled
                        )
                    }

                    findViewById<TextView>(R.id.tv_bank_rem_code_title).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.et_bank_rem_code).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.et_bank_rem_code).apply {
                        setText(App.Information.registrationModel?.client_bank_rem_code ?: "")
                        setBackgroundResourceWithTag(
                            if (text.isNullOrEmpty()) R.drawable.edit_account_selector
                            else R.drawable.edit_account_selector_filled
                        )
                    }
                }
                break
            }
        }
    }

    /**
     * Submits the registration model for the bank step. The loading overlay stays up until one of
     * the callbacks runs.
     */
    private fun commit() {
        LoadingUtils.show(this, true)
        // Key passed to TOTPGenerator. The result is sent with the request as request_passcode.
        val key = "TOTP_SECRET_PLACEHOLDER"
        val timeBasedCode = TOTPGenerator.generate(key, 8)
        App.Information.registrationModel?.request_passcode = timeBasedCode
        // Marks the request as registration step "2" for registerClient.
        App.Information.registrationModel?.step = "2"
        // With no registration model there is nothing to send: the overlay is hidden and the
        // method returns before any request.
        val data =
            APIUtils.postData(App.Information.registrationModel ?: run { LoadingUtils.hide(); return })
        // Asynchronous Retrofit call. Both callbacks hide the loading overlay before doing
        // anything else.
        APIUtils.getApiService().registerClient(data)
            .enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {
                    LoadingUtils.hide()

                    // Status 0 is the only success. Any other status, including a missing body,
                    // goes to setFieldError; with a null body both lists are null, so no field is
                    // marked and nothing scrolls.
                    if (response.body()?.status == 0) {
                        // The next screen gets TAG "register", so the receiver can tell it was
                        // opened from registration.
                        startNewActivity(RegisterInfoDocNoteActivity::class.java, Bundle().apply {
                            putString("TAG", "register")
                        })
                    } else setFieldError(response.body()?.field, response.body()?.message)
                }

                override fun onFailure(
                    call: Call<JsonModel.ResponseData>,
                    t: Throwable
                ) {
                    // Network or parsing failures are not shown here; the "onApiFailure" string is
                    // posted on the default EventBus for a subscriber to handle.
                    LoadingUtils.hide()
                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }

    /**
     * Marks each field named by the server as an error and scrolls to the highest title among
     * them. fields and messages are paired by index, so messages is read at the same position as
     * each field and must be at least that long when it is not null.
     */
    private fun setFieldError(fields: ArrayList<String>?, messages: ArrayList<String>?) {
        // Smallest top found so far among the titles of the flagged fields, or null while none has
        // matched.
        var scrollToY : Int? = null
        // Field names outside the cases below are ignored, and a null list marks nothing.
        fields?.let { fieldsList ->
            fieldsList.forEachIndexed { index, field ->
                when(field) {
                    "client_bank_city" -> {
                        findViewById<EditText?>(R.id.et_bank_area_city)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_bank_area_city).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_bank_area_city).text = messages?.get(index)
                        findViewById<TextView>(R.id.tv_bank_area_title).let {
                            // Keeps the minimum. Example: with tops of 300 for the area title and
                            // 800 for the account title, 300 wins whatever the order in the list.
                            if (scrollToY == null || it.top < scrollToY!!) scrollToY = it.top
                        }
                    }
                    "client_bank_name" -> {
                        findViewById<EditText?>(R.id.et_bank_name)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_bank_name).text = messages?.get(index)
                        findViewById<TextView>(R.id.tv_bank_name_title).let {
                            if (scrollToY == null || it.top < scrollToY!!) scrollToY = it.top
                        }
                    }
                    "client_bank" -> {
                        findViewById<EditText?>(R.id.et_bank_name_select)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_bank_name).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_bank_name).text = messages?.get(index)
                        findViewById<TextView>(R.id.tv_bank_name_title).let {
                            if (scrollToY == null || it.top < scrollToY!!) scrollToY = it.top
                        }
                    }
                    "client_bank_branch" -> {
                        findViewById<EditText?>(R.id.et_bank_branch_address)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_bank_address).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_bank_address).text = messages?.get(index)
                        findViewById<TextView>(R.id.tv_bank_area_title).let {
                            if (scrollToY == null || it.top < scrollToY!!) scrollToY = it.top
                        }
                    }
                    "client_bank_country" -> {
                        findViewById<EditText?>(R.id.et_bank_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_bank_country).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_bank_country).text = messages?.get(index)
                        findViewById<TextView>(R.id.tv_bank_area_title).let {
                            if (scrollToY == null || it.top < scrollToY!!) scrollToY = it.top
                        }
                    }
                    "client_bank_account_number" -> {
                        findViewById<EditText?>(R.id.et_bank_account)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_bank_account).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_bank_account).text = messages?.get(index)
                        findViewById<TextView>(R.id.tv_bank_account_title).let {
                            if (scrollToY == null || it.top < scrollToY!!) scrollToY = it.top
                        }
                    }
                    "client_bank_province" -> {
                        findViewById<EditText?>(R.id.et_bank_area_province)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_bank_area_province).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_bank_area_province).text = messages?.get(index)
                        findViewById<TextView>(R.id.tv_bank_area_title).let {
                            if (scrollToY == null || it.top < scrollToY!!) scrollToY = it.top
                        }
                    }
                    "client_bank_rem_code" -> {
                        findViewById<EditText?>(R.id.et_bank_rem_code)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
                        findViewById<TextView>(R.id.tv_error_bank_rem_code).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error_bank_rem_code).text = messages?.get(index)
                        findViewById<TextView>(R.id.tv_bank_rem_code_title).let {
                            if (scrollToY == null || it.top < scrollToY!!) scrollToY = it.top
                        }
                    }
                }
            }
        }

        // Posting to the main looper runs the scroll in a later message, after the visibility and
        // text changes made above. When no known field was flagged, scrollToY is null and nothing
        // scrolls.
        Handler(Looper.getMainLooper()).post {
            scrollToY?.let { top ->
                LogUtils.println("smoothScrollTo $top")
                findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, top)
            }
        }
    }


    /**
     * Left empty so the system back action does nothing on this screen; the cancel button calls
     * the superclass directly instead.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // should not do anything
    }
}
