/*
 * Checks a registration application's status from an ID, a dialing code picked in a dialog built
 * from the static country list, and a phone number. On success the decrypted reply replaces the
 * shared registration model, and a popup's button leads to the personal or bank info screen. API
 * errors show an error dialog, and network failures are posted on the event bus.
 */
package com.jaltanor.android.controller.activity.register

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.PopupRegister
import kotlinx.android.synthetic.main.activity_register_status.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterStatusActivity : BaseActivity() {

    /**
     * Dialing code sent with the query; it stays empty until the user picks an entry in the
     * dialog.
     */
    private var telCode = ""
    /**
     * Parallel to telCodeNameList: the same index gives the raw code here and its display label
     * there, which selectDialog relies on.
     */
    private val telCodeList = arrayListOf<String>()
    private val telCodeNameList = arrayListOf<String>()

    override fun getLayoutResId() = R.layout.activity_register_status

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, false, true)

        et_id?.apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
        }

        // The field takes no typing; gaining focus hides the keyboard and opens the code picker
        // instead.
        et_tel_code?.apply {
            inputType = InputType.TYPE_NULL
            keyListener = null
            ellipsize = TextUtils.TruncateAt.END
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                hideKeyboard()
                if (hasFocus) selectDialog()
            }
        }

        btn_commit.clickWithTrigger {
            AnalyticsUtils.onEvent("status_check_submit")
            commit()
        }

        // A country without tel_code gets an empty code, while code 44 with name N becomes the
        // label "+44 N".
        UserDataUtils.staticData.country_info?.let {
            for (item in it) {
                telCodeList.add(item.tel_code ?: "")
                telCodeNameList.add("+${item.tel_code ?: ""} ${item.country_name}")
            }
        }
    }

    private fun selectDialog() {
        // With no country data the field takes focus but no dialog opens.
        if (telCodeList.isNotEmpty() && telCodeNameList.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            val dialog = builder.setItems(telCodeNameList.toTypedArray()) { _, which ->
                currentFocus?.clearFocus()
                telCode = telCodeList[which]
                et_tel_code.setText(telCodeNameList[which])
            }.create()
            dialog.setOnCancelListener { currentFocus?.clearFocus() }
            dialog.show()
        }
    }

    //申请状态查询
    private fun commit() {
        LoadingUtils.show(this)
        val id = et_id.text.toString().trim()
        val telNumFinal = et_tel.text.toString().trim()
        val data = APIUtils.postData(JsonModel.GetApplyStatus(id = id, tel_code = telCode, tel_num = telNumFinal))
        APIUtils.apiService.getApplyStatus(data).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                // Status 0 marks success; anything else, including a missing body, goes to the
                // error dialog.
                if (response.body()?.status == 0) {
                    // Clears any image files held from an earlier application before the new model
                    // is loaded.
                    App.Information.cardFrontImageFile = null
                    App.Information.cardReverseImageFile = null
                    App.Information.bankFrontImageFile = null
                    App.Information.addressImageFile = null
                    val output = EncryptUtil.responseDecrypt(response, JsonModel.ApplyStatus::class.java)
                    App.Information.registrationApplyModel = output
                    // The model is the same object as output, so this copies the top-level
                    // client_id into its own client_info.
                    App.Information.registrationApplyModel?.client_info?.client_id = output?.client_id
                    PopupRegister(this@RegisterStatusActivity,
                            output?.popup_info?.title,
                            output?.popup_info?.content,
                            output?.popup_info?.button,
                            View.OnClickListener {
                                // Only an apply status of 3 moves on; a null reply or any other
                                // status leaves the button with no navigation.
                                val status = if (output != null && output.client_apply_status != null && output.client_apply_status == 3) 1 else -1
                                if (status == 1) {
                                    // A first step of "1" opens the personal info screen; anything
                                    // else, including an empty step list, opens the bank screen.
                                    if (App.Information.registrationApplyModel?.step_list?.firstOrNull() == "1") startNewActivity(RegisterStatusInfoPersonalActivity::class.java)
                                    else startNewActivity(RegisterStatusInfoBankActivity::class.java)
                                }
                            }).show()
                }else{
                    LoadingUtils.hide()
                    DialogUtils.errorDialog(
                        this@RegisterStatusActivity,
                        response.body()?.status,
                        response.body()?.icon,
                        response.body()?.message
                    )
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                // The failure is reported only as the string event "onApiFailure" for subscribers
                // to handle.
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }
}
