/*
 * Collects up to four document photos (the front and back of an ID card or passport, the front of
 * a bank card, and a proof of address), compresses each one, and submits them as base64 data URIs.
 * The intent bundle's "TAG" value, "register" or "status", picks the mode. It decides which labels
 * and sections initModel shows, which model commit fills, and which API endpoint receives it.
 * Picked images are kept in shared App.Information fields, so initModel can restore their previews
 * when the screen opens again, and commit reads them at submit time. Server field errors come back
 * through setFieldError, which marks the affected slots and scrolls to the highest one.
 */
package com.jaltanor.android.controller.activity.register

import android.app.Activity
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.example.library.ImagePicker
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setUnderline
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.FileUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.PhotoUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.PopupRegister

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.shouheng.compress.Compress
import me.shouheng.compress.strategy.Strategies

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The screen has no state of its own; every image file and registration model it reads or writes
 * lives on App.Information and is shared with other screens.
 */
class RegisterInfoDocActivity : BaseActivity() {

    override fun getLayoutResId() = R.layout.activity_register_info_doc

    /**
     * initField runs before initModel. initField underlines the four upload links and attaches
     * their click handlers, and initModel then hides those links again until a stored file exists
     * for the slot.
     */
    override fun initContent(savedInstanceState: Bundle?) {

        initNavBarStatus(false, false, true)

        initField()
        initModel()
    }

    /**
     * Called only in "register" mode. It paints a five-step progress bar showing steps 1 to 3 as
     * reached and steps 4 and 5 as pending.
     */
    private fun initProgressBar() {
        val stepImageViews = listOf(
            findViewById<AppCompatImageView>(R.id.iv_progress_shape_1),
            findViewById<AppCompatImageView>(R.id.iv_progress_shape_2),
            findViewById<AppCompatImageView>(R.id.iv_progress_shape_3),
            findViewById<AppCompatImageView>(R.id.iv_progress_shape_4),
            findViewById<AppCompatImageView>(R.id.iv_progress_shape_5)
        )

        val progressLayouts = listOf(
            findViewById<View>(R.id.progress_line_1),
            findViewById<View>(R.id.progress_line_2_1),
            findViewById<View>(R.id.progress_line_2_2),
            findViewById<View>(R.id.progress_line_3_1),
            findViewById<View>(R.id.progress_line_3_2),
            findViewById<View>(R.id.progress_line_4_1),
            findViewById<View>(R.id.progress_line_4_2),
            findViewById<View>(R.id.progress_line_5)
        )

        val stepNamesTextViews = listOf(
            findViewById<TextView>(R.id.tv_progress_1),
            findViewById<TextView>(R.id.tv_progress_2),
            findViewById<TextView>(R.id.tv_progress_3),
            findViewById<TextView>(R.id.tv_progress_4),
            findViewById<TextView>(R.id.tv_progress_5)
        )

        // Each branch compares against a fresh findViewById result, which returns the same view
        // instance as the list entry, so the match is by view. Shapes 1 to 3 get the check
        // drawable, and shapes 4 and 5 get the uncheck drawable.
        for (imageView in stepImageViews) {
            imageView.setImageResource(
                when (imageView) {
                    findViewById<AppCompatImageView>(R.id.iv_progress_shape_1) -> R.drawable.ic_diamond_shape_check
                    findViewById<AppCompatImageView>(R.id.iv_progress_shape_2) -> R.drawable.ic_diamond_shape_check
                    findViewById<AppCompatImageView>(R.id.iv_progress_shape_3) -> R.drawable.ic_diamond_shape_check
                    findViewById<AppCompatImageView>(R.id.iv_progress_shape_4) -> R.drawable.ic_diamond_shape_uncheck
                    else -> R.drawable.ic_diamond_shape_uncheck
                }
            )
        }

        for (progressLayout in progressLayouts) {
            progressLayout.setBackgroundResource(
                when (progressLayout) {
                    findViewById<View>(R.id.progress_line_1) -> R.color.color_account_edit_focused
                    findViewById<View>(R.id.progress_line_2_1) -> R.color.color_account_edit_focused
                    findViewById<View>(R.id.progress_line_2_2) -> R.color.color_account_edit_focused
                    findViewById<View>(R.id.progress_line_3_1) -> R.color.color_account_edit_focused
                    findViewById<View>(R.id.progress_line_3_2) -> R.color.color_account_edit_hint
                    else -> R.color.color_account_edit_hint
                }
            )
        }

        // Step labels 1 to 3 use the normal text colour and labels 4 and 5 the hint colour,
        // matching the shapes above.
        for (stepNamesTextView in stepNamesTextViews) {
            stepNamesTextView.setTextColor(
                ContextCompat.getColor(
                    this, when (stepNamesTextView) {
                        findViewById<TextView>(R.id.tv_progress_1) -> R.color.color_account_edit_text
                        findViewById<TextView>(R.id.tv_progress_2) -> R.color.color_account_edit_text
                        findViewById<TextView>(R.id.tv_progress_3) -> R.color.color_account_edit_text
                        findViewById<TextView>(R.id.tv_progress_4) -> R.color.color_account_edit_hint
                        else -> R.color.color_account_edit_hint
                    }
                )
            )
        }
    }

    /**
     * Each of the four slots has an underlined upload link and a preview image. Both open the
     * picker with the same three views, so the picked file lands in the same App.Information
     * field.
     */
    private fun initField() {

        findViewById<TextView>(R.id.tv_id_card_front_upload).setUnderline()
        findViewById<TextView>(R.id.tv_id_card_front_upload).clickWithTrigger { imagePicker(findViewById<AppCompatImageView>(R.id.iv_id_card_front), findViewById<TextView>(R.id.tv_id_card_front_upload), findViewById<TextView>(R.id.tv_error_id_card_front)) }
        // Tapping the preview only opens the picker while no file is stored for the slot. Once a
        // photo exists, replacing it goes through the upload link, which becomes visible at that
        // point.
        findViewById<AppCompatImageView>(R.id.iv_id_card_front).clickWithTrigger {
            if (App.Information.cardFrontImageFile != null) {
                return@clickWithTrigger
            }

            imagePicker(findViewById<AppCompatImageView>(R.id.iv_id_card_front), findViewById<TextView>(R.id.tv_id_card_front_upload), findViewById<TextView>(R.id.tv_error_id_card_front))
        }

        findViewById<TextView>(R.id.tv_id_card_reverse_upload).setUnderline()
        findViewById<TextView>(R.id.tv_id_card_reverse_upload).clickWithTrigger { imagePicker(findViewById<AppCompatImageView>(R.id.iv_id_card_reverse), findViewById<TextView>(R.id.tv_id_card_reverse_upload), findViewById<TextView>(R.id.tv_error_id_card_reverse)) }
        findViewById<AppCompatImageView>(R.id.iv_id_card_reverse).clickWithTrigger {
            if (App.Information.cardReverseImageFile != null) {
                return@clickWithTrigger
            }

            imagePicker(findViewById<AppCompatImageView>(R.id.iv_id_card_reverse), findViewById<TextView>(R.id.tv_id_card_reverse_upload), findViewById<TextView>(R.id.tv_error_id_card_reverse))
        }

        findViewById<TextView>(R.id.tv_bank_card_front_upload).setUnderline()
        findViewById<TextView>(R.id.tv_bank_card_front_upload).clickWithTrigger { imagePicker(findViewById<AppCompatImageView>(R.id.iv_bank_card_front), findViewById<TextView>(R.id.tv_bank_card_front_upload), findViewById<TextView>(R.id.tv_error_bank_card_front)) }
        findViewById<AppCompatImageView>(R.id.iv_bank_card_front).clickWithTrigger {
            if (App.Information.bankFrontImageFile != null) {
                return@clickWithTrigger
            }

            imagePicker(findViewById<AppCompatImageView>(R.id.iv_bank_card_front), findViewById<TextView>(R.id.tv_bank_card_front_upload), findViewById<TextView>(R.id.tv_error_bank_card_front))
        }

        findViewById<TextView>(R.id.tv_address_upload).setUnderline()
        findViewById<TextView>(R.id.tv_address_upload).clickWithTrigger { imagePicker(findViewById<AppCompatImageView>(R.id.iv_address), findViewById<TextView>(R.id.tv_address_upload), findViewById<TextView>(R.id.tv_error_address)) }
        findViewById<AppCompatImageView>(R.id.iv_address).clickWithTrigger {
            if (App.Information.addressImageFile != null) {
                return@clickWithTrigger
            }

            imagePicker(findViewById<AppCompatImageView>(R.id.iv_address), findViewById<TextView>(R.id.tv_address_upload), findViewById<TextView>(R.id.tv_error_address))
        }

        // Calls super.onBackPressed directly, bypassing the empty override at the end of the
        // class. The cancel button therefore still closes the screen while the system back action
        // does nothing.
        findViewById<Button>(R.id.btn_cancel).clickWithTrigger {
            super.onBackPressed()
        }

        findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            // The analytics event is sent only in "register" mode, and it is sent before commit
            // starts the request.
            if (intentBundle?.getString("TAG") == "register") {
                AnalyticsUtils.onEvent("registration_upload_s2_next", null, false)
            }

            commit()
        }
    }

    /**
     * Starts from a uniform state: all upload links and error texts hidden. Then, for each slot
     * with a stored file, it restores the preview, marks the frame as filled and shows the upload
     * link for replacing the image.
     */
    private fun initModel() {

        findViewById<TextView>(R.id.tv_id_card_front_upload).visibility = View.GONE
        findViewById<TextView>(R.id.tv_id_card_reverse_upload).visibility = View.GONE
        findViewById<TextView>(R.id.tv_bank_card_front_upload).visibility = View.GONE
        findViewById<TextView>(R.id.tv_address_upload).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_id_card_front).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_id_card_reverse).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_bank_card_front).visibility = View.GONE
        findViewById<TextView>(R.id.tv_error_address).visibility = View.GONE

        // The file comes from an earlier pick on this or a previous instance of the screen.
        // Uri.fromFile lets the ImageView load it directly.
        App.Information.cardFrontImageFile?.let {
            findViewById<AppCompatImageView>(R.id.iv_id_card_front)?.setImageURI(Uri.fromFile(it))
            findViewById<AppCompatImageView>(R.id.iv_id_card_front)?.setBackgroundResource(R.drawable.edit_account_selector_filled)
            findViewById<TextView>(R.id.tv_id_card_front_upload)?.visibility = View.VISIBLE
        }
        App.Information.cardReverseImageFile?.let {
            findViewById<AppCompatImageView>(R.id.iv_id_card_reverse)?.setImageURI(Uri.fromFile(it))
            findViewById<AppCompatImageView>(R.id.iv_id_card_reverse)?.setBackgroundResource(R.drawable.edit_account_selector_filled)
            findViewById<TextView>(R.id.tv_id_card_reverse_upload)?.visibility = View.VISIBLE
        }
        App.Information.bankFrontImageFile?.let {
            findViewById<AppCompatImageView>(R.id.iv_bank_card_front)?.setImageURI(Uri.fromFile(it))
            findViewById<AppCompatImageView>(R.id.iv_bank_card_front)?.setBackgroundResource(R.drawable.edit_account_selector_filled)
            findViewById<TextView>(R.id.tv_bank_card_front_upload)?.visibility = View.VISIBLE
        }
        App.Information.addressImageFile?.let {
            findViewById<AppCompatImageView>(R.id.iv_address)?.setImageURI(Uri.fromFile(it))
            findViewById<AppCompatImageView>(R.id.iv_address)?.setBackgroundResource(R.drawable.edit_account_selector_filled)
            findViewById<TextView>(R.id.tv_address_upload)?.visibility = View.VISIBLE
        }

        // A missing bundle or a TAG other than "register" or "status" leaves the layout's default
        // visibility and texts in place.
        when (intentBundle?.getString("TAG")) {
            "register" -> {
                initProgressBar()

                // Register mode shows the progress bar in place of the title and applicant line.
                findViewById<View>(R.id.view_account_progress_bar)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_title)?.visibility = View.GONE
                findViewById<TextView>(R.id.tv_applicant)?.visibility = View.GONE

                // Picks card or passport labels from the earlier registration step. In the
                // passport branch, the address visibility set here is overwritten by the
                // nationality check just below, which sets it in every case.
                when (App.Information.registrationModel?.country_identity) {
                    "card" -> {
                        findViewById<TextView>(R.id.tv_id_card).setText(getString(R.string.txt_upload_id_card))
                        findViewById<TextView>(R.id.tv_id_card_front).setText(getString(R.string.txt_upload_id_card_2))
                        findViewById<TextView>(R.id.tv_id_card_reverse).setText(getString(R.string.txt_upload_id_card_3))
                    }
                    "passport" -> {
                        findViewById<TextView>(R.id.tv_id_card).setText(getString(R.string.txt_upload_passport))
                        findViewById<TextView>(R.id.tv_id_card_hint).setText(getString(R.string.txt_upload_passport_1))
                        findViewById<TextView>(R.id.tv_id_card_front).setText(getString(R.string.txt_upload_passport_2))
                        findViewById<TextView>(R.id.tv_id_card_reverse).setText(getString(R.string.txt_upload_passport_3))
                        findViewById<LinearLayout>(R.id.view_address).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_id_card_hint).setText(getString(R.string.txt_upload_passport_1))
                    }
                }

                // The address section is hidden only when client_nationality is "1" and
                // client_address_identity_same is not 0. A null flag also counts as not 0. For
                // example, nationality "1" with the flag 1 hides the address and shows hint
                // txt_upload_id_card_4 for cards. Nationality "2", or a null registrationModel,
                // shows the address with hint txt_upload_id_card_1.
                if (App.Information.registrationModel?.client_nationality == "1" && App.Information.registrationModel?.client_address_identity_same != 0) {
                    findViewById<LinearLayout>(R.id.view_address).visibility = View.GONE
                    if (App.Information.registrationModel?.country_identity == "card") {
                        findViewById<TextView>(R.id.tv_id_card_hint).setText(getString(R.string.txt_upload_id_card_4))
                    }
                } else {
                    findViewById<LinearLayout>(R.id.view_address).visibility = View.VISIBLE
                    if (App.Information.registrationModel?.country_identity == "card") {
                        findViewById<TextView>(R.id.tv_id_card_hint).setText(getString(R.string.txt_upload_id_card_1))
                    }
                }

                findViewById<Button>(R.id.btn_commit).setText(getString(R.string.btn_next))
            }
            "status" -> {
                // Status mode resubmits data the server asked to change. It shows the title and
                // applicant name instead of the progress bar.
                findViewById<View>(R.id.view_account_progress_bar)?.visibility = View.GONE
                findViewById<TextView>(R.id.tv_title)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_applicant)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_applicant)?.text = "${getString(R.string.txt_applicant)}：${App.Information.registrationApplyModel?.client_full_name}"

                // Same label choice as register mode, but read from client_info of the apply model
                // returned by the server.
                when (App.Information.registrationApplyModel?.client_info?.country_identity) {
                    "card" -> {
                        findViewById<TextView>(R.id.tv_id_card).setText(getString(R.string.txt_upload_id_card))
                        findViewById<TextView>(R.id.tv_id_card_front).setText(getString(R.string.txt_upload_id_card_2))
                        findViewById<TextView>(R.id.tv_id_card_reverse).setText(getString(R.string.txt_upload_id_card_3))
                    }
                    "passport" -> {
                        findViewById<TextView>(R.id.tv_id_card).setText(getString(R.string.txt_upload_passport))
                        findViewById<TextView>(R.id.tv_id_card_front).setText(getString(R.string.txt_upload_passport_2))
                        findViewById<TextView>(R.id.tv_id_card_reverse).setText(getString(R.string.txt_upload_passport_3))
                        findViewById<TextView>(R.id.tv_id_card_hint).setText(getString(R.string.txt_upload_passport_1))
                    }
                }

                // Each section appears only when the server listed its field name in
                // update_required_field. A null list fails the == true test and hides the section.
                // For example, ["client_bank_country"] shows only the bank section.
                findViewById<LinearLayout>(R.id.view_id_card)?.visibility = if (App.Information.registrationApplyModel?.update_required_field?.contains("client_gov_id_number") == true) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.view_bank_card)?.visibility = if (App.Information.registrationApplyModel?.update_required_field?.contains("client_bank_country") == true) View.VISIBLE else View.GONE

                // Because && binds tighter than ||, the address is hidden when (nationality "1"
                // and the same-address flag is not 0) or when client_residence is absent from
                // update_required_field. For example, nationality "2" with client_residence listed
                // shows the address, and any case without client_residence in the list hides it.
                if (App.Information.registrationApplyModel?.client_info?.client_nationality == "1" && App.Information.registrationApplyModel?.client_info?.client_address_identity_same != 0 || App.Information.registrationApplyModel?.update_required_field?.contains("client_residence") != true) {
                    findViewById<LinearLayout>(R.id.view_address).visibility = View.GONE
                    if (App.Information.registrationApplyModel?.client_info?.country_identity == "card") {
                        findViewById<TextView>(R.id.tv_id_card_hint).setText(getString(R.string.txt_upload_id_card_4))
                    }
                } else {
                    findViewById<LinearLayout>(R.id.view_address).visibility = View.VISIBLE
                    if (App.Information.registrationApplyModel?.client_info?.country_identity == "card") {
                        findViewById<TextView>(R.id.tv_id_card_hint).setText(getString(R.string.txt_upload_id_card_1))
                    }
                }

                // In status mode the commit button reads as a submit action rather than Next.
                findViewById<Button>(R.id.btn_commit).setText(getString(R.string.txt_register_status_submit_data))
            }
        }
    }

    /**
     * ivView selects which App.Information slot receives the compressed file. cloudView is the
     * upload link revealed after success, and tvErrorView is hidden to clear any earlier server
     * error for that slot.
     */
    private fun imagePicker(ivView: ImageView?, cloudView: TextView?, tvErrorView: TextView?) {
        ImagePicker.with(this, getString(R.string.upload_bank))
            .start { resultCode, data ->
                when (resultCode) {
                    Activity.RESULT_OK -> {

                        // Logs the picked content URI.
                        LogUtils.println(data?.data)

                        // MainScope runs on the main dispatcher, so the loading indicator can be
                        // shown here directly.
                        MainScope().launch {
                            LoadingUtils.show(this@RegisterInfoDocActivity, true)

                            // If the picker returns no URI, the coroutine ends and nothing is stored
                            // or shown.
                            val inputFile = FileUtils.from(this@RegisterInfoDocActivity, data?.data ?: run { LoadingUtils.hide(); return@launch })

                            LogUtils.println("inputFile => $inputFile")
                            LogUtils.println("inputFile size => ${inputFile.length()}")

                            // The picked file is re-encoded as JPEG at quality 75 using the luban
                            // strategy. Passing Dispatchers.IO to get keeps the compression off
                            // the main thread while this coroutine waits for the result.
                            val outputFile = Compress.with(this@RegisterInfoDocActivity, inputFile)
                                .setFormat(Bitmap.CompressFormat.JPEG)
                                .setQuality(75)
                                .strategy(Strategies.luban())
                                .get(Dispatchers.IO)

                            // The view identity decides the slot. A view outside these four would
                            // still get a preview, but no file would be stored, so commit would
                            // not send it.
                            when (ivView) {
                                findViewById<AppCompatImageView>(R.id.iv_id_card_front) -> App.Information.cardFrontImageFile = outputFile
                                findViewById<AppCompatImageView>(R.id.iv_id_card_reverse) -> App.Information.cardReverseImageFile = outputFile
                                findViewById<AppCompatImageView>(R.id.iv_bank_card_front) -> App.Information.bankFrontImageFile = outputFile
                                findViewById<AppCompatImageView>(R.id.iv_address) -> App.Information.addressImageFile = outputFile
                            }

                            // The preview, frame, link and error updates are made on the main
                            // dispatcher after the file has been stored. A later initModel or
                            // commit therefore sees the same file that is shown.
                            return@launch withContext(Dispatchers.Main) {
                                LoadingUtils.hide()

                                LogUtils.println("outputFile => $outputFile")
                                LogUtils.println("outputFile size => ${outputFile.length()}")

                                ivView?.setImageURI(Uri.fromFile(outputFile))
                                ivView?.setBackgroundResource(R.drawable.edit_account_selector_filled)
                                cloudView?.visibility = View.VISIBLE
                                tvErrorView?.visibility = View.GONE
                            }
                        }
                    }
                    // A plain user cancel does nothing. Only a result whose "extra.error" text
                    // contains "format_error" opens the unsupported-format dialog.
                    Activity.RESULT_CANCELED -> {
                        val message = data?.getStringExtra("extra.error")
                        if (message?.contains("format_error") == true) {
                            DialogUtils.errorDialog(this, resources.getString(R.string.txt_select_image_format_error), false)
                        }
                    }
                }
            }
    }

    /**
     * Turns every stored file into a data URI string, or an empty string when the slot is unset.
     * It then fills the request model for the current mode and sends it asynchronously.
     */
    private fun commit() {
        // The loading indicator is hidden in onResponse and onFailure, and on the early returns below.
        LoadingUtils.show(this, true)

        // The MIME subtype is lowercased into the prefix. If getImageType reports JPEG, the value
        // starts with "data:image/jpeg;base64," followed by the file's base64 text.
        val cardFrontImageFile = if (App.Information.cardFrontImageFile != null) {
            val imageType = PhotoUtils.getImageType(this, Uri.fromFile(App.Information.cardFrontImageFile))

            "data:image/${imageType.lowercase()};base64,${PhotoUtils.fileToBase64(App.Information.cardFrontImageFile)}"
        } else ""
        val cardReverseImageFile = if (App.Information.cardReverseImageFile != null) {
            val imageType = PhotoUtils.getImageType(this, Uri.fromFile(App.Information.cardReverseImageFile))

            "data:image/${imageType.lowercase()};base64,${PhotoUtils.fileToBase64(App.Information.cardReverseImageFile)}"
        } else ""
        val bankFrontImageFile = if (App.Information.bankFrontImageFile != null) {
            val imageType = PhotoUtils.getImageType(this, Uri.fromFile(App.Information.bankFrontImageFile))

            "data:image/${imageType.lowercase()};base64,${PhotoUtils.fileToBase64(App.Information.bankFrontImageFile)}"
        } else ""
        val addressImageFile = if (App.Information.addressImageFile != null) {
            val imageType = PhotoUtils.getImageType(this, Uri.fromFile(App.Information.addressImageFile))

            "data:image/${imageType.lowercase()};base64,${PhotoUtils.fileToBase64(App.Information.addressImageFile)}"
        } else ""

        // The models are filled in one pass and sent in a second when on the same TAG, so both
        // passes must handle the same set of modes.
        when (intentBundle?.getString("TAG")) {
            "register" -> {
                // Register mode builds a fresh step "3" model on every commit, carrying over
                // nationality and the two address flags from the earlier step's registrationModel.
                // A null nationality becomes an empty string.
                val client_nationality = App.Information.registrationModel?.client_nationality ?: ""
                val client_address_identity_same = App.Information.registrationModel?.client_address_identity_same
                val client_address_mail_address_same = App.Information.registrationModel?.client_address_mail_address_same

                App.Information.registrationDocModel = JsonModel.ClientRegistration(step = "3",
                    client_nationality = client_nationality,
                    client_address_identity_same = client_address_identity_same,
                    client_address_mail_address_same = client_address_mail_address_same)
                // The front and back slots map to ID-card fields or passport fields depending on
                // the document type. The bank and residence fields are the same for both. Any
                // other country_identity value leaves all four image fields unset on the request.
                when (App.Information.registrationModel?.country_identity) {
                    "card" -> {
                        App.Information.registrationDocModel?.client_gov_id_copy = cardFrontImageFile
                        App.Information.registrationDocModel?.client_gov_id_copy_back = cardReverseImageFile
                        App.Information.registrationDocModel?.client_bank_atmcard_copy = bankFrontImageFile
                        App.Information.registrationDocModel?.client_residence_proof = addressImageFile
                    }
                    "passport" -> {
                        App.Information.registrationDocModel?.client_passport_copy_cover = cardFrontImageFile
                        App.Information.registrationDocModel?.client_passport_copy_content = cardReverseImageFile
                        App.Information.registrationDocModel?.client_bank_atmcard_copy = bankFrontImageFile
                        App.Information.registrationDocModel?.client_residence_proof = addressImageFile
                    }
                }
            }
            "status" -> {

                // The passcode is regenerated immediately before each submit. It is a time-based
                // code, so a value computed earlier could no longer match by the time the request
                // is sent.
                App.Information.registrationApplyModel?.client_info?.request_passcode =
                    TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)

                // The existing client_info object is modified in place, so these values stay on
                // App.Information.registrationApplyModel after the call.
                App.Information.registrationApplyModel?.client_info?.step = "3"

                when (App.Information.registrationApplyModel?.client_info?.country_identity) {
                    "card" -> {
                        App.Information.registrationApplyModel?.client_info?.client_gov_id_copy = cardFrontImageFile
                        App.Information.registrationApplyModel?.client_info?.client_gov_id_copy_back = cardReverseImageFile
                        App.Information.registrationApplyModel?.client_info?.client_bank_atmcard_copy = bankFrontImageFile
                        App.Information.registrationApplyModel?.client_info?.client_residence_proof = addressImageFile
                    }
                    "passport" -> {
                        App.Information.registrationApplyModel?.client_info?.client_passport_copy_cover = cardFrontImageFile
                        App.Information.registrationApplyModel?.client_info?.client_passport_copy_content = cardReverseImageFile
                        App.Information.registrationApplyModel?.client_info?.client_bank_atmcard_copy = bankFrontImageFile
                        App.Information.registrationApplyModel?.client_info?.client_residence_proof = addressImageFile
                    }
                }
            }
        }

        when (intentBundle?.getString("TAG")) {
            "register" -> {
                // If the model is null, no request is sent and the early return hides the loading
                // indicator shown at the start.
                val request = App.Information.registrationDocModel ?: run { LoadingUtils.hide(); return }

                val data = APIUtils.postData(request)

                APIUtils.apiService.registerClient(data).enqueue(object : Callback<JsonModel.ResponseData> {
                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        LoadingUtils.hide()

                        // Status 0 moves on to RegisterInfoInvestActivity. Any other status,
                        // including a missing body, goes to setFieldError; with null lists that
                        // call marks nothing and does not scroll.
                        if (response.body()?.status == 0) {
                            startNewActivity(RegisterInfoInvestActivity::class.java)
                        } else {
                            setFieldError(response.body()?.field, response.body()?.message)
                        }
                    }
                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        // On network failure the loading indicator is hidden and the "onApiFailure"
                        // event is posted on EventBus.
                        LoadingUtils.hide()
                        EventBus.getDefault().post("onApiFailure")
                    }
                })
            }
            "status" -> {

                val request = App.Information.registrationApplyModel?.client_info ?: run { LoadingUtils.hide(); return }

                val data = APIUtils.postData(request)

                APIUtils.apiService.updateApplyInformation(data).enqueue(object : Callback<JsonModel.ResponseData> {
                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        LoadingUtils.hide()

                        // The body is decrypted before the status check because both the success
                        // popup and the "not yet modified" popup read popup_info from the
                        // decrypted data.
                        val responseData = EncryptUtil.responseDecrypt(response, JsonModel.UpdateApplyInformation::class.java)

                        if (response.body()?.status == 0) {
                            // Only finish "1" reacts on success. Any other finish value leaves the
                            // user on this screen with no visible change besides the hidden
                            // loading indicator.
                            if (responseData?.finish == "1") {
                                PopupRegister(this@RegisterInfoDocActivity,
                                    responseData.popup_info?.title,
                                    responseData.popup_info?.content,
                                    responseData.popup_info?.button,
                                    View.OnClickListener {
                                        val intents = Intent(this@RegisterInfoDocActivity, LoginActivity::class.java)
                                        // CLEAR_TASK together with NEW_TASK empties the current
                                        // task before LoginActivity starts, so back cannot return
                                        // to the registration screens.
                                        intents.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intents)
                                    }).show()
                            }
                        } else {
                            // A server error containing this key gets an informational popup with
                            // no click handler. All other errors are mapped onto the form fields.
                            if (response.body()?.error?.contains("msg_apply.info_not_yet_been_modified") == true) {
                                PopupRegister(this@RegisterInfoDocActivity,
                                    responseData?.popup_info?.title,
                                    responseData?.popup_info?.content,
                                    responseData?.popup_info?.button).show()
                            } else {
                                setFieldError(response.body()?.field, response.body()?.message)
                            }
                        }
                    }
                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        LoadingUtils.hide()
                        EventBus.getDefault().post("onApiFailure")
                    }
                })
            }
        }
    }

    /**
     * field and message are parallel lists, so message[i] is the text for field[i]. Unknown field
     * names are skipped. topTarget keeps the smallest top value among the marked sections. For
     * example, errors for client_bank_atmcard_copy (section top 900) and client_gov_id_copy (label
     * top 300) scroll to 300.
     */
    private fun setFieldError(field: ArrayList<String>?, message: ArrayList<String>?) {
        var topTarget: Int? = null

        field?.forEachIndexed { index, s ->
            when (s) {
                "client_gov_id_copy" -> {
                    findViewById<AppCompatImageView>(R.id.iv_id_card_front).setBackgroundResource(R.drawable.edit_account_selector_error)
                    findViewById<TextView>(R.id.tv_error_id_card_front).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_error_id_card_front).text = message?.get(index)

                    // The first marked field sets topTarget, and later fields replace it only when
                    // they sit higher. The value used is the view's top within its own parent.
                    if (topTarget == null || findViewById<TextView>(R.id.tv_id_card_front).top < topTarget!!) {
                        topTarget = findViewById<TextView>(R.id.tv_id_card_front)?.top
                    }
                }
                "client_gov_id_copy_back" -> {
                    findViewById<AppCompatImageView>(R.id.iv_id_card_reverse).setBackgroundResource(R.drawable.edit_account_selector_error)
                    findViewById<TextView>(R.id.tv_error_id_card_reverse).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_error_id_card_reverse).text = message?.get(index)

                    if (topTarget == null || findViewById<TextView>(R.id.tv_id_card_reverse).top < topTarget!!) {
                        topTarget = findViewById<TextView>(R.id.tv_id_card_reverse)?.top
                    }
                }
                "client_passport_copy_cover" -> {
                    findViewById<AppCompatImageView>(R.id.iv_id_card_front).setBackgroundResource(R.drawable.edit_account_selector_error)
                    findViewById<TextView>(R.id.tv_error_id_card_front).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_error_id_card_front).text = message?.get(index)

                    if (topTarget == null || findViewById<TextView>(R.id.tv_id_card_front).top < topTarget!!) {
                        topTarget = findViewById<TextView>(R.id.tv_id_card_front)?.top
                    }
                }
                "client_passport_copy_content" -> {
                    findViewById<AppCompatImageView>(R.id.iv_id_card_reverse).setBackgroundResource(R.drawable.edit_account_selector_error)
                    findViewById<TextView>(R.id.tv_error_id_card_reverse).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_error_id_card_reverse).text = message?.get(index)

                    if (topTarget == null || findViewById<TextView>(R.id.tv_id_card_reverse).top < topTarget!!) {
                        topTarget = findViewById<TextView>(R.id.tv_id_card_reverse)?.top
                    }
                }
                "client_bank_atmcard_copy" -> {
                    findViewById<AppCompatImageView>(R.id.iv_bank_card_front).setBackgroundResource(R.drawable.edit_account_selector_error)
                    findViewById<TextView>(R.id.tv_error_bank_card_front).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_error_bank_card_front).text = message?.get(index)

                    // Bank and address errors scroll to their whole section layout rather than to
                    // a label TextView.
                    if (topTarget == null || findViewById<LinearLayout>(R.id.view_bank_card).top < topTarget!!) {
                        topTarget = findViewById<LinearLayout>(R.id.view_bank_card)?.top
                    }
                }
                "client_residence_proof" -> {
                    findViewById<AppCompatImageView>(R.id.iv_address).setBackgroundResource(R.drawable.edit_account_selector_error)
                    findViewById<TextView>(R.id.tv_error_address).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_error_address).text = message?.get(index)

                    if (topTarget == null || findViewById<LinearLayout>(R.id.view_address).top < topTarget!!) {
                        topTarget = findViewById<LinearLayout>(R.id.view_address)?.top
                    }
                }
            }
        }

        // The scroll is posted as a later main-thread message, so it runs after this callback
        // finishes. When no listed field matched, topTarget stays null and no scroll happens.
        Handler(Looper.getMainLooper()).post {
            topTarget?.let { it ->
                LogUtils.println("smoothScrollTo $topTarget")
                findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, it)
            }
        }
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
