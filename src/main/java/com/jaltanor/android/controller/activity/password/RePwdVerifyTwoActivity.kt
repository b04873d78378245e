/*
 * Checks an identity value the user types against the server for the client whose client_id came
 * in the launching intent, as one step of resetting a password. initContent sets the input hint
 * and wires the commit button to commit. commit shows a loading indicator and posts the trimmed
 * text with that client_id. A status of 0 forwards the same client_id to RePwdChannelActivity and
 * closes this screen. Any other status shows an error dialog and keeps the screen open, while a
 * transport failure is posted as an "onApiFailure" event.
 */
package com.jaltanor.android.controller.activity.password

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RePwdVerifyTwoActivity : BaseActivity() {

    /**
     * The layout must contain the views with ids et_content and btn_commit, because both
     * initContent and commit look them up by id.
     */
    override fun getLayoutResId(): Int? {
        return R.layout.activity_repwd_verify_2
    }

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, true)

        val et_content = findViewById<EditText>(R.id.et_content)
        et_content.hint = resources.getString(R.string.txt_reset_password_verify_identity_hint)

        val btn_commit = findViewById<Button>(R.id.btn_commit)
        btn_commit.clickWithTrigger {
            commit()
        }

    }

    private fun commit() {
        LoadingUtils.show(this)

        // A missing client_id is sent as an empty string rather than stopping here, so the
        // server's response decides the outcome.
        val client_id = getIntentBundle().getString("client_id") ?: ""

        // Trimming keeps leading or trailing spaces typed by the user out of the value that is
        // checked.
        val et_content_text = findViewById<EditText>(R.id.et_content).text.toString().trim()

        val postData = APIUtils.postData(
            JsonModel.CheckClientGovIdNumber(
                client_id = client_id,
                api_value = et_content_text
            )
        )
        APIUtils.getApiService().checkClientGovIdNumber(postData)
            .enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {
                    LoadingUtils.hide()

                    // Only status 0 counts as success; a missing body gives null, which is not 0,
                    // so it falls into the error branch.
                    if (response.body()?.status == 0) {
                        val bundle = Bundle()
                        bundle.putString(
                            "client_id",
                            getIntentBundle().getString("client_id") ?: ""
                        )
                        startNewActivity(RePwdChannelActivity::class.java, bundle)
                        // Finishing removes this step from the back stack, so Back on the next
                        // screen does not return to the verification input.
                        finish()
                    } else {
                        LoadingUtils.hide()

                        // isFinish = false keeps this screen open so the user can correct the
                        // value and submit again.
                        DialogUtils.errorDialog(
                            this@RePwdVerifyTwoActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message,
                            isFinish = false,
                            cancelable = true
                        )

                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    LoadingUtils.hide()

                    // The failure is not shown here; it is broadcast as the string event
                    // "onApiFailure" on the default EventBus.
                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }
}
