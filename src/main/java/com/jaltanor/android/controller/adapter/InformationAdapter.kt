/*
 * Shows a list of JsonModel.Information rows as form cells in a RecyclerView, picks a layout per
 * row and, in edit mode, writes the user's input into the shared App.Information.informationModel.
 * Binding fills each cell's title and edit slots through setField. Along the way it stores ids
 * (country, province, bank) and references to certain sub-views and EditTexts in adapter fields.
 * Focus changes on tagged fields open a picker dialog or InformationEditActivity instead of
 * letting the user type, and selectDialog uses the stored references to update dependent rows
 * without rebinding. Rows read countryId as they bind, so the country row must bind before the
 * province, city and bank rows. Image, commit and USDT-type paths cast context to
 * InformationActivity.
 */
package com.jaltanor.android.controller.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.activity.information.InformationEditActivity
import com.jaltanor.android.ext.afterTextChanged
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.ext.setReadOnly
import com.jaltanor.android.model.JsonModel

/**
 * Also acts as the focus listener for every EditText that setField binds, so onFocusChange
 * receives their focus events.
 */
class InformationAdapter(
	val context: Context,
	var models: ArrayList<JsonModel.Information>
): RecyclerView.Adapter<InformationAdapter.ViewHolder>(), View.OnFocusChangeListener {

	/**
	 * Set when a "country" field binds or is picked in the dialog; the value "1" switches
	 * province, city, bank address and branch rows on and the remittance code row off.
	 */
	var countryId: String? = null
	/**
	 * Taken from the bank field's content or from the picker; the value "999" is the only one that
	 * shows the bank name row.
	 */
	var bankId: String? = null
	/**
	 * Whether focusing the bank field opens the picker; set at bind and flipped when the country
	 * changes.
	 */
	var bankIsDropdown: Boolean = false
	/**
	 * Selects which cityList entry the city picker shows; while it is null or empty the city field
	 * stays disabled.
	 */
	var provinceId: String? = null
	var mailCountryId: String? = null
	var mailProvinceId: String? = null

	/**
	 * Gates editability, writing typed text back, focus-triggered pickers and the dropdown arrows.
	 */
	var editMode: Boolean = false
	/**
	 * Like editMode, shows the image row, hides hint rows and blanks the account number and USDT
	 * address fields.
	 */
	var overlayIsEnable: Boolean = false
	var forceShowEditButton: Boolean = false

	/**
	 * Each of these references whichever holder most recently bound the matching tag, so
	 * selectDialog can change visibility directly.
	 */
	var provinceSubView: LinearLayout? = null
	var cityEditSubView: LinearLayout? = null
	var bankNameRootView: LinearLayout? = null
	var bankAddressRootView: LinearLayout? = null
	var bankBranchRootView: LinearLayout? = null
	var bankRemCodeRootView: LinearLayout? = null
	var mailProvinceSubView: LinearLayout? = null
	var mailCityEditSubView: LinearLayout? = null

	/**
	 * Captured in setField so a parent selection can reset or disable these dependent fields.
	 */
	private var provinceEditText: EditText? = null
	private var cityEditText: EditText? = null
	var bankEditText: EditText? = null
	var bankNameEditText: EditText? = null
	private var usdtAddressEditText: EditText? = null
	private var mailProvinceEditText: EditText? = null
	private var mailCityEditText: EditText? = null

	/**
	 * Captured together with bankEditText so a country change can switch the bank field between
	 * picker and free text.
	 */
	var bankArrow: ImageView? = null
	private var usdtAddressImageView: ImageView? = null

	override fun getItemCount(): Int {
		return models.size
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	// The view type is the position itself; onCreateViewHolder uses it as an index into models.
	override fun getItemViewType(position: Int): Int {
		return position
	}

	/**
	 * viewType equals the position, so models[viewType] is the row itself. The edit-button check
	 * comes first; other rows need at least one dataSet item, since dataSet[0] is read for the
	 * image and hint tags before the layout is chosen by item count.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		return when {
			models[viewType].isEditButton -> {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_information_bottom, parent, false)
				ViewHolder(view)
			}
			models[viewType].dataSet[0].tag == "image" -> {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_information_4, parent, false)
				ViewHolder(view)
			}
			models[viewType].dataSet[0].tag == "hint" -> {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_information_5, parent, false)
				ViewHolder(view)
			}
			models[viewType].dataSet.size == 1 -> {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_information_1, parent, false)
				ViewHolder(view)
			}
			models[viewType].dataSet.size == 2 -> {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_information_2, parent, false)
				ViewHolder(view)
			}
			// Four items use cell_information_3; a row with three or more than four items falls
			// through to the single-item layout.
			models[viewType].dataSet.size == 4 -> {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_information_3, parent, false)
				ViewHolder(view)
			}
			else -> {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_information_1, parent, false)
				ViewHolder(view)
			}
		}
	}

	/**
	 * Dispatches in the same order as onCreateViewHolder, but every other row goes to bind
	 * regardless of item count. Any exception while binding hides the row instead of crashing the
	 * list.
	 */
	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		try {
			// Resets visibility, because an earlier failed bind on this holder may have left it
			// GONE.
			holder.itemView.visibility = View.VISIBLE
			when {
				models[position].isEditButton -> {
					holder.bindBottom()
				}
				models[position].dataSet[0].tag == "image" -> {
					holder.bindImagePick()
				}
				models[position].dataSet[0].tag == "hint" -> {
					holder.bindHint(models[position])
				}
				else -> {
					holder.bind(models[position])
				}
			}
		} catch (exception: Exception) {
			holder.itemView.visibility = View.GONE
		}
	}

	/**
	 * Every lookup is nullable because each layout has only some of these ids; views that are
	 * missing are skipped through the ?. calls.
	 */
	inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		private val rootView: LinearLayout? = itemView.findViewById(R.id.rootView)
		private val subView_1: LinearLayout? = itemView.findViewById(R.id.subView_1)
		private val subView_2: LinearLayout? = itemView.findViewById(R.id.subView_2)
		private val subView_3: LinearLayout? = itemView.findViewById(R.id.subView_3)
		private val subView_4: LinearLayout? = itemView.findViewById(R.id.subView_4)
		private val view_item: LinearLayout? = itemView.findViewById(R.id.view_item)
		private val view_content: LinearLayout? = itemView.findViewById(R.id.view_content)
		private val inProgressView: LinearLayout? = itemView.findViewById(R.id.inProgressView)
		private val view_section_break: View? = itemView.findViewById(R.id.view_section_break)
		private val tv_section: TextView? = itemView.findViewById(R.id.tv_section)
		private val tv_unit: TextView? = itemView.findViewById(R.id.tv_unit)
		private val tv_title: TextView? = itemView.findViewById(R.id.tv_title)
		private val tv_title_1: TextView? = itemView.findViewById(R.id.tv_title_1)
		private val tv_title_2: TextView? = itemView.findViewById(R.id.tv_title_2)
		private val tv_title_3: TextView? = itemView.findViewById(R.id.tv_title_3)
		private val tv_title_4: TextView? = itemView.findViewById(R.id.tv_title_4)
		private val et_content_1: EditText? = itemView.findViewById(R.id.et_content_1)
		private val et_content_2: EditText? = itemView.findViewById(R.id.et_content_2)
		private val et_content_3: EditText? = itemView.findViewById(R.id.et_content_3)
		private val et_content_4: EditText? = itemView.findViewById(R.id.et_content_4)
		private val btn_commit: Button? = itemView.findViewById(R.id.btn_commit)
		private val btn_image_picker: LinearLayout? = itemView.findViewById(R.id.btn_image_picker)
		val iv_picked: ImageView? = itemView.findViewById(R.id.iv_picked)
		private val iv_pulldown_arrow_1: ImageView? = itemView.findViewById(R.id.iv_pulldown_arrow_1)
		private val iv_pulldown_arrow_2: ImageView? = itemView.findViewById(R.id.iv_pulldown_arrow_2)
		private val iv_pulldown_arrow_3: ImageView? = itemView.findViewById(R.id.iv_pulldown_arrow_3)
		private val iv_pulldown_arrow_4: ImageView? = itemView.findViewById(R.id.iv_pulldown_arrow_4)
		private val iv_question_mark: ImageView? = itemView.findViewById(R.id.iv_question_mark)

		/**
		 * Sets the indent, section header, unit and title first, then row visibility that depends
		 * on the stored ids, then fills each item slot through setField.
		 */
		fun bind(model: JsonModel.Information) {
			if (model.dataSet.size == 1 && model.dataSet[0].tag == "image") {
				return
			}
			val params = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			)
			// marginStart is in dp and converted to pixels, e.g. 16 dp at density 2.0 gives a left
			// margin of 32 px.
			params.setMargins(
				TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					model.marginStart,
					context.resources.displayMetrics
				).toInt(),
				0,
				0,
				0
			)
			view_content?.layoutParams = params

			rootView?.visibility = View.VISIBLE
			tv_section?.visibility = if (model.section.isEmpty()) View.GONE else View.VISIBLE
			tv_section?.text = model.section
			tv_unit?.visibility = if (model.dataSet[0].unit.isEmpty()) View.GONE else View.VISIBLE
			tv_unit?.text = model.dataSet[0].unit
			tv_title?.visibility = if (model.title.isEmpty()) View.GONE else View.VISIBLE
			tv_title?.text = model.title

			// Registers this holder's sub-views under the row's tag so selectDialog can later show
			// or hide them.
			when (model.tag) {
				"client_address" -> {
					provinceSubView = subView_2
					cityEditSubView = subView_3
					inProgressView?.visibility = if (model.inProgress) View.VISIBLE else View.GONE
				}
				"client_mail_address" -> {
					mailProvinceSubView = subView_2
					mailCityEditSubView = subView_3
					inProgressView?.visibility = View.GONE
				}
				"client_bank_address" -> {
					bankAddressRootView = rootView
					// Visibility is decided from countryId at bind time, so it reflects only a
					// country row bound earlier.
					rootView?.visibility = if (countryId == "1") View.VISIBLE else View.GONE
				}
			}
			when (model.dataSet[0].tag) {
				"bank_name" -> {
					bankNameRootView = rootView
					// Example: countryId "1" with bankId "999" shows the row; any other pair hides
					// it.
					rootView?.visibility = if (countryId == "1" && bankId == "999") View.VISIBLE else View.GONE
				}
				"client_bank_branch" -> {
					bankBranchRootView = rootView
					rootView?.visibility = if (countryId == "1") View.VISIBLE else View.GONE
				}
				"client_bank_rem_code" -> {
					bankRemCodeRootView = rootView
					rootView?.visibility = if (countryId != "1") View.VISIBLE else View.GONE
				}
			}

			// Item i goes to slot i. A row with more than four items indexes past these lists and
			// throws, and onBindViewHolder then hides the row.
			var tvTitleArrayList: ArrayList<TextView?> = arrayListOf(tv_title_1,tv_title_2,tv_title_3,tv_title_4)
			var etContentArrayList: ArrayList<EditText?> = arrayListOf(et_content_1,et_content_2,et_content_3,et_content_4)
			var ivDropdownArrowArrayList: ArrayList<ImageView?> = arrayListOf(iv_pulldown_arrow_1,iv_pulldown_arrow_2,iv_pulldown_arrow_3,iv_pulldown_arrow_4)

			for (i in model.dataSet.indices){
				setField(model.dataSet[i], tvTitleArrayList[i], etContentArrayList[i], ivDropdownArrowArrayList[i])
			}
		}

		/**
		 * Reads its row from models[layoutPosition] rather than from a passed model.
		 */
		fun bindImagePick() {
			// && binds tighter than ||, so the row shows when overlayIsEnable is true or when
			// editing a row that is not in progress; editMode true with inProgress true and no
			// overlay hides it.
			view_item?.visibility = if (editMode && !models[layoutPosition].inProgress || overlayIsEnable) View.VISIBLE else View.GONE
			tv_title_1?.text = models[layoutPosition].dataSet[0].title
			// Only the address image row, matched by its localized title, gets the help icon.
			if (models[layoutPosition].dataSet[0].title == context.getString(R.string.txt_client_address_image)) {
				iv_question_mark?.visibility = View.VISIBLE
				iv_question_mark?.clickWithTrigger {
					InformationAdapterBindImageViewClick(this@InformationAdapter)(it)
				}
			} else {
				iv_question_mark?.visibility = View.GONE
			}
			// Rows are matched by localized title. The address and bank image rows preview
			// imageFile_1 and the wallet row previews imageFile_2. If context is not an
			// InformationActivity the cast throws, and the row is hidden.
			when (models[layoutPosition].dataSet[0].title) {
				context.getString(R.string.txt_client_address_image), context.getString(R.string.bank_image) -> {
					if ((context as InformationActivity).imageFile_1 != null) {
						val imageFile_1 = (context as InformationActivity).imageFile_1
						iv_picked?.setImageURI(if (imageFile_1 != null) Uri.fromFile(imageFile_1) else null)
						iv_picked?.visibility = View.VISIBLE
					} else {
						iv_picked?.visibility = View.GONE
					}
				}
				context.getString(R.string.txt_upload_wallet_address) -> {
					// Kept so that picking a new USDT type can hide this preview.
					usdtAddressImageView = iv_picked
					if ((context as InformationActivity).imageFile_2 != null) {
						val imageFile_2 = (context as InformationActivity).imageFile_2
						iv_picked?.setImageURI(if (imageFile_2 != null) Uri.fromFile(imageFile_2) else null)
						iv_picked?.visibility = View.VISIBLE
					} else {
						iv_picked?.visibility = View.GONE
					}
				}
			}
			// Passes both adapter and holder to the handler; iv_picked is public on the holder.
			btn_image_picker?.clickWithTrigger {
				InformationAdapterBindImagePickClick(this@InformationAdapter, this@ViewHolder)(it)
			}
		}

		/**
		 * INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
		 */
		fun bindBottom() {
			btn_commit?.visibility = if (editMode || forceShowEditButton) View.VISIBLE else View.INVISIBLE
			btn_commit?.text = context.getString(R.string.button_text_update_commit)
			// Hides the keyboard before handing off to the activity's commit.
			btn_commit?.clickWithTrigger {
				hideKeyboard()
				(context as InformationActivity).editCommit()
			}
		}

		/**
		 * Hint rows appear only outside edit and overlay modes; the title is set as plain text and
		 * then rendered by setHtml.
		 */
		fun bindHint(model: JsonModel.Information) {
			rootView?.visibility = if (editMode || overlayIsEnable) View.GONE else View.VISIBLE
			tv_title?.visibility = if (model.dataSet[0].title.isNullOrEmpty()) View.GONE else View.VISIBLE
			tv_title?.text = model.dataSet[0].title
			tv_title?.setHtml()
			tv_title?.clickWithTrigger {
				InformationAdapterBindHintClick(this@InformationAdapter)(it)
			}
		}
	}

	/**
	 * Configures the field (title, hint, tag, cursor, editability), attaches focus, editor and
	 * text listeners, and then sets the displayed text according to four cases split by the "bank"
	 * tag and isDropdown.
	 */
	fun setField(model: JsonModel.InformationItem, tv_title: TextView?, et_content: EditText?, ic_pulldown_arrow: ImageView?) {
		tv_title?.visibility = if (model.title.isNullOrEmpty()) View.GONE else View.VISIBLE
		tv_title?.text = model.title
		et_content?.visibility = View.VISIBLE
		et_content?.hint = model.hint
		et_content?.tag = model.tag
		// The cursor is hidden for mobile, mobile2 and email because focusing them opens
		// InformationEditActivity rather than allowing typing.
		et_content?.isCursorVisible = model.tag != "mobile" && model.tag != "mobile2" && model.tag != "email"
		// The field is editable only in edit mode and when the item is not onlyRead, using the
		// item's own input type.
		editTextIsEnabled(et_content, !model.onlyRead && editMode, inputType = model.inputType)
		et_content?.onFocusChangeListener = this
		// Returning false leaves IME editor actions to the default handling.
		et_content?.setOnEditorActionListener { _, _, _ -> false }
		et_content?.afterTextChanged { text ->
			if (!editMode) {
				return@afterTextChanged
			}
			// Dropdown, gender and country fields show a label, so their stored id is kept.
			if (!model.isDropdown && model.tag != "gender" && model.tag != "country" && model.tag != "mail_country") {
				model.content = text
			}
			// Mirrors the text into the shared model. Both "bank_name" and free-text "bank" feed
			// client_bank_name, but the country checks let only one of them write it for a given
			// countryId.
			when (model.tag) {
				"bank_name" -> {
					if (countryId == "1") {
						App.Information.informationModel?.bank?.client_bank_name = text
					}
				}
				"bank" -> {
					if (countryId != "1") {
						App.Information.informationModel?.bank?.client_bank_name = text
					}
				}
				"client_bank_account_number" -> {
					App.Information.informationModel?.bank?.client_bank_account_number = text
				}
				"client_bank_branch" -> {
					App.Information.informationModel?.bank?.client_bank_branch = text
				}
				"client_bank_rem_code" -> {
					App.Information.informationModel?.bank?.client_bank_rem_code = text
				}
				"client_usdt_address" -> {
					App.Information.informationModel?.bank?.client_usdt_address = text
				}
				"client_mail_address" -> {
					App.Information.informationModel?.personal?.client_mail_address = text
				}
				"client_live_stream_nickname" -> {
					App.Information.informationModel?.personal?.client_live_stream_nickname = text
				}
				"client_address" -> {
					App.Information.informationModel?.personal?.client_address = text
				}
				"client_qq" -> {
					App.Information.informationModel?.personal?.client_qq = text
				}
				"client_wechat" -> {
					App.Information.informationModel?.personal?.client_wechat = text
				}
			}
		}
		when {
			// A bank picker stores the bank id as content and shows its name from bankList; a null
			// keyListener blocks typing.
			model.tag == "bank" && model.isDropdown -> {
				bankId = model.content
				bankIsDropdown = true
				bankArrow = ic_pulldown_arrow
				bankEditText = et_content
				ic_pulldown_arrow?.visibility = if (editMode) View.VISIBLE else View.GONE
				et_content?.keyListener = null
				et_content?.setText(
					if (!model.content.isNullOrEmpty()) App.Information.bankList[model.content!!] else context.getString(
						R.string.select
					)
				)
			}
			// A free-text bank uses content directly. In view mode an empty value is shown as the
			// "please enter" prompt followed by the title.
			model.tag == "bank" && !model.isDropdown -> {
				bankId = model.content
				bankIsDropdown = false
				bankArrow = ic_pulldown_arrow
				bankEditText = et_content
				ic_pulldown_arrow?.visibility = View.GONE
				if (model.content.isNullOrEmpty()) {
					if (editMode) {
						et_content?.setText("")
					} else {
						et_content?.setText(context.getString(R.string.txt_please_enter) + model.title)
					}
				} else {
					et_content?.setText(model.content)
				}
			}
			// Content holds an id here, shown through the lookup maps, or the "select" prompt when
			// it is empty.
			model.tag != "bank" && model.isDropdown -> {
				ic_pulldown_arrow?.visibility = if (editMode) View.VISIBLE else View.GONE
				et_content?.keyListener = null
				when (model.tag) {
					"country" -> {
						// Empty content leaves countryId null, so dependent rows that bind
						// afterwards stay hidden or disabled.
						countryId = if (!model.content.isNullOrEmpty()) model.content else null
						et_content?.setText(
							if (!model.content.isNullOrEmpty()) App.Information.countryList[model.content!!] else context.getString(
								R.string.select
							)
						)
					}
					"mail_country" -> {
						mailCountryId = if (!model.content.isNullOrEmpty()) model.content else null
						et_content?.setText(
							if (!model.content.isNullOrEmpty()) App.Information.countryList[model.content!!] else context.getString(
								R.string.select
							)
						)
					}
					"province" -> {
						// INVISIBLE keeps the row's space while the country is not "1".
						provinceSubView?.visibility = if(countryId == "1") View.VISIBLE else View.INVISIBLE
						provinceEditText = et_content
						provinceId = model.content
						// Passing only enable also makes readOnly equal to it and uses TYPE_NULL
						// input, so the province is editable only in edit mode with country "1".
						editTextIsEnabled(et_content, !model.onlyRead && editMode && countryId == "1")
						et_content?.setText(
							if (!model.content.isNullOrEmpty()) App.Information.provinceList[model.content!!] else context.getString(
								R.string.select
							)
						)
					}
					"city" -> {
						cityEditSubView?.visibility = if(countryId == "1") View.VISIBLE else View.INVISIBLE
						cityEditText = et_content
						// The city additionally needs a province, mirroring the check in
						// selectDialog.
						editTextIsEnabled(et_content, !model.onlyRead && editMode && countryId == "1" && !provinceId.isNullOrEmpty())
						// The label comes from cityList["all"], whereas the picker lists
						// cityList[provinceId]; a missing "all" entry throws and hides the row.
						et_content?.setText(
							if (!model.content.isNullOrEmpty()) App.Information.cityList["all"]!![model.content!!] else context.getString(
								R.string.select
							)
						)
					}
					"mail_province" -> {
						mailProvinceSubView?.visibility = if(mailCountryId == "1") View.VISIBLE else View.INVISIBLE
						mailProvinceEditText = et_content
						mailProvinceId = model.content
						editTextIsEnabled(et_content, !model.onlyRead && editMode && mailCountryId == "1")
						et_content?.setText(
							if (!model.content.isNullOrEmpty()) App.Information.provinceList[model.content!!] else context.getString(
								R.string.select
							)
						)
					}
					"mail_city" -> {
						mailCityEditSubView?.visibility = if (mailCountryId == "1") View.VISIBLE else View.INVISIBLE
						mailCityEditText = et_content
						editTextIsEnabled(et_content, !model.onlyRead && editMode && mailCountryId == "1" && !mailProvinceId.isNullOrEmpty())
						et_content?.setText(
							if (!model.content.isNullOrEmpty()) App.Information.cityList["all"]!![model.content!!] else context.getString(
								R.string.select
							)
						)
					}
					"client_usdt_type" -> {
						// The USDT type is stored as its display text, not as an id, so it is
						// shown as-is.
						et_content?.setText(if (!model.content.isNullOrEmpty()) model.content else context.getString(R.string.select))
					}
				}
			}
			// Plain text fields. With empty content, edit mode shows an empty box and view mode
			// shows the hint as text.
			model.tag != "bank" && !model.isDropdown -> {
				ic_pulldown_arrow?.visibility = View.GONE
				if (model.tag == "bank_name") bankNameEditText = et_content
				if (model.tag == "client_usdt_address") usdtAddressEditText = et_content
				if (model.content.isNullOrEmpty()) {
					if (editMode) {
						et_content?.setText("")
					} else {
						et_content?.setText(model.hint)
					}
				} else {
					when (model.tag) {
						"country", "mail_country" -> {
							et_content?.setText(App.Information.countryList[model.content!!])
						}
						"bank_name" -> {
							bankNameEditText = et_content
							et_content?.setText(model.content)
						}
						"client_bank_account_number" -> {
							// In edit or overlay mode the stored account number is wiped and the
							// box emptied, so the user enters it again; in view mode the stored
							// value is shown.
							if (editMode || overlayIsEnable) {
								App.Information.informationModel?.bank?.client_bank_account_number = ""
								et_content?.hint = ""
								et_content?.text?.clear()
							} else {
								et_content?.setText(model.content)
							}
						}
						"client_usdt_address" -> {
							// Kept so that picking a USDT type can clear this address.
							usdtAddressEditText = et_content
							if (editMode || overlayIsEnable) {
								App.Information.informationModel?.bank?.client_usdt_address = ""
								et_content?.hint = ""
								et_content?.text?.clear()
							} else {
								et_content?.setText(model.content)
							}
						}
						"gender" -> {
							// "F" shows the female label; any other non-empty value shows the male
							// label.
							et_content?.setText(if (model.content.isNullOrEmpty()) "" else context.getString(if (model.content == "F") R.string.txt_female else R.string.txt_male))
						}
						else -> {
							et_content?.setText(model.content)
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on gaining focus in edit mode and routes by the tag that setField put on the
	 * EditText.
	 */
	override fun onFocusChange(v: View?, hasFocus: Boolean) {
		if (hasFocus) {
			if (editMode) {
				when (v?.tag) {
					"mobile", "mobile2", "email" -> {
						// Phone and email are edited in InformationEditActivity, which receives
						// the field tag under "TAG" inside the "intent_data" bundle; focus is
						// cleared first so the field cannot be typed into.
						hideKeyboard()
						(context as? Activity)?.currentFocus?.clearFocus()
						val intent = Intent(context, InformationEditActivity::class.java)
						val bundle = Bundle()
						bundle.putString("TAG", v.tag.toString())
						intent.putExtra("intent_data", bundle)
						context.startActivity(intent)
					}
					"country", "province", "city", "mail_country", "mail_province", "mail_city", "client_usdt_type" -> {
						// Only EditTexts from setField register this listener, and these tags come
						// only from there.
						val view = v as EditText
						selectDialog(view, view.tag.toString())
					}
					"bank" -> {
						// A free-text bank field keeps normal typing.
						if (bankIsDropdown) {
							val view = v as EditText
							selectDialog(view, view.tag.toString())
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the option list for the field type and shows nothing when the list is null or empty.
	 * On a pick it updates the stored ids, the shared model and the dependent fields, and then
	 * shows the chosen label.
	 */
	private fun selectDialog(editText: EditText, type: String) {
		var items: Array<String>? = null
		when (type) {
			"country", "mail_country" -> {
				items = App.Information.countryList.values.toTypedArray()
			}
			"province", "mail_province" -> {
				items = App.Information.provinceList.values.toTypedArray()
			}
			"city" -> {
				// With no province chosen, cityList[null] gives no list, so the early return skips
				// the dialog.
				items = App.Information.cityList[provinceId]?.values?.toTypedArray()
			}
			"mail_city" -> {
				items = App.Information.cityList[mailProvinceId]?.values?.toTypedArray()
			}
			"bank" -> {
				items = App.Information.bankList.values.toTypedArray()
			}
			"client_usdt_type" -> {
				items = App.Information.usdtNetworkList?.toTypedArray()
			}
		}
		// For example, a city field focused before any province is chosen opens no dialog.
		if (items.isNullOrEmpty()) {
			return
		}
		val builder = AlertDialog.Builder(context)
		builder.setItems(items) { _, which ->
			(context as? Activity)?.currentFocus?.clearFocus()
			when (type) {
				"country" -> {
					// The id is derived from the position rather than from map keys: picking the
					// first entry gives "1", the third gives "3".
					countryId = (which + 1).toString()
					App.Information.informationModel?.personal?.client_residence = countryId
					// A new country invalidates the province, city and bank choices, so they are
					// cleared both in the model and on screen.
					App.Information.informationModel?.personal?.client_province = null
					App.Information.informationModel?.personal?.client_city = null
					App.Information.informationModel?.bank?.client_bank = null
					App.Information.informationModel?.bank?.client_bank_country = countryId
					App.Information.informationModel?.bank?.client_bank_province = null
					App.Information.informationModel?.bank?.client_bank_city = null
					App.Information.informationModel?.bank?.client_bank_name = ""
					bankId = null
					bankNameRootView?.visibility = View.GONE
					bankNameEditText?.text?.clear()
					provinceId = null
					provinceEditText?.setText(context.getString(R.string.select))
					cityEditText?.setText(context.getString(R.string.select))
					// Country "1" shows province, city, bank address and branch, hides the
					// remittance code and turns the bank into a picker; any other country does the
					// reverse and makes bank free text.
					if (countryId == "1") {
						provinceSubView?.visibility = View.VISIBLE
						cityEditSubView?.visibility = View.VISIBLE
						bankAddressRootView?.visibility = View.VISIBLE
						bankBranchRootView?.visibility = View.VISIBLE
						bankRemCodeRootView?.visibility = View.GONE
						bankIsDropdown = true
						bankArrow?.visibility = View.VISIBLE
						bankEditText?.keyListener = null
						bankEditText?.setText(context.getString(R.string.select))
					} else {
						provinceSubView?.visibility = View.INVISIBLE
						cityEditSubView?.visibility = View.INVISIBLE
						bankAddressRootView?.visibility = View.GONE
						bankBranchRootView?.visibility = View.GONE
						bankRemCodeRootView?.visibility = View.VISIBLE
						bankIsDropdown = false
						bankArrow?.visibility = View.GONE
						bankEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						bankEditText?.setText("")
					}
					// provinceId was just nulled, so the city stays disabled until a province is
					// picked.
					editTextIsEnabled(provinceEditText, countryId == "1")
					editTextIsEnabled(cityEditText, countryId == "1" && !provinceId.isNullOrEmpty())
				}
				"mail_country" -> {
					mailCountryId = (which + 1).toString()
					App.Information.informationModel?.personal?.client_mail_country = mailCountryId
					App.Information.informationModel?.personal?.client_mail_province = null
					App.Information.informationModel?.personal?.client_mail_city = null
					mailProvinceId = null
					mailProvinceEditText?.setText(context.getString(R.string.select))
					mailCityEditText?.setText(context.getString(R.string.select))
					if (mailCountryId == "1") {
						mailProvinceSubView?.visibility = View.VISIBLE
						mailCityEditSubView?.visibility = View.VISIBLE
					} else {
						mailProvinceSubView?.visibility = View.INVISIBLE
						mailCityEditSubView?.visibility = View.INVISIBLE
					}
					editTextIsEnabled(mailProvinceEditText, mailCountryId == "1")
					editTextIsEnabled(mailCityEditText, mailCountryId == "1" && !mailProvinceId.isNullOrEmpty())
				}
				"province" -> {
					// Keys and values of the same map iterate in the same order, so index which
					// maps back to the key of the label shown.
					provinceId = App.Information.provinceList.keys.toList()[which]
					App.Information.informationModel?.personal?.client_province = provinceId
					App.Information.informationModel?.personal?.client_city = null
					App.Information.informationModel?.bank?.client_bank_province = provinceId
					App.Information.informationModel?.bank?.client_bank_city = null
					cityEditText?.setText(context.getString(R.string.select))
					// The city field becomes editable once a province exists, and only for country
					// "1".
					editTextIsEnabled(cityEditText, countryId == "1" && !provinceId.isNullOrEmpty())
				}
				"mail_province" -> {
					mailProvinceId = App.Information.provinceList.keys.toList()[which]
					App.Information.informationModel?.personal?.client_mail_province = mailProvinceId
					App.Information.informationModel?.personal?.client_mail_city = null
					mailCityEditText?.setText(context.getString(R.string.select))
					editTextIsEnabled(mailCityEditText, mailCountryId == "1" && !mailProvinceId.isNullOrEmpty())
				}
				"city" -> {
					// Reaching here implies cityList[provinceId] had entries, since the dialog
					// opened with them.
					App.Information.informationModel?.personal?.client_city = App.Information.cityList[provinceId]!!.keys.toList()[which]
					App.Information.informationModel?.bank?.client_bank_city = App.Information.cityList[provinceId]!!.keys.toList()[which]
				}
				"mail_city" -> {
					App.Information.informationModel?.personal?.client_mail_city = App.Information.cityList[mailProvinceId]!!.keys.toList()[which]
				}
				"bank" -> {
					// Picking "999" reveals the bank name row. Any bank choice clears the stored
					// and displayed bank name.
					bankId = App.Information.bankList.keys.toList()[which]
					bankNameRootView?.visibility = if (bankId == "999") View.VISIBLE else View.GONE
					bankNameEditText?.text?.clear()
					App.Information.informationModel?.bank?.client_bank = bankId
					App.Information.informationModel?.bank?.client_bank_name = ""
				}
				"client_usdt_type" -> {
					// Changing the network invalidates the wallet address and its image, so both
					// are cleared and the preview hidden.
					App.Information.informationModel?.bank?.client_usdt_type = items[which]
					usdtAddressEditText?.hint = context.getString(R.string.txt_please_enter) + context.getString(R.string.txt_usdt_address)
					usdtAddressEditText?.text?.clear()
					App.Information.informationModel?.bank?.client_usdt_address = ""
					(context as InformationActivity).imageFile_2 = null
					usdtAddressImageView?.visibility = View.GONE
				}
			}
			// Runs after every branch, so the tapped field always shows the chosen label.
			editText.setText(items[which])
		}
		val dialog = builder.create()
		// Cancelling clears focus too, so the field can be tapped again to reopen the picker.
		dialog.setOnCancelListener {
			(context as? Activity)?.currentFocus?.clearFocus()
		}
		dialog.show()
	}

	/**
	 * readOnly defaults to enable, so calls without it make the field editable exactly when enable
	 * is true; setReadOnly receives the negation, and the background reflects enable.
	 */
	private fun editTextIsEnabled(editText: EditText?, enable: Boolean, readOnly: Boolean = enable, inputType: Int = InputType.TYPE_NULL) {
		editText?.setBackgroundResource(
			if (enable) R.drawable.edit_edit_mode_selector else R.drawable.edit_view_mode
		)
		editText?.setReadOnly(!readOnly, inputType)
	}

	/**
	 * Sets the window to keep the keyboard hidden and then dismisses it from the focused view's
	 * window; without a focused activity view only the window mode changes.
	 */
	fun hideKeyboard() {
		(context as? Activity)?.window?.setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		)
		val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		if (inputMethodManager != null) {
			if ((context as? Activity)?.currentFocus != null) {
				inputMethodManager.hideSoftInputFromWindow((context as Activity).currentFocus?.windowToken, 0)
			}
		}
	}
}
