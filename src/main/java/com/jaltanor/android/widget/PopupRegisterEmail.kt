/*
 * Shows the applicant's email in a dialog and then moves the registration or application flow
 * forward. Both the address shown and the commit button's action depend on tag: "register" reads
 * the registration model and opens the bank info screen directly, while any other value reads the
 * apply model and runs commit. commit writes a fresh passcode and step "1.5" into the shared
 * App.Information apply model, posts it, and routes on the reply. A finished application leads to
 * a login popup, steps 2 to 3 open their matching screen, and a not-yet-modified error shows a
 * popup with no action.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.register.RegisterInfoBankActivity
import com.jaltanor.android.controller.activity.register.RegisterInfoDocNoteActivity
import com.jaltanor.android.controller.activity.register.RegisterStatusInfoBankActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.encryption.TOTPGenerator
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PopupRegisterEmail(context: Context, private val tag: String?) : Dialog(context, R.style.DialogTheme) {
    private var mContext: Context? = context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    /**
     * Back presses are ignored, so the close and commit buttons are the only ways out.
     */
    override fun onBackPressed() {

    }

    fun initContent() {
        val inflater = layoutInflater
        val view: View = inflater.inflate(R.layout.popup_register_email, null)
        setContentView(view)

        view.findViewById<TextView>(R.id.tv_email)?.run {
            // Only the exact string "register" picks the registration model; null or any other tag
            // reads the apply model's client info.
            text = if (this@PopupRegisterEmail.tag == "register") {
                App.Information.registrationModel?.client_email
            } else {
                App.Information.registrationApplyModel?.client_info?.client_email
            }
        }
        view.findViewById<Button>(R.id.iv_close).clickWithTrigger {
            dismiss()
        }

        view.findViewById<Button>(R.id.btn_commit).clickWithTrigger {
            if (tag == "register") {
                // In the register flow nothing is sent to the server; the dialog starts the bank
                // info screen and closes.
                mContext?.startActivity(Intent(mContext, RegisterInfoBankActivity::class.java))
                this.dismiss()
            } else {
                commit()
            }
        }

    }

    private fun commit() {
        LoadingUtils.show(mContext, true)
        App.Information.registrationApplyModel?.client_info?.request_passcode =
            TOTPGenerator.generate("TOTP_SECRET_PLACEHOLDER", 8)
        App.Information.registrationApplyModel?.client_info?.step = "1.5"
        // If client_info is null, this block does not run and no request is sent.
        App.Information.registrationApplyModel?.client_info?.let { clientInfo ->
            val postData = APIUtils.postData(clientInfo)
            APIUtils.apiService.updateApplyInformation(postData).enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {
                    LoadingUtils.hide()
                    val responseData: JsonModel.ResponseData? = response.body()
                    // status and error come from the raw body, while finish, step and popup_info
                    // come from the decrypted payload of the same response.
                    val applyResult = EncryptUtil.responseDecrypt(response, JsonModel.UpdateApplyInformation::class.java)

                    if (responseData?.status != null && (responseData.status) == 0) {
                        // finish "1" is checked before step, so a finished reply shows the end
                        // popup whatever its step is.
                        if (applyResult?.finish == "1") {
                            mContext ?: return
                            val titleText = applyResult.popup_info?.title
                            val contentText = applyResult.popup_info?.content
                            val btnText = applyResult.popup_info?.button
                            val popupLogout: PopupRegister = PopupRegister(mContext!!,
                                titleText, contentText, btnText, View.OnClickListener {
                                    // These flags start login in a new task and clear the old one,
                                    // so back cannot return to the registration screens.
                                    val loginIntent = Intent(mContext, LoginActivity::class.java)
                                    loginIntent.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    mContext?.startActivity(loginIntent)
                                })
                            popupLogout.show()
                        } else if (applyResult?.step == "2") {
                            mContext?.startActivity(Intent(mContext, RegisterStatusInfoBankActivity::class.java))
                        } else if (applyResult?.step == "2.5" || applyResult?.step == "3") {
                            // Steps "2.5" and "3" open the document note screen, with TAG "status"
                            // inside a bundle stored under "intent_data".
                            val bundle = Bundle()
                            bundle.putString("TAG", "status")
                            val intent = Intent()
                            intent.setClass(mContext ?: return, RegisterInfoDocNoteActivity::class.java)
                            intent.putExtra("intent_data", bundle)
                            mContext?.startActivity(intent)
                        }
                        // The dialog closes after a zero status even when neither finish nor a
                        // known step matched.
                        this@PopupRegisterEmail.dismiss()


                    } else if (responseData?.error?.contains("msg_apply.info_not_yet_been_modified") == true) {
                        // This branch runs only for a non-zero status whose error contains this
                        // key; any other failed status just hides the loader and leaves this
                        // dialog open.
                        mContext ?: return
                        val titleText = applyResult?.popup_info?.title
                        val contentText = applyResult?.popup_info?.content
                        val btnText = applyResult?.popup_info?.button
                        // No listener is passed, so this popup's button only dismisses it.
                        val popupLogout: PopupRegister = PopupRegister(mContext!!, titleText, contentText, btnText)
                        popupLogout.show()
                        this@PopupRegisterEmail.dismiss()
                    }

                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    // The loader is hidden and the failure is posted as "onApiFailure" on the
                    // default EventBus. This dialog stays open.
                    LoadingUtils.hide()
                    EventBus.getDefault().post("onApiFailure")
                }
            })
        }
    }


}
