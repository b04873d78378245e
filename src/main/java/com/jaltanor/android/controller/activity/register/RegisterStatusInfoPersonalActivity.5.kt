package com.jaltanor.android.controller.activity.register

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.encryption.TOTPGenerator
import com.jaltanor.android.widget.PopupRegister
import com.jaltanor.android.widget.PopupRegisterEmail
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterStatusInfoPersonalActivity : BaseActivity() {

    private fun onClickSwitchButton(btCheck: Button?, btUnCheck: Button?) {
        btCheck?.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        btCheck?.setBackgroundResource(R.drawable.edit_account_switch_yes)
        btUnCheck?.setTextColor(ContextCompat.getColor(this, R.color.color_account_edit_hint))
        btUnCheck?.setBackgroundResource(R.drawable.edit_account_selector)
    }

    private fun commit() {
        LoadingUtils.show(this, true)
        // The passcode and step are written into the shared model before it is posted, so both go
        // out in this request and stay on the model afterwards.
        App.Information.registrationApplyModel?.client_info?.request_passcode = TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)
        App.Information.registrationApplyModel?.client_info?.step = "1"
        // If registrationApplyModel or client_info is null, no request is sent.
        App.Information.registrationApplyModel?.client_info?.let {
            val postData = APIUtils.postData(it)
            APIUtils.apiService.updateApplyInformation(postData).enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onResponse(call: Call<JsonModel.ResponseData?>, response: Response<JsonModel.ResponseData?>) {
                    LoadingUtils.hide()
                    // Decrypted before the status check because both the success branch and the
                    // not-modified branch read popup_info from it.
                    val data = EncryptUtil.responseDecrypt(response, JsonModel.UpdateApplyInformation::class.java)

                    when {
                        response.body()?.status == 0 -> {
                            // finish "1" wins over any step value. A null finish compares false,
                            // and an unlisted step leaves the user on this screen.
                            if (data?.finish.equals("1")) {
                                PopupRegister(this@RegisterStatusInfoPersonalActivity,
                                    data?.popup_info?.title, data?.popup_info?.content, data?.popup_info?.button,
                                    View.OnClickListener {
                                        val intent = Intent(this@RegisterStatusInfoPersonalActivity, LoginActivity::class.java)
                                        // Clearing the task means Back cannot return into the
                                        // registration flow from the login screen.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }).show()
                            } else if (data?.step == "1.5") {
                                PopupRegisterEmail(this@RegisterStatusInfoPersonalActivity, "status")
                                    .show()
                            } else if (data?.step == "2") {
                                startNewActivity(RegisterStatusInfoBankActivity::class.java)
                            } else if (data?.step == "2.5" || data?.step == "3") {
                                // Steps 2.5 and 3 both open the document notes screen with TAG
                                // "status".
                                val bundle = Bundle()
                                bundle.putString("TAG", "status")
                                startNewActivity(RegisterInfoDocNoteActivity::class.java, bundle)
                            }
                        }
                        // Nothing was changed since the last submission: show the server's popup
                        response.body()?.error?.contains("msg_apply.info_not_yet_been_modified") == true -> {
                            PopupRegister(this@RegisterStatusInfoPersonalActivity,
                                data?.popup_info?.title, data?.popup_info?.content, data?.popup_info?.button).show()
                        }
                        else -> setFieldError(response.body()?.field, response.body()?.message)
                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData?>, t: Throwable) {
                    // Failures are only broadcast as the string "onApiFailure". Subscribers to
                    // that event decide what the user sees.
                    EventBus.getDefault().post("onApiFailure")
                }
            })
        }
    }
}
