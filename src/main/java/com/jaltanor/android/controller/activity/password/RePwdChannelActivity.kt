/*
 * Lets the user choose whether the password reset goes out by SMS or by email. Each button calls
 * commit with its channel value. commit reads client_id from the intent bundle, builds a
 * ClientForgetPassword request through APIUtils.postData and sends it asynchronously. Status 0
 * opens RePwdSuccessActivity and closes this screen. Any other status shows the server's error
 * dialog, and a transport failure posts "onApiFailure" on EventBus.
 */
package com.jaltanor.android.controller.activity.password

import android.os.Bundle

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils

import kotlinx.android.synthetic.main.activity_repwd_channel.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RePwdChannelActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_repwd_channel
    }

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, true)

        btn_phone.clickWithTrigger {
            commit("sms")
        }

        btn_mail.clickWithTrigger {
            commit("email")
        }
    }

    /**
     * The parameter carries the channel, "sms" or "email", which is sent as the request's
     * verify_code field.
     */
    private fun commit(verifyCode: String) {
        LoadingUtils.show(this)
        // A missing "client_id" extra becomes an empty string, so the request is still sent rather
        // than failing here.
        val clientId = getIntentBundle().getString("client_id") ?: ""
        val clientForgetPassword = JsonModel.ClientForgetPassword(
            client_id = clientId, verify_code = verifyCode
        )

        val encryptData = APIUtils.postData(clientForgetPassword)

        APIUtils.getApiService().clientForgetPassword(encryptData).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                LoadingUtils.hide()
                // A null body gives a null status, so it lands in the error branch, and the dialog
                // then receives null status, icon and message.
                if (response.body()?.status == 0) {
                    startNewActivity(RePwdSuccessActivity::class.java)
                    // Finishing removes this screen, so going back from the success screen skips
                    // it.
                    finish()
                } else {
                    LoadingUtils.hide()
                    DialogUtils.errorDialog(
                        this@RePwdChannelActivity,
                        response.body()?.status,
                        response.body()?.icon,
                        response.body()?.message
                    )
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }
}
