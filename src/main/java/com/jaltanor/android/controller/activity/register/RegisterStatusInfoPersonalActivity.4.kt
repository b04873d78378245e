package com.jaltanor.android.controller.activity.register

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SpinnerCityAdapter
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.utils.UserDataUtils
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Form that shows a returning applicant's stored registration data and lets them correct only the
 * fields the registration status marks as needing an update.
 */
class RegisterStatusInfoPersonalActivity : BaseActivity() {
    private var residentialCityAdapter: SpinnerCityAdapter? = null

    /**
     * Date picker state defaults to today and is replaced by the stored birth date when there is
     * one; the month is zero-based, following Calendar.MONTH.
     */
    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR)
    private var selectedMonth = Calendar.getInstance().get(Calendar.MONTH)
    private var selectedDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    // Fills the personal information form from the registration status and shows only the sections that need updating
    private fun initModel() {
        // All error labels start hidden, so a fresh fill never shows stale validation messages.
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
        findViewById<TextView>(R.id.tv_applicant)?.text =
            "${this.getString(R.string.txt_applicant)}：${App.Information.registrationApplyModel?.client_full_name}"
        // The personal block is shown if at least one of its six fields is listed; if
        // update_required_field is null, every contains check is null, and this block and the
        // address blocks all stay hidden.
        if (App.Information.registrationApplyModel?.update_required_field?.contains("client_gender") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_full_name") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_dob") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_gov_id_number") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_mobile_tel") == true ||
            App.Information.registrationApplyModel?.update_required_field?.contains("client_email") == true
        ) {
            findViewById<RelativeLayout>(R.id.view_personal).visibility = View.VISIBLE
            // Inside this branch the list is non-null, so "== false" hides exactly the fields that
            // are not listed.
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
        // The whole residential block depends only on "client_residence" being listed, even though
        // it holds province, city and full address too.
        if (App.Information.registrationApplyModel?.update_required_field?.contains("client_residence") == true) {
            findViewById<RelativeLayout>(R.id.view_residential_address).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.view_residential_address).visibility = View.GONE
        }
        // The mail block is keyed on "client_mail_country" alone.
        if (App.Information.registrationApplyModel?.update_required_field?.contains("client_mail_country") == true) {
            findViewById<RelativeLayout>(R.id.view_mail_address).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.view_mail_address).visibility = View.GONE
        }

        // Fetched once and reused for the phone, residential and mail country lookups.
        val staticData = UserDataUtils.getStaticData()

        // 性别资料填充
        if (App.Information.registrationApplyModel?.client_info?.client_gender == "M") {
            // callOnClick runs the button's own click listener, so the selection looks the same as
            // after a tap; any gender other than "M" or "F" leaves both buttons unselected.
            findViewById<Button>(R.id.btn_male).callOnClick()
        } else if (App.Information.registrationApplyModel?.client_info?.client_gender == "F") {
            findViewById<Button>(R.id.btn_female).callOnClick()
        }
        findViewById<EditText>(R.id.et_name).setText(App.Information.registrationApplyModel?.client_info?.client_full_name)
        // The filled background is used only when the field ended up with text; a null or empty
        // stored value keeps the empty style.
        findViewById<EditText>(R.id.et_name).setBackgroundResourceWithTag(
            if (findViewById<EditText>(R.id.et_name).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
        )
        findViewById<EditText>(R.id.et_id_number).setText(App.Information.registrationApplyModel?.client_info?.client_gov_id_number)
        findViewById<EditText>(R.id.et_id_number).setBackgroundResourceWithTag(
            if (findViewById<EditText>(R.id.et_id_number).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
        )


        // 日期
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
        // Stored dates use the first pattern and displayed dates use the second, so "1990-07-05"
        // is shown as "1990 / 07 / 05".
        val dateFormatter2 = SimpleDateFormat("yyyy / MM / dd")

        // 生日
        if (!App.Information.registrationApplyModel?.client_info?.client_dob.isNullOrEmpty()) {
            // A non-empty client_dob must match yyyy-MM-dd; otherwise parse throws ParseException,
            // and nothing in this method catches it.
            val dob = dateFormatter.parse(App.Information.registrationApplyModel?.client_info?.client_dob)
            selectedYear = SimpleDateFormat("yyyy").format(dob).toInt()
            // Subtracting 1 converts to Calendar's zero-based month, so "1990-07-05" gives
            // selectedYear 1990, selectedMonth 6 and selectedDay 5.
            selectedMonth = SimpleDateFormat("MM").format(dob).toInt() - 1
            selectedDay = SimpleDateFormat("dd").format(dob).toInt()
            findViewById<EditText>(R.id.et_dob).setText(dateFormatter2.format(dob))
            findViewById<EditText>(R.id.et_dob).setBackgroundResourceWithTag(
                if (findViewById<EditText>(R.id.et_dob).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
            )
        }

        // 電話
        findViewById<AppCompatImageView>(R.id.iv_mobile_tel).visibility = View.INVISIBLE
        // The flag and dial code start INVISIBLE rather than GONE so they keep their space; they
        // become visible only when a country's tel_code matches.
        findViewById<TextView>(R.id.tv_mobile_tel).visibility = View.INVISIBLE
        staticData.apply {
            // There is no break here, so if several countries share the dial code, the last match
            // sets the flag and text.
            for (countryItem in country_info ?: arrayListOf()) {
                if (countryItem.tel_code == App.Information.registrationApplyModel?.client_info?.client_mobile_tel_code) {
                    // The flag name is lowercased with ".png" removed, so "XX.png" looks up
                    // drawable "xx"; getIdentifier returns 0 when no such drawable exists,
                    // getDrawable then throws, and the catch leaves the flag hidden while the code
                    // text below still shows.
                    try {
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
        // The code field gets the empty style only when both the dial code and the number are
        // empty; if either is present, the hint is cleared and the field is tagged "isChanged".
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
            findViewById<LinearLayout>(R.id.view_residential_address_same).visibility = View.VISIBLE
            // client_address_identity_same must be numeric when present, because toInt throws
            // NumberFormatException otherwise; values other than 0 or 1 select neither button.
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
        findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility = View.GONE
        staticData.apply {
            for (countryItem in country_info ?: arrayListOf()) {
                // The first matching country_id wins; if client_residence matches none, the flag
                // and name stay hidden and the province and city row stays GONE.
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
                    // The province and city row applies only when the residence country id is "1".
                    if (App.Information.registrationApplyModel?.client_info?.client_residence == "1") {
                        findViewById<LinearLayout>(R.id.view_residential_area_province_city).visibility =
                            View.VISIBLE
                        for (provinceItem in province ?: arrayListOf()) {
                            if (provinceItem["province_id"] == App.Information.registrationApplyModel?.client_info?.client_province) {
                                findViewById<EditText>(R.id.et_residential_area_province).setText(
                                    provinceItem["province_name"] ?: ""
                                )
                                findViewById<EditText>(R.id.et_residential_area_province).setBackgroundResourceWithTag(
                                    R.drawable.edit_account_selector_filled
                                )
                                // The adapter is skipped while it is still null; when present, it
                                // is narrowed to the matched province's cities.
                                residentialCityAdapter?.apply {
                                    init(provinceItem["province_id"] ?: "")
                                }
                                break
                            }
                        }
                        // The city is looked up in the full city list by id alone, so it fills in
                        // even when no province matched.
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
        findViewById<EditText>(R.id.et_residential_address_full).setText(App.Information.registrationApplyModel?.client_info?.client_address)
        findViewById<EditText>(R.id.et_residential_address_full).setBackgroundResourceWithTag(
            if (findViewById<EditText>(R.id.et_residential_address_full).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
        )

        // 郵件
        if (App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same?.toInt() == 1) {
            findViewById<Button>(R.id.btn_mail_address_same_yes).callOnClick()
        } else if (App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same?.toInt() == 0) {
            findViewById<Button>(R.id.btn_mail_address_same_no).callOnClick()
        }

        // 郵件国家
        findViewById<AppCompatImageView>(R.id.iv_mail_country).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_mail_country).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.view_mail_area_province_city).visibility = View.GONE
        // Mail details are filled only when the mail address is marked different (0); every other
        // value, including null, goes to the branch that clears them.
        if (App.Information.registrationApplyModel?.client_info?.client_address_mail_address_same?.toInt() == 0) {
            staticData.apply {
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
                                        // This reuses the residential adapter, so a matched mail
                                        // province replaces the province set for the residential
                                        // address above.
                                        residentialCityAdapter?.apply {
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

            findViewById<EditText>(R.id.et_mail_address_full).setText(App.Information.registrationApplyModel?.client_info?.client_mail_address)
            findViewById<EditText>(R.id.et_mail_address_full).setBackgroundResourceWithTag(
                if (findViewById<EditText>(R.id.et_mail_address_full).text.isNullOrEmpty()) R.drawable.edit_account_selector else R.drawable.edit_account_selector_filled
            )

        } else {
            // This branch writes into the shared App.Information model, so the stored mail
            // province, city and address become empty for every later reader, not only this
            // screen.
            App.Information.registrationApplyModel?.client_info?.client_mail_province = ""
            App.Information.registrationApplyModel?.client_info?.client_mail_city = ""
            App.Information.registrationApplyModel?.client_info?.client_mail_address = ""
            if (App.Information.registrationApplyModel?.client_info?.client_nationality == "1") {
                // For nationality "1", the mail country is forced to "1" and shown with the fixed
                // flag and name resources; otherwise the mail country is blanked and the province
                // and city row is hidden.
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

        // The button reads as submit only when the last entry of step_list is "1"; a null list
        // falls through to "next", while an empty non-null list makes last() throw
        // NoSuchElementException.
        findViewById<Button>(R.id.btn_commit).text = if (App.Information.registrationApplyModel?.step_list?.last() == "1")
            this.getString(R.string.txt_register_status_submit_data)
        else
            this.getString(R.string.btn_next)
    }

}
