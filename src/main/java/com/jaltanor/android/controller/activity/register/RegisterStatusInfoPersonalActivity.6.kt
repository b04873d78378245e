package com.jaltanor.android.controller.activity.register

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import kotlin.jvm.internal.Ref

class RegisterStatusInfoPersonalActivity : BaseActivity() {

	// Marks each errored field, shows its message and keeps the smallest top position
	// among the errored views, which is handed to setFieldErrorLambda72 on the main thread.
	private fun setFieldError(fieldArray: ArrayList<String>?, errorArray: ArrayList<String>?) {

		// Holds the smallest top found so far as an Int; null means no errored field has been seen
		// yet, so the first match always wins the comparison below. If nothing matches, it is
		// still posted while null.
		val firstViewTop = Ref.ObjectRef<Any?>()
		var topLimitTempView: Int

		var key: String
		// Index into errorArray, kept in step with fieldArray, so the message at position i
		// belongs to the key at position i. A shorter errorArray throws IndexOutOfBoundsException;
		// a null errorArray sets each message text to null.
		var i = 0
		// With a null list nothing is marked, but the post below still runs with a null position.
		if (fieldArray != null) {
			for (obj in fieldArray) {
				key = obj

				// Keys not listed here leave the screen unchanged and do not affect the position.
				when (key) {
					"client_full_name" -> {
						findViewById<EditText>(R.id.et_name)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_name).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_name).text = errorArray?.get(i)

						// The strict comparison keeps the earlier of two fields at the same
						// height, and a repeated key never moves the position. The "?: 0" fallback
						// only applies while element is null, and that case is already caught by
						// the first check.
						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_name_title).top < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_name_title)?.top
						}
					}

					"client_address" -> {
						findViewById<EditText>(R.id.et_residential_address_full).setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)

						findViewById<TextView>(R.id.tv_error_residential_address_full).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_address_full).text = errorArray?.get(i)

						// A view's top is measured from its parent, so the container's top is
						// added to reach the same frame as the other fields. For example, a
						// container at 400 with a title at 30 gives 430.
						topLimitTempView = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_full_title).top

						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_province" -> {
						findViewById<EditText>(R.id.et_residential_area_province)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)

						findViewById<TextView>(R.id.tv_error_residential_area_province).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_area_province).text = errorArray?.get(i)

						// Province, city and country all use the residential address title, so any
						// of them yields the same position.
						topLimitTempView = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_title).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_city" -> {
						findViewById<EditText>(R.id.et_residential_area_city)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_residential_area_city).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_area_city).text = errorArray?.get(i)

						topLimitTempView = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_title).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_residence" -> {
						findViewById<EditText>(R.id.et_residential_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_residential_country).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_country).text = errorArray?.get(i)

						topLimitTempView = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_title).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_gov_id_number" -> {
						findViewById<EditText>(R.id.et_id_number)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_id_number).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_id_number).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_id_number_title).top < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_id_number_title)?.top
						}
					}

					"client_gender" -> {
						// The error is on the choice itself, so both buttons are marked. They use
						// setBackgroundResource, not the tag-setting extension the text fields
						// use.
						findViewById<Button>(R.id.btn_male)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_male)?.setBackgroundResource(R.drawable.edit_account_selector_error)

						findViewById<Button>(R.id.btn_female)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_female)?.setBackgroundResource(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_gender).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_gender).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_gender_title).top < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_gender_title)?.top
						}
					}

					"client_dob" -> {
						findViewById<EditText>(R.id.et_dob)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_dob).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_dob).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_dob_title).top < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_dob_title)?.top
						}
					}

					"client_mobile_tel" -> {
						findViewById<EditText>(R.id.et_mobile_tel_code)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						// Besides the code field, the divider is recoloured so the whole phone row
						// reads as errored.
						findViewById<View>(R.id.view_mobile_tel_divider).setBackgroundResource(R.color.color_account_edit_error)
						findViewById<TextView>(R.id.tv_error_mobile_tel).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mobile_tel).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_mobile_tel_title).top < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_mobile_tel_title)?.top
						}
					}

					"client_email" -> {
						findViewById<EditText>(R.id.et_email)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_email).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_email).text = errorArray?.get(i)

						if (firstViewTop.element == null || findViewById<TextView>(R.id.tv_email_title).top < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = findViewById<TextView>(R.id.tv_email_title)?.top
						}
					}

					"client_address_mail_address_same" -> {

						// Same pattern as gender: both yes and no buttons are marked because
						// neither answer was accepted.
						findViewById<Button>(R.id.btn_mail_address_same_yes)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_mail_address_same_yes)?.setBackgroundResource(R.drawable.edit_account_selector_error)

						findViewById<Button>(R.id.btn_mail_address_same_no)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_mail_address_same_no)?.setBackgroundResource(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_address_same).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_address_same).text = errorArray?.get(i)

						topLimitTempView = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<TextView>(R.id.tv_mail_address_title).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_address_identity_same" -> {

						findViewById<Button>(R.id.btn_residential_address_same_yes)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_residential_address_same_yes)?.setBackgroundResource(R.drawable.edit_account_selector_error)

						findViewById<Button>(R.id.btn_residential_address_same_no)?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
						findViewById<Button>(R.id.btn_residential_address_same_no)?.setBackgroundResource(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_residential_address_same).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_residential_address_same).text = errorArray?.get(i)

						topLimitTempView = findViewById<RelativeLayout>(R.id.view_residential_address).top + findViewById<TextView>(R.id.tv_residential_address_data_title).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_mail_address" -> {
						findViewById<EditText>(R.id.et_mail_address_full).setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_address_full).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_address_full).text = errorArray?.get(i)

						// The full mail address, country, province and city all measure to the top
						// of view_mail_area rather than to their own rows.
						topLimitTempView = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<RelativeLayout>(R.id.view_mail_area).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_mail_country" -> {
						findViewById<EditText>(R.id.et_mail_country)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_country).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_country).text = errorArray?.get(i)

						topLimitTempView = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<RelativeLayout>(R.id.view_mail_area).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_mail_province" -> {
						findViewById<EditText>(R.id.et_mail_area_province)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_province).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_province).text = errorArray?.get(i)

						topLimitTempView = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<RelativeLayout>(R.id.view_mail_area).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					"client_mail_city" -> {
						findViewById<EditText>(R.id.et_mail_area_city)?.setBackgroundResourceWithTag(R.drawable.edit_account_selector_error)
						findViewById<TextView>(R.id.tv_error_mail_city).visibility = View.VISIBLE
						findViewById<TextView>(R.id.tv_error_mail_city).text = errorArray?.get(i)

						topLimitTempView = findViewById<RelativeLayout>(R.id.view_mail_address).top + findViewById<RelativeLayout>(R.id.view_mail_area).top
						if (firstViewTop.element == null || topLimitTempView < (firstViewTop.element as Int? ?: 0)) {
							firstViewTop.element = topLimitTempView
						}
					}

					else -> {}
				}
				// Advanced for every key, including ignored ones, so later messages stay aligned
				// with their fields.
				i++
			}
		}

		// The result is posted to the main looper, so it runs after the current message finishes
		// rather than inside this call.
		val mainHandler = Handler(Looper.getMainLooper())

		mainHandler.post { setFieldErrorLambda72(firstViewTop, this) }
	}

}
