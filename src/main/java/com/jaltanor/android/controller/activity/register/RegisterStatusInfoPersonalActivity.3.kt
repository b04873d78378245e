package com.jaltanor.android.controller.activity.register

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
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
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.widget.SpinnerTextView
import java.util.Locale

class RegisterStatusInfoPersonalActivity : BaseActivity() {

    /**
     * The dialogs are nullable fields because each selection listener dismisses its own dialog,
     * and the listener is built before create() assigns the dialog.
     */
    private var telCodeSelectDialog: AlertDialog? = null
    private var countrySelectDialog: AlertDialog? = null
    private var provinceSelectDialog: AlertDialog? = null
    private var citySelectDialog: AlertDialog? = null

    private var mailCountrySelectDialog: AlertDialog? = null
    private var mailProvinceSelectDialog: AlertDialog? = null
    private var mailCitySelectDialog: AlertDialog? = null

    /**
     * The city adapters are fields because the province listeners must call init on them to reload
     * the city list.
     */
    private var residentialCityAdapter: SpinnerCityAdapter? = null
    private var mailCityAdapter: SpinnerCityAdapter? = null

    // Builds the picker dialogs for the telephone code and for the country, province
    // and city of the residential and mail addresses.
    private fun initSelectDialog() {
        val residentialAreaTelCodeSelectDialogBuilder = AlertDialog.Builder(this)
        // Each picker inflates its own copy of spinner_dropdown, because one view can only be
        // attached to one dialog. The null root means the parent is supplied later by setView.
        val residentialAreaTelCodeSelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val countryRecyclerView =
            residentialAreaTelCodeSelectDialogView.findViewById<RecyclerView>(R.id.spinner_recycler_view)
        countryRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        val telCodeAdapter = SpinnerTelCodeAdapter(this)
        telCodeAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                // Dismiss and clear focus first, so focus leaves the field that was focused while
                // the picker was open, whatever happens in the update below.
                telCodeSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                // The code is stored as the bare title, without the "+" added for display below.
                App.Information.registrationApplyModel?.client_info?.client_mobile_tel_code =
                    title

                // The tag is set before the try, so it stays set even when the icon lookup below
                // fails.
                findViewById<EditText>(R.id.et_mobile_tel_code).tag = "isChanged"
                try {
                    findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.VISIBLE

                    // The key here is a drawable resource name. If it does not resolve,
                    // getIdentifier gives 0, getDrawable throws, and the catch hides the icon and
                    // the code label.
                    findViewById<AppCompatImageView>(R.id.iv_mobile_tel).setImageDrawable(
                        ContextCompat.getDrawable(this@RegisterStatusInfoPersonalActivity,
                            residentialAreaTelCodeSelectDialogView.resources.getIdentifier(
                                key,
                                "drawable",
                                packageName)))
                    // A title of "44" is displayed as "+44".
                    val countryName = "+${title}"
                    findViewById<TextView>(R.id.tv_mobile_tel).text = "$countryName"
                    // The chosen code is shown in tv_mobile_tel rather than as the EditText's
                    // text, so the hint is cleared.
                    findViewById<EditText>(R.id.et_mobile_tel_code).hint = ""
                    findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_border)
                    findViewById<EditText>(R.id.et_mobile_tel_code)
                        .setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                } catch (e: Exception) {
                    // Only the icon and label are reverted. The model value, tag and error-label
                    // change made before the failing call are kept.
                    findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.GONE
                }
            }
        })
        // The adapter is attached after its listener is set, so the first tap in the list already
        // reaches the listener.
        countryRecyclerView?.adapter = telCodeAdapter
        residentialAreaTelCodeSelectDialogBuilder.setView(residentialAreaTelCodeSelectDialogView)
        telCodeSelectDialog = residentialAreaTelCodeSelectDialogBuilder.create().apply {
            // Cancelling by back or outside touch clears focus just as a selection does, so both
            // ways out of the picker leave the same focus state.
            setOnCancelListener {
                this@RegisterStatusInfoPersonalActivity.currentFocus?.clearFocus()
            }
        }
        val residentialAreaCountrySelectDialogBuilder = AlertDialog.Builder(this)
        val residentialAreaCountrySelectDialogView = LayoutInflater.from(
            this).inflate(R.layout.spinner_dropdown, null)
        val residentialAreaCountryRecyclerView =
            residentialAreaCountrySelectDialogView.findViewById<RecyclerView>(R.id.spinner_recycler_view)
        residentialAreaCountryRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        val countryAdapter = SpinnerCountryAdapter(this)
        countryAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                countrySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                // An empty key is treated as no selection: nothing in the model or the form
                // changes.
                if (key.isNotEmpty()) {
                    // The key is read as an Int index into countryInfo, and toInt runs outside the
                    // try below, so the key must parse as a number. A missing entry or null
                    // country_id stores "" as the residence.
                    App.Information.registrationApplyModel?.client_info?.client_residence = countryAdapter.countryInfo?.get(key.toInt())?.country_id ?: ""
                    try {
                        findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.iv_residential_country).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_residential_country).visibility = View.VISIBLE
                        // The flag file name is lowercased and ".png" is stripped to match a
                        // drawable resource name, so "AB.png" looks up "ab". If no such drawable
                        // exists, or the flag is null, getIdentifier returns 0 and getDrawable
                        // throws. The catch then hides the icon and the name.
                        findViewById<AppCompatImageView>(R.id.iv_residential_country).setImageDrawable(
                            ContextCompat.getDrawable(this@RegisterStatusInfoPersonalActivity,
                                residentialAreaCountrySelectDialogView.resources.getIdentifier(
                                    countryAdapter.countryInfo?.get(key.toInt())?.flag?.lowercase(
                                        Locale.ROOT)?.replace(".png", "") ?: "",
                                    "drawable",
                                    packageName)))
                        val countryName = title
                        findViewById<TextView>(R.id.tv_residential_country).text = "$countryName"
                        findViewById<EditText>(R.id.et_residential_country).hint = ""
                        findViewById<EditText>(R.id.et_residential_country)
                            .setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                        // Elvis binds tighter than ==, so a null residence compares as "" against
                        // "1". Only country_id "1" shows the province and city row; every other
                        // id, including "", hides it.
                        if (App.Information.registrationApplyModel?.client_info?.client_residence ?: "" == "1") {
                            findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.GONE
                        }
                    } catch (e: Exception) {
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
            residentialAreaProvinceSelectDialogView.findViewById<RecyclerView>(R.id.spinner_recycler_view)
        residentialAreaProvinceRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        val provinceAdapter = SpinnerProvinceAdapter(this)
        provinceAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                provinceSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {

                    // Both province and city errors are hidden, since the city is reset below and
                    // will be checked again on its own.
                    findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.GONE

                    // Picking a province always resets the city. The stored city is emptied, the
                    // city list is reloaded for the new province key, and the city field is
                    // cleared and set back to the unfilled background. This way a city from the
                    // previous province cannot remain selected.
                    App.Information.registrationApplyModel?.client_info?.client_province = key
                    App.Information.registrationApplyModel?.client_info?.client_city = ""
                    // residentialCityAdapter is created further down in this method. By the time a
                    // user can pick a province it is set; if it were still null, the reload would
                    // be skipped silently.
                    residentialCityAdapter?.init(key)
                    // The province title is shown in the field, while the key is what the model
                    // keeps.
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
            residentialAreaCitySelectDialogView.findViewById<RecyclerView>(R.id.spinner_recycler_view)
        residentialAreaCityRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        // Built after the province picker, but before any province can be chosen, so the province
        // listener always finds it.
        residentialCityAdapter = SpinnerCityAdapter(this)
        residentialCityAdapter?.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                citySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {

                    findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.GONE

                    // The city key is stored in the model, while the visible field shows the
                    // title.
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
            mailAreaCountrySelectDialogView.findViewById<RecyclerView>(R.id.spinner_recycler_view)
        mailAreaCountryRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        val mailCountryAdapter = SpinnerCountryAdapter(this)
        mailCountryAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                mailCountrySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    // Mirrors the residential country picker, but writes client_mail_country. The
                    // same index rule applies: the key must parse as an Int, and the parse is
                    // outside the try.
                    App.Information.registrationApplyModel?.client_info?.client_mail_country =
                        mailCountryAdapter.countryInfo?.get(key.toInt())?.country_id ?: ""
                    try {
                        findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.tv_mail_country).visibility = View.VISIBLE
                        // Same flag lookup as the residential country. An unresolved name throws
                        // into the catch, which hides the mail icon and label.
                        findViewById<AppCompatImageView>(R.id.iv_mail_country).setImageDrawable(
                            ContextCompat.getDrawable(this@RegisterStatusInfoPersonalActivity,
                                mailAreaCountrySelectDialogView.resources.getIdentifier(
                                mailCountryAdapter.countryInfo?.get(key.toInt())?.flag?.lowercase(
                                    Locale.ROOT)?.replace(".png", "") ?: "",
                                "drawable",
                                packageName)))
                        findViewById<TextView>(R.id.tv_mail_country).text = "$title"
                        findViewById<EditText>(R.id.et_mail_country).hint = ""
                        findViewById<EditText>(R.id.et_mail_country)
                            .setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                        // Only mail country_id "1" shows the mail province and city row; null or
                        // any other id hides it.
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
            mailAreaProvinceSelectDialogView.findViewById<RecyclerView>(R.id.spinner_recycler_view)
        mailAreaProvinceRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        val mailProvinceAdapter = SpinnerProvinceAdapter(this)
        mailProvinceAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                mailProvinceSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {

                    // Both mail province and mail city errors are hidden, because the mail city is
                    // reset below.
                    findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.GONE

                    // Same reset as the residential province: the mail city is emptied and the
                    // mail city list is reloaded for this province key.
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
            mailAreaCitySelectDialogView.findViewById<RecyclerView>(R.id.spinner_recycler_view)
        mailAreaCityRecyclerView?.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL,
            false)
        mailCityAdapter = SpinnerCityAdapter(this)
        mailCityAdapter?.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                mailCitySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {

                    findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.GONE

                    // The mail city key goes to the model and the title goes to the field, as for
                    // the residential city.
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
}
