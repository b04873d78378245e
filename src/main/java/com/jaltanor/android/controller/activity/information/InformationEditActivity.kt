/*
 * Runs a two-step, server-confirmed change of one contact value: the backup mobile, the mobile or
 * the email, chosen by the intent's "TAG" string. initContent sets up the form and the request
 * field and channel. sendVerificationCode posts the value, stores the returned token, switches the
 * form to code entry and starts a five-minute resend countdown. checkVerificationCode posts that
 * token with the typed code. On success it writes the value and token into the user model and
 * commits it. checkVerificationCode depends on a successful send first, because token and receiver
 * are filled there.
 */
package com.jaltanor.android.controller.activity.information

import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_information_edit.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InformationEditActivity : BaseActivity() {

    /**
     * Picks which server call btn_2 makes. It is false until a send succeeds, and from then on
     * btn_2 checks the code.
     */
    private var isCodeSent = false

    /**
     * Request field name and delivery channel, set from TAG. For an unrecognised TAG, both stay
     * empty.
     */
    private var field = ""
    private var channel = ""
    /**
     * True while the resend timer runs. Resending through btn_1 is blocked until onFinish clears
     * it.
     */
    var countDown = false

    /**
     * Token returned by a successful send. checkVerificationCode sends it back, and it is then
     * stored next to the new value.
     */
    private var token = ""
    /**
     * Value being verified. It is captured only on the first send, because et_content is cleared
     * and reused for the code afterwards.
     */
    private var receiver = ""
    /**
     * Dial code picked in selectDialog. It stays empty if none is chosen, for example for email.
     */
    private var telCode = ""
    /**
     * Parallel lists sharing the same index: the raw dial code and its label, such as "+886 name".
     * A null tel_code becomes an empty string in both.
     */
    private var telCodeList = arrayListOf<String>()
    private var telCodeNameList = arrayListOf<String>()

    override fun getLayoutResId(): Int? = R.layout.activity_information_edit

    /**
     * Runs for 300000 ms (five minutes) and ticks every second. It is started only after a
     * successful send.
     */
    private val countDownTimer = object : CountDownTimer(300000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Splits the remaining time into whole minutes plus leftover seconds. For example,
            // 125000 ms gives 2 minutes and 125 − 120 = 5 seconds.
            btn_1.text = String.format(getString(R.string.txt_can_resend_min_sec), TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
        }

        // When the timer ends, btn_1 gets the normal background back and resending is allowed
        // again.
        override fun onFinish() {
            btn_1.text = getString(R.string.txt_resend)
            btn_1.background = ContextCompat.getDrawable(this@InformationEditActivity, R.drawable.button_normal)
            countDown = false
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {

        initNavBarStatus(true, true, true)
        val countryList = UserDataUtils.staticData.country_info
        if (countryList != null) {
            for (model in countryList) {
                telCodeList.add(model.tel_code ?: "")
                telCodeNameList.add("+${model.tel_code ?: ""} ${model.country_name}")
            }
        }
        // Only "mobile2", "mobile" and "email" configure the form. The two mobile cases differ
        // only in title text and field name.
        when (intentBundle.getString("TAG")) {

            "mobile2" -> {

                setAppTitle(getString(R.string.txt_edit_mobile_backup))
                layout_tel_code.visibility = View.VISIBLE
                tv_title.text = getString(R.string.txt_please_enter_mobile_backup)
                et_content.hint = getString(R.string.txt_please_enter)
                et_content.inputType = InputType.TYPE_CLASS_NUMBER
                field = "client_reserve_tel"
                channel = "sms"
            }

            "mobile" -> {

                setAppTitle(getString(R.string.txt_edit_mobile))
                layout_tel_code.visibility = View.VISIBLE
                tv_title.text = getString(R.string.txt_please_enter_mobile_2)
                et_content.hint = getString(R.string.txt_please_enter)

                et_content.inputType = InputType.TYPE_CLASS_NUMBER
                field = "client_mobile_tel"
                channel = "sms"
            }

            "email" -> {

                setAppTitle(getString(R.string.txt_edit_email))
                layout_tel_code.visibility = View.GONE
                tv_title.text = getString(R.string.txt_please_enter_email_2)
                et_content.hint = ""

                et_content.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                field = "client_email"
                channel = "email"
            }
        }
        et_tel_code?.setText("" + getString(R.string.select))
        et_tel_code?.apply {// tel code is picked from a dialog, not typed

            // With no input type and touch-mode focus, the first tap focuses the field. That focus
            // is what opens the picker, and the soft keyboard is hidden.
            inputType = InputType.TYPE_NULL
            isFocusableInTouchMode = true

            setOnFocusChangeListener { _, hasFocus ->
                hideKeyboard()
                if (hasFocus) {
                    selectDialog()
                }
            }
        }
        btn_1.visibility = View.GONE
        btn_1.background = ContextCompat.getDrawable(this, R.drawable.button_noenabled)

        // btn_1 is the resend button. It stays hidden until the first send succeeds.
        btn_1.clickWithTrigger {

            if (!countDown) {
                sendVerificationCode()
            }
        }

        btn_2.text = getString(R.string.txt_get_verify_code)
        btn_2.background = ContextCompat.getDrawable(this, R.drawable.button_normal)

        // Before a send succeeds, btn_2 requests a code. After that, it submits the typed code for
        // checking.
        btn_2.clickWithTrigger {

            if (!isCodeSent) {

                if (countDown) {
                    hideKeyboard()
                    finish()
                } else {

                    sendVerificationCode()
                }

            } else {

                checkVerificationCode()
            }
        }
    }

    /**
     * Cancelling the timer stops onTick and onFinish from touching views after the activity is
     * gone.
     */
    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }

    /**
     * Does nothing when no country data was loaded. Both picking and cancelling clear focus, so
     * the next tap focuses the field again and reopens the dialog.
     */
    private fun selectDialog() {
        if (telCodeList.size > 0 && telCodeNameList.size > 0) {
            val builder = AlertDialog.Builder(this)
            builder.setItems(telCodeNameList.toTypedArray()) { _, position ->

                currentFocus?.clearFocus()
                // The position indexes both lists, so the stored code always matches the label
                // that is shown.
                telCode = telCodeList[position]
                et_tel_code?.setText("" + telCodeNameList[position])
            }

            val dialog = builder.create()
            dialog.setOnCancelListener {

                currentFocus?.clearFocus()
            }
            dialog.show()
        }
    }

    private fun sendVerificationCode() {

        // A resend reuses the saved receiver, because et_content now holds the code rather than
        // the value.
        if (!isCodeSent) {

            receiver = et_content.text.toString().trim()
        }

        LoadingUtils.show(this)

        APIUtils.getApiService().sendVerificationCode(APIUtils.postData(JsonModel.SendVerificationCode(field = field, channel = channel, receiver = receiver, tel_code = telCode))).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {

                LoadingUtils.hide()

                // A missing body gives a null status, which also counts as failure here. An error
                // dialog then shows and the activity is set to finish.
                if (response.body()?.status != 0) {

                    DialogUtils.errorDialog(this@InformationEditActivity, response.body()?.status, response.body()?.icon, response.body()?.message, shouldFinish = true)

                } else {

                    countDown = true

                    iv_step.setImageResource(R.drawable.ic_step_2)
                    when (intentBundle.getString("TAG")) {
                        "mobile2" -> {
                            tv_title.text = getString(R.string.txt_sent_verify_code_sms)
                        }

                        "mobile" -> {
                            tv_title.text = getString(R.string.txt_sent_verify_code_sms)
                        }

                        "email" -> {
                            tv_title.text = getString(R.string.txt_sent_verify_code_email)
                        }
                    }

                    // Switches the form to code entry. The dial-code row is hidden, and the field
                    // is cleared and given a hint for a six-digit code.
                    layout_tel_code.visibility = View.GONE
                    et_content.hint = resources.getString(R.string.validation_code_must_six)
                    et_content.text.clear()

                    btn_1.visibility = View.VISIBLE
                    btn_2.text = getString(R.string.txt_success)
                    // btn_1 keeps the disabled-looking background while the countdown runs.
                    // onFinish restores the normal one.
                    btn_1.background = ContextCompat.getDrawable(this@InformationEditActivity, R.drawable.button_noenabled)

                    countDown = true
                    countDownTimer.start()

                        // The token is read from the decrypted response body. If decryption yields
                        // null, the token is the empty string.
                        val dictionary = EncryptUtil.responseDecrypt(response, JsonModel.VerificationCodeData::class.java)

                        token = dictionary?.token ?: ""
                        // Setting this flag last turns btn_2 into the check-code action for every
                        // later tap.
                        isCodeSent = true
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {

                LoadingUtils.hide()

                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    /**
     * Valid only after a successful send. Otherwise the token is empty and the server receives no
     * usable pairing.
     */
    private fun checkVerificationCode() {

        LoadingUtils.show(this)

        APIUtils.getApiService().checkVerificationCode(APIUtils.postData(JsonModel.CheckVerificationCode(token = token, code = this.et_content.text.toString().trim()))).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {

                LoadingUtils.hide()

                if (response.body()?.status != 0) {

                    DialogUtils.errorDialog(this@InformationEditActivity, response.body()?.status, response.body()?.icon, response.body()?.message, shouldFinish = true)

                } else {

                        val data = EncryptUtil.responseDecrypt(response, JsonModel.VerificationCodeData::class.java)

                        val input = UserDataUtils.model()

                    // Which model field gets written is taken from the server's decrypted reply,
                    // not from the local field. For a reply with no match, the model is committed
                    // unchanged.
                    when (data?.field) {

                        "client_reserve_tel" -> {
                            // Phone numbers are stored as "+" + dial code + number. For example,
                            // "886" and "912345678" give "+886912345678".
                            input.client_reserve_tel = "+"+telCode + receiver
                            input.client_reserve_tel_token = token
                        }

                        "client_email" -> {
                            input.client_email = receiver
                            input.client_email_token = token
                        }

                        "client_mobile_tel" -> {
                            input.client_mobile_tel = "+"+telCode + receiver
                            input.client_mobile_tel_token = token
                        }
                    }


                    UserDataUtils.commit(input)

                    // Shows the server's message for the successful check. Tapping its button
                    // leaves the screen through onBackPressed.
                    DialogUtils.errorDialog(this@InformationEditActivity, response.body()?.status, response.body()?.icon, response.body()?.message, onClick = {onBackPressed()})

                }
            }

            // A network failure only hides loading and posts the "onApiFailure" string on the
            // default EventBus. The form stays as it was, so the user can try again.
            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {

                LoadingUtils.hide()

                EventBus.getDefault().post("onApiFailure")
            }
        })
    }
}
