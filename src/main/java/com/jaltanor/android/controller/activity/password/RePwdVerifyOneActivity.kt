/*
 * Starts the password reset: the user types an account into et_content, and commit sends it
 * trimmed as client_id in a ForgetPassword request built by APIUtils.postData. Status 0 passes the
 * same trimmed text under "client_id" to RePwdVerifyTwoActivity and finishes this screen. Any
 * other status hides the loading indicator and shows the server's error dialog with force = true.
 * A transport failure hides the indicator and posts "onApiFailure" on EventBus.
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

import kotlinx.android.synthetic.main.activity_repwd_verify_1.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RePwdVerifyOneActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_repwd_verify_1
    }

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, true)

        et_content.hint = resources.getString(R.string.account)

        btn_commit.clickWithTrigger {
            commit()
        }
    }

    private fun commit() {
        LoadingUtils.show(this)

        // The trimmed text is sent as is; an empty field still produces a request.
        val encryptData = APIUtils.postData(
            JsonModel.ForgetPassword(
                client_id = et_content.text.toString().trim()
            )
        )

        APIUtils.getApiService().forgetPassword(encryptData).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                // A null body gives a null status, so it goes to the error branch.
                if (response.body()?.status == 0) {
                    val bundle = Bundle()
                    // The value is read from the field again when the response arrives.
                    // "client_id" is the same key RePwdChannelActivity reads from its intent
                    // bundle.
                    bundle.putString("client_id", et_content.text.toString().trim())
                    startNewActivity(RePwdVerifyTwoActivity::class.java, bundle)
                    finish()
                } else {
                    LoadingUtils.hide()
                    // The status, icon and message come from the response body and are null when
                    // the body is missing.
                    DialogUtils.errorDialog(
                        this@RePwdVerifyOneActivity,
                        response.body()?.status,
                        response.body()?.icon,
                        response.body()?.message, null, null, null, false, force = true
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
