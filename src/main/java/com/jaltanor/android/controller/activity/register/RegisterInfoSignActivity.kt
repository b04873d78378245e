/*
 * Runs the last registration step, where the user reads the terms, signs and submits the whole
 * application. On start it marks all five progress steps as done, loads the terms from the server
 * and restores any signature kept in App.Information. The signature bitmap and its base64 form
 * live in App.Information, not in this activity, so they outlive it and are sent with the
 * registration model. Submitting fills the shared registration model with step data and document
 * copies, posts it, and then either opens the success popup or marks the signature field with the
 * server's error.
 */
package com.jaltanor.android.controller.activity.register

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.activity.utils.PdfActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.handleUrlClicks
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.PopupRegister
import com.jaltanor.android.widget.PopupSignaturePad

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterInfoSignActivity : BaseActivity() {

    companion object {
        /**
         * Static handle to the live activity so other code can reach it, for example to call
         * setSign; it is set in initContent and cleared in onDestroy.
         */
        var instance: RegisterInfoSignActivity? = null
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_register_info_sign
    }

    override fun initContent(savedInstanceState: Bundle?) {
        // Set before any view work so the handle is ready while the terms request is still
        // pending.
        instance = this

        initNavBarStatus(false, false, true)
        initProgressBar()
        getTermsAndConditions()
        initField()
        // Runs last, after initField has wired the signature pad, so a restored signature is drawn
        // over the default empty state.
        initModel()
    }

    override fun onDestroy() {
        // Only cleared when it still points to this object, so a newer instance created before the
        // old one is destroyed keeps its handle.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Left empty so the system back action does nothing here; the cancel button calls
     * super.onBackPressed to leave on purpose.
     */
    override fun onBackPressed() {
    }

    /**
     * This is the last step, so every shape, line and label of the five-step bar is drawn in its
     * completed style with no step left pending.
     */
    private fun initProgressBar() {
        val progressIvList =
            listOf(
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_1),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_2),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_3),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_4),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_5)
            )

        val progressLineList =
            listOf(
                findViewById<View>(R.id.progress_line_1),
                findViewById<View>(R.id.progress_line_2_1),
                findViewById<View>(R.id.progress_line_2_2),
                findViewById<View>(R.id.progress_line_3_1),
                findViewById<View>(R.id.progress_line_3_2),
                findViewById<View>(R.id.progress_line_4_1),
                findViewById<View>(R.id.progress_line_4_2),
                findViewById<View>(R.id.progress_line_5)
            )

        val progressTvList =
            listOf(
                findViewById<TextView>(R.id.tv_progress_1),
                findViewById<TextView>(R.id.tv_progress_2),
                findViewById<TextView>(R.id.tv_progress_3),
                findViewById<TextView>(R.id.tv_progress_4),
                findViewById<TextView>(R.id.tv_progress_5)
            )

        progressIvList.forEach { iv ->
            iv.setImageResource(
                R.drawable.ic_diamond_shape_check
            )
        }

        progressLineList.forEach { view ->
            view.setBackgroundResource(
                R.color.color_account_edit_focused
            )
        }

        progressTvList.forEach { tv ->
            tv.setTextColor(
                ContextCompat.getColor(
                    this, R.color.color_account_edit_text
                )
            )
        }
    }

    private fun getTermsAndConditions() {
        LoadingUtils.show(context = this)

        // The terms depend on the client's date of birth; with no registration model the request
        // is still sent with an empty client_dob.
        val data =
            APIUtils.postData(
                JsonModel.GetRegisterClientTermsAndConditions(
                    client_dob = App.Information.registrationModel?.client_dob ?: ""
                )
            )

        APIUtils.getApiService()
            .getRegisterClientTermsAndConditions(data).enqueue(object :
                Callback<JsonModel.ResponseData> {
                override fun onResponse(
                    call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>
                ) {
                    LoadingUtils.hide()

                    // Only status 0 counts as success; any other status, or a null body, just
                    // hides the loader and leaves the terms area as the layout has it.
                    if (response.body()?.status == 0) {
                        val model =
                            EncryptUtil.responseDecrypt(
                                response,
                                JsonModel.RegisterClientTermsAndConditions::class.java
                            )
                        initTermsAndConditions(model = model)
                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    LoadingUtils.hide()

                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }

    @SuppressLint("InflateParams")
    private fun initTermsAndConditions(model: JsonModel.RegisterClientTermsAndConditions?) {
        // A null result, for example when decryption yields nothing, leaves the existing views
        // untouched.
        if (model == null) return

        findViewById<TextView>(R.id.tv_tac).text = model.title

        // Cleared first so a repeat call does not add the items twice; if content is null the
        // method returns here, leaving the list empty.
        findViewById<LinearLayout>(R.id.layout_tac_content).removeAllViews()
        for (item in model.content ?: return) {
            // Inflated with a null parent, which is why the lint warning is suppressed; the cell's
            // root layout params are dropped and addView uses the container's defaults.
            val view = layoutInflater.inflate(R.layout.cell_tac_content_register, null)
            val tvNum = view.findViewById<TextView>(R.id.tv_num)
            val tvContent = view.findViewById<TextView>(R.id.tv_content)

            // An index of "3" gives the prefix "3. ", while an empty index gives no number, so a
            // line that is not numbered keeps no stray dot.
            tvNum.text = if (item.index.isEmpty()) "" else "${item.index}. "
            tvContent.text = item.content
            tvContent.setHtml()
            tvContent.setLinkTextColor(
                ContextCompat.getColor(
                    this, R.color.color_account_edit_text
                )
            )
            // Links in the terms open in the PDF viewer
            tvContent.handleUrlClicks { title, url ->
                val bundle = Bundle()
                // PdfActivity reads the link text as its title and the link URL as its content
                // under these keys.
                bundle.putString("intent_title", title)
                bundle.putString("intent_content", url)
                startNewActivity(PdfActivity::class.java, bundle)
            }

            findViewById<LinearLayout>(R.id.layout_tac_content).addView(view)
        }
    }

    private fun initField() {

        findViewById<AppCompatImageView>(R.id.iv_sign).clickWithTrigger {
            PopupSignaturePad(this).show()
        }

        findViewById<Button>(R.id.btn_cancel).clickWithTrigger {
            // Calls the parent's back handling directly, since this class's own onBackPressed is
            // empty.
            super.onBackPressed()
        }

        findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            AnalyticsUtils.onEvent("registration_terms_submit", null, false)

            commit()
        }
    }

    private fun initModel() {
        // Both start hidden; setSign shows them again when a stored signature is restored just
        // below.
        findViewById<TextView>(R.id.tv_error_sign).visibility = View.GONE
        findViewById<TextView>(R.id.tv_sign_date).visibility = View.INVISIBLE

        App.Information.registrationSignBitmap?.let {
            setSign(bitmap = it)
        }
    }

    /**
     * Stores the bitmap in App.Information and keeps the base64 field of the registration model in
     * step, so the screen and the data sent on submit always agree. A null bitmap clears both.
     */
    fun setSign(bitmap: Bitmap?) {
        App.Information.registrationSignBitmap = bitmap

        if (bitmap == null) {
            // Removing the signature also removes it from the data that commit sends.
            App.Information.registrationModel?.client_signature = null

            findViewById<AppCompatImageView>(R.id.iv_sign)?.setImageBitmap(null)
            findViewById<AppCompatImageView>(R.id.iv_sign)?.setBackgroundResource(R.drawable.edit_account_selector)

            findViewById<AppCompatImageView>(R.id.ic_sign_icon)?.visibility = View.VISIBLE

            // Any earlier server error is hidden whenever the signature changes, both on clear and
            // on a new one.
            findViewById<TextView>(R.id.tv_error_sign)?.visibility = View.GONE
            findViewById<TextView>(R.id.tv_sign_date).visibility = View.GONE
        } else {
            findViewById<AppCompatImageView>(R.id.iv_sign)?.setImageBitmap(bitmap)
            findViewById<AppCompatImageView>(R.id.iv_sign)?.setBackgroundResource(R.drawable.edit_account_selector_filled)

            findViewById<AppCompatImageView>(R.id.ic_sign_icon)?.visibility = View.GONE

            findViewById<TextView>(R.id.tv_error_sign)?.visibility = View.GONE
            findViewById<TextView>(R.id.tv_sign_date).visibility = View.VISIBLE
            // Stamps the date the signature was set, not the date of submission, in year/month/day
            // order with full-width slashes.
            findViewById<TextView>(R.id.tv_sign_date)?.text =
                SimpleDateFormat("日期：yyyy／MM／dd").format(Date())

            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)

            // Sent as a data URI; Base64.DEFAULT wraps the encoded text with line breaks.
            App.Information.registrationModel?.client_signature =
                "data:image/png;base64,${
                    Base64.encodeToString(
                        baos.toByteArray(), Base64.DEFAULT
                    )
                }"
        }
    }

    private fun commit() {
        LoadingUtils.show(this, true)

        // 更新步驟資訊
        App.Information.registrationModel?.request_passcode =
            TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)
        App.Information.registrationModel?.step = "5"

        // Each document copy is moved from the document model into the registration model; a
        // missing document model or field is sent as an empty string rather than null.
        App.Information.registrationModel?.client_gov_id_copy =
            App.Information.registrationDocModel?.client_gov_id_copy ?: ""
        App.Information.registrationModel?.client_gov_id_copy_back =
            App.Information.registrationDocModel?.client_gov_id_copy_back ?: ""
        App.Information.registrationModel?.client_passport_copy_cover =
            App.Information.registrationDocModel?.client_passport_copy_cover ?: ""
        App.Information.registrationModel?.client_passport_copy_content =
            App.Information.registrationDocModel?.client_passport_copy_content ?: ""
        App.Information.registrationModel?.client_bank_atmcard_copy =
            App.Information.registrationDocModel?.client_bank_atmcard_copy ?: ""
        App.Information.registrationModel?.client_residence_proof =
            App.Information.registrationDocModel?.client_residence_proof ?: ""

        // If there is no registration model, the assignments above did nothing; the loader is
        // hidden and no request is sent.
        val data =
            APIUtils.postData(
                App.Information.registrationModel ?: run {
                    LoadingUtils.hide()
                    return
                }
            )

        APIUtils.getApiService().registerClient(data).enqueue(object :
            Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>
            ) {
                LoadingUtils.hide()

                // On success the decrypted reply supplies the popup's title, text and button
                // label; any of them may be null when decryption fails.
                if (response.body()?.status == 0) {
                    val model =
                        EncryptUtil.responseDecrypt(response, JsonModel.UpdateApplyInformation::class.java)

                    PopupRegister(
                        context = this@RegisterInfoSignActivity,
                        title = model?.popup_info?.title,
                        content = model?.popup_info?.content,
                        btnContent = model?.popup_info?.button,
                        clickListener = {
                            val intent =
                                Intent(this@RegisterInfoSignActivity, LoginActivity::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                    ).show()
                } else {
                    // On a non-zero status the body carries matching lists of field names and
                    // messages that are read side by side by index.
                    setFieldError(
                        fields = response.body()?.field, messages = response.body()?.message
                    )
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    /**
     * Only the "client_signature" field is acted on; any other field name in the list is ignored
     * on this screen. For fields ["a","client_signature"] the message at index 1 is shown.
     */
    private fun setFieldError(fields: ArrayList<String>?, messages: ArrayList<String>?) {
        fields?.forEachIndexed { index, field ->
            when (field) {
                "client_signature" -> {
                    findViewById<AppCompatImageView>(R.id.iv_sign)
                        .setBackgroundResource(R.drawable.edit_account_selector_error)

                    findViewById<TextView>(R.id.tv_error_sign).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_error_sign).text = messages?.get(index)

                    // Posted to run after the current layout pass, so the scroll uses the sign
                    // label's position after the error text has become visible.
                    Handler(Looper.getMainLooper()).post {
                        // top is measured within the label's parent, which is the offset the
                        // scroll view scrolls to.
                        val scrollTo: Int = findViewById<TextView>(R.id.tv_sign).top
                        LogUtils.println("smoothScrollTo $scrollTo")
                        findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, scrollTo)
                    }
                }
            }
        }
    }
}
