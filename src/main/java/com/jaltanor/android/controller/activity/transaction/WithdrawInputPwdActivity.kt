/*
 * Guards the first withdrawal step behind a password check. On open it asks the server whether
 * withdrawal is allowed, and on any non-zero status it shows an error dialog that can only be left
 * by going back. The commit button checks the field locally, sends the trimmed password to the
 * server and counts each rejection in wrongPasswordCount. Once that count passes three, further
 * tries are refused and the user is pointed to the password reset flow instead. A verified
 * password is saved into the user data model before WithdrawActivity opens and this screen
 * finishes.
 */
package com.jaltanor.android.controller.activity.transaction

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.password.RePwdVerifyOneActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setUnderline
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.widget.PopupDialog
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WithdrawInputPwdActivity : BaseActivity() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_inputpwd
    }

    /**
     * Counts server rejections for this activity instance only. It starts at zero whenever a new
     * instance is created, and nothing in this file lowers it.
     */
    private var wrongPasswordCount = 0

    override fun initContent(savedInstanceState: Bundle?) {
        AnalyticsUtils.onEvent("withdraw_s1_page_member")
        setAppTitle(getString(R.string.txt_withdrawal))
        initNavBarStatus(true, true, true)
        // The spinner stays up until one of the two callbacks below hides it.
        LoadingUtils.show(this)
        val call = APIUtils.apiService.checkAllowWithdrawal(APIUtils.postData(JsonModel.Request()))
        call.enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                LoadingUtils.hide()
                // A missing body also gives a null status, which is not 0, so it counts as a
                // refusal too. The dialog cannot be closed and its button goes back, so the user
                // cannot stay on this page.
                if (response.body()?.status != 0) {
                    DialogUtils.errorDialog(
                        this@WithdrawInputPwdActivity,
                        response.body()?.status,
                        response.body()?.icon,
                        response.body()?.message,
                        listener = View.OnClickListener { onBackPressed() },
                        canCls = false,
                        noBg = true,
                    )
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                // Network or parsing failures are not handled here; the plain string
                // "onApiFailure" is posted on the default EventBus instead.
                EventBus.getDefault().post("onApiFailure")
            }
        })

        findViewById<TextView>(R.id.tv_wjpwd).setUnderline()
        findViewById<TextView>(R.id.tv_wjpwd).clickWithTrigger {
            startNewActivity(RePwdVerifyOneActivity::class.java)
        }
        findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            commit()
        }
    }

    private fun commit() {
        AnalyticsUtils.onEvent("withdraw_s1_next_member")
        // The raw text is tested, so a field holding only spaces passes this check and is then
        // sent as an empty string after trimming below.
        if (findViewById<EditText>(R.id.et_pwd).text.toString().isEmpty()) {
            PopupDialog(this).apply {
                imageRes = R.drawable.ic_alert
                content = getString(R.string.txt_please_enter_pass)
                btn_txt = this@WithdrawInputPwdActivity.resources.getString(R.string.confirm2)
                showCloseBtn = false
                show()
            }
            return
        }

        // The limit is checked before any request. After four rejections the count is 4, so the
        // fifth tap clears the field and offers the reset flow without calling the server.
        if (wrongPasswordCount > 3) {
            findViewById<EditText>(R.id.et_pwd).text.clear()
            PopupDialog(this).apply {
                imageRes = R.drawable.ic_no
                content = getString(R.string.txt_pass_error_and_next)
                setOnCommitClickListener {
                    startNewActivity(RePwdVerifyOneActivity::class.java)
                }
                btn_txt = this@WithdrawInputPwdActivity.resources.getString(R.string.confirm2)
                showCloseBtn = false
                show()
            }
            return
        }
        LoadingUtils.show(this)
        val call = APIUtils.apiService.checkPassword(
            APIUtils.postData(
                JsonModel.CheckPassword(password = findViewById<EditText>(R.id.et_pwd).text.trim().toString())
            )
        )

        call.enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                LoadingUtils.hide()
                if (response.body()?.status != 0) {
                    // Any non-zero or missing status counts as a wrong password, whatever reason
                    // the server gives.
                    wrongPasswordCount++
                    DialogUtils.errorDialog(
                        this@WithdrawInputPwdActivity,
                        response.body()?.status,
                        response.body()?.icon,
                        response.body()?.message,
                        canCls = false,
                        noBg = true
                    )
                } else {
                    // The same trimmed text that the server accepted is stored and committed, so
                    // later withdrawal steps can read it from the user data model.
                    UserDataUtils.model().apply {
                        password = findViewById<EditText>(R.id.et_pwd).text.trim().toString()
                    }.let { UserDataUtils.commit(it) }

                    startNewActivity(WithdrawActivity::class.java)
                    // Finishing removes this screen from the back stack, so going back from
                    // WithdrawActivity does not return here.
                    finish()
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }
}
