/*
 * Changes one of three kinds of password, chosen by the "TAG" intent extra: "client", "trading" or
 * "investor". initContent stores the tag in type and relabels the title and the three fields for
 * that kind. Submitting calls changePassword, which posts the old, new and confirm values to the
 * client endpoint, or for the other two kinds to the MT endpoint with is_investor set. Server
 * replies carrying the wrong-password key raise a counter, and once it reaches 3, submitting shows
 * the incorrect-password popup without any request. popupDialog clears all fields before showing
 * the success popup, the incorrect-password popup, or neither.
 */
package com.jaltanor.android.controller.activity.information

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.password.RePwdVerifyOneActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setUnderline
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.widget.PopupDialog
import kotlinx.android.synthetic.main.activity_password_change.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordChangeActivity : BaseActivity() {
    /**
     * Counts server replies whose error contains the wrong-password key. It lives only as long as
     * this instance, so a recreated activity starts again at 0.
     */
    private var wrongPasswordCount = 0
    /**
     * Holds the password kind from the "TAG" extra, which selects the labels, the endpoint and the
     * popup texts. A tag outside the three known values leaves the layout's own texts in place.
     */
    private var type: String? = ""
    override fun getLayoutResId(): Int? = R.layout.activity_password_change

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, true, true)

        type = getIntentBundle().getString("TAG")
        iv_app_title.visibility = Button.GONE
        tv_app_title.visibility = TextView.VISIBLE


        // The "investor" kind labels the first field as the MT password rather than the old
        // password. "trading" and "investor" share the same second-field texts.
        when(type){
            "client"->{
                tv_app_title.text = resources.getString(R.string.change_user_pass)
                tv_content_1.text = resources.getString(R.string.txt_oldpwd)
                et_content_1.hint = resources.getString(R.string.enter_old_password)
                tv_content_2.text = resources.getString(R.string.txt_newpwd)
                et_content_2.hint = resources.getString(R.string.enter_new_password)
            }
            "trading"->{
                tv_app_title.text = resources.getString(R.string.change_trading_pass)
                tv_content_1.text = resources.getString(R.string.txt_oldpwd)
                et_content_1.hint = resources.getString(R.string.enter_old_password)
                tv_content_2.text = resources.getString(R.string.txt_new_pwd_2)
                et_content_2.hint = resources.getString(R.string.enter_new_password_2)
            }
            "investor"->{
                tv_app_title.text = resources.getString(R.string.change_readonly_pass)
                tv_content_1.text = resources.getString(R.string.txt_mt_password)
                et_content_1.hint = resources.getString(R.string.txt_enter_mt_password)
                tv_content_2.text = resources.getString(R.string.txt_new_pwd_2)
                et_content_2.hint = resources.getString(R.string.enter_new_password_2)
            }
        }

        et_content_3.hint = resources.getString(R.string.enter_new_password_again)

        tv_wjpwd.setUnderline()

        // Only the client kind can start a reset through RePwdVerifyOneActivity. The other kinds
        // go straight to the incorrect-password popup, which asks them to contact support.
        tv_wjpwd.clickWithTrigger {
            if(type == "client"){
                startNewActivity(RePwdVerifyOneActivity::class.java)
            }else{
                popupDialog(passwordIncorrect = true)
            }
        }

        btn_commit.clickWithTrigger {
            changePassword()
        }
    }


    private fun changePassword(){
        // This is checked before the fields are read. After three flagged replies (count 0→1→2→3),
        // the fourth tap shows the popup without sending a request and clears the fields.
        if (wrongPasswordCount >= 3){
            popupDialog(passwordIncorrect = true)
            return
        }

        // The values are trimmed, so surrounding spaces are dropped. No local check is made, so
        // empty or mismatched fields are still sent.
        val old = et_content_1.text.trim().toString()
        val new = et_content_2.text.trim().toString()
        val new2 = et_content_3.text.trim().toString()

        // The loading indicator is hidden in both callbacks of whichever request follows.
        LoadingUtils.show(this)

        when(type){
            "client"->{
                val postData = APIUtils.postData(JsonModel.ChangePassword(
                    old_password = old,
                    new_password = new,
                    confirm_password = new2
                ))
                APIUtils.getApiService().changePassword(postData)
                    .enqueue(object : Callback<JsonModel.ResponseData>{
                        override fun onResponse(
                            call: Call<JsonModel.ResponseData>,
                            response: Response<JsonModel.ResponseData>
                        ) {
                            LoadingUtils.hide()

                            // Any status other than 0 counts as a failure, including a null body.
                            // Status, icon and message go to the error dialog as they are,
                            // possibly null.
                            if (response.body()?.status != 0){
                                // Only an error containing this key raises the counter. Other
                                // failures show the dialog without counting.
                                if (response.body()?.error?.contains("msg_client.wrong_password_alert") == true) {
                                    wrongPasswordCount++
                                }

                                DialogUtils.errorDialog(
                                    this@PasswordChangeActivity,
                                    response.body()?.status,
                                    response.body()?.icon,
                                    response.body()?.message
                                )
                            }else{
                                popupDialog(success = true)
                            }
                        }

                        override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                            LoadingUtils.hide()
                            // Network failures are not counted. A plain "onApiFailure" string is
                            // posted on the default EventBus for any subscriber.
                            EventBus.getDefault().post("onApiFailure")
                        }
                    })
            }
            "trading","investor"->{

                // Trading and investor share one endpoint, and is_investor is true only for the
                // investor kind.
                val postData = APIUtils.postData(JsonModel.ChangeMTPassword(
                    old_password = old,
                    new_password = new,
                    confirm_password = new2,
                    is_investor = type == "investor"
                ))
                APIUtils.getApiService().changeMtPassword(postData)
                    .enqueue(object : Callback<JsonModel.ResponseData>{
                        override fun onResponse(
                            call: Call<JsonModel.ResponseData>,
                            response: Response<JsonModel.ResponseData>
                        ) {
                            LoadingUtils.hide()

                            // Uses the same status check and counter rule as the client branch.
                            if (response.body()?.status != 0){
                                if (response.body()?.error?.contains("msg_client.wrong_password_alert") == true) {
                                    wrongPasswordCount++
                                }

                                DialogUtils.errorDialog(
                                    this@PasswordChangeActivity,
                                    response.body()?.status,
                                    response.body()?.icon,
                                    response.body()?.message
                                )
                            }else{
                                popupDialog(success = true)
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
     * The two flags are checked independently and both default to false, so a call can show no
     * popup, one, or both.
     */
    private fun popupDialog(success: Boolean = false, passwordIncorrect: Boolean = false){

        // The fields are cleared on every call, including when neither flag is set and no popup
        // appears.
        et_content_1.text.clear()
        et_content_2.text.clear()
        et_content_3.text.clear()

        if (success){
            PopupDialog(this).apply{
                autoCountDown = true
                imageRes = R.drawable.ic_yes
                when (this@PasswordChangeActivity.type) {
                    "client" -> {
                        content = getString(R.string.txt_edit_success)
                    }
                    "trading" -> {
                        content = getString(R.string.txt_trading_pass_edit_success)
                    }
                    "investor" -> {
                        content = getString(R.string.txt_investor_pass_edit_success)
                    }
                }

                autoCountDown = true
                // The success popup counts down from 2000, and its commit action finishes this
                // screen.
                countDownTime = 2000

                setOnCommitClickListener {
                    finish()
                }
            }.show()

        }


        if (passwordIncorrect){
            PopupDialog(this).apply {
                imageRes = R.drawable.ic_alert

                // Reads the tag again from the intent instead of using type. show() is called only
                // inside the branches, so an unknown tag shows nothing.
                when(getIntentBundle().getString("TAG")){
                    "client"->{
                        imageRes = R.drawable.ic_no
                        content = getString(R.string.txt_pass_error_and_next)

                        // For the client kind, the commit action opens the reset flow but leaves
                        // this screen open.
                        setOnCommitClickListener {
                            startNewActivity(RePwdVerifyOneActivity::class.java)
                        }

                        btn_txt =  resources.getString(R.string.btn_next)
                        showCloseBtn = true
                        show()
                    }
                    "trading","investor"->{
                        // Trading and investor get a contact-support message, a close button and a
                        // 2000 countdown, with no commit action of their own.
                        imageRes = R.drawable.ic_alert
                        content = getString(R.string.txt_please_contact_cs)
                        showCloseBtn = true
                        autoCountDown = true
                        countDownTime = 2000
                        show()
                    }
                }
            }

        }

    }

}
