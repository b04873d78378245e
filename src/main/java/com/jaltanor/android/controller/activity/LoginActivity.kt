/*
 * Sets up the sign-in screen and its buttons, then sends the typed account and password to the
 * login endpoint. initContent runs initView, which first resets the stored user model to the
 * "guest" client id and clears its API secret, so the app holds a guest identity until a login
 * succeeds. The login button calls login, which enqueues an asynchronous request. On status 0, the
 * decrypted response fills the user model, web storage and cookies are cleared, the push device id
 * is updated, and MainActivity replaces this screen. Other statuses and transport failures hide
 * the loading indicator and report the error instead.
 */
package com.jaltanor.android.controller.activity

import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.CompoundButtonCompat
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.password.RePwdVerifyOneActivity
import com.jaltanor.android.controller.activity.register.RegisterActivity
import com.jaltanor.android.controller.activity.register.RegisterStatusActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.NetworkUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.push.PushUtils
import com.jaltanor.android.widget.PopupPrivacyPolicy
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    /**
     * Back-press state: 0 means the next press only shows a warning, and 1 means a press within
     * the reset window exits the app.
     */
    private var mBackKeyPressedTimes = 0

    override fun getLayoutResId() = R.layout.activity_login

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(false, false, true)

        AnalyticsUtils.onEvent("login_page", isNeeded = false)

        initView()
    }

    override fun onResume() {
        super.onResume()

        AnalyticsUtils.onPageStart("LoginPage")
    }

    /**
     * The first press shows the exit toast and sets the counter. A background thread resets it
     * after 2000 ms, so a second press inside that window calls App.instance.exit(), while a press
     * after it starts over with the toast.
     */
    override fun onBackPressed() {
        if (mBackKeyPressedTimes == 0) {
            Toast.makeText(this, resources.getString(R.string.txt_back_exit), Toast.LENGTH_SHORT).show()
            mBackKeyPressedTimes = 1
            Thread { //如果2秒内没有再按返回键，则mBackKeyPressedTimes重置
                try {
                    Thread.sleep(2000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } finally {
                    // The reset sits in finally so the counter returns to 0 even when the sleep is
                    // interrupted.
                    mBackKeyPressedTimes = 0
                }
            }.start()
        } else {
            //退出
            App.instance.exit()
        }
    }

    private fun initView() {
        AppsConfig.initStaticDataList()

        // Overwrites the stored identity with the guest client id and a cleared secret, and
        // commits it, so a previous member's secret is not kept while this screen is shown.
        UserDataUtils.model().apply {
            client_id = "guest"
            client_api_secret = ""
            UserDataUtils.commit(this)
        }

        et_no.hint = resources.getString(R.string.account)
        et_pwd.hint = resources.getString(R.string.password)
        // The checkbox starts checked, and its state at the moment of a successful login is stored
        // as save_password.
        cb_xy.isChecked = true
        CompoundButtonCompat.setButtonTintList(cb_xy, ContextCompat.getColorStateList(this, R.color.checkbox_tint_theme))

        tv_wjpwd.paint.isUnderlineText = true
        tv_wjpwd.clickWithTrigger {
            AnalyticsUtils.onEvent("login_forgot_password_click", isNeeded = false)

            val intent = Intent(this, RePwdVerifyOneActivity::class.java)
            startActivity(intent)
        }
        bn_login.clickWithTrigger {
            AnalyticsUtils.onEventUserType(false)
            AnalyticsUtils.onEvent("login_button_click_member", bundleOf(Pair("user_type", "member")), false)

            // Without a network, the click ends here after the analytics events are logged, and
            // this code shows no message.
            if (!NetworkUtils.isAvailable()) return@clickWithTrigger
            login()
        }
        btn_register.clickWithTrigger {
            AnalyticsUtils.onEvent("login_registration_click", isNeeded = false)

            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
        btn_register_status.clickWithTrigger {
            AnalyticsUtils.onEvent("login_status_check_click", isNeeded = false)

            val intent = Intent(this, RegisterStatusActivity::class.java)
            startActivity(intent)
        }
        btn_guest_mode.clickWithTrigger {
            AnalyticsUtils.onEventUserType(true)
            AnalyticsUtils.onEvent("login_visitor_click_visitor", bundleOf(Pair("user_type", "visitor")), false)

            if (!NetworkUtils.isAvailable()) return@clickWithTrigger
            // Guest mode resets the guest read list to an empty list. It then opens MainActivity
            // with the guest identity set above and finishes this screen, so pressing back does
            // not return here.
            App.Companion.Message.guestReadList = ArrayList()
            val intent1 = Intent(this, MainActivity::class.java)
            startActivity(intent1)
            finish()
        }

        //show privacy policy desc popup window
        if (UserDataUtils.model(this).isShowPrivatePolicy != true)
            // The popup appears unless isShowPrivatePolicy is exactly true, so both false and null
            // show it.
            PopupPrivacyPolicy(this).show()
    }

    /***用户身份验证登陆***/
    private fun login() {
        // Both fields are trimmed, so leading or trailing spaces typed in the password are not
        // sent.
        val clientId = et_no.text.toString().trim()
        val clientPassword = et_pwd.text.toString().trim()

        // On success the loading indicator is not hidden here, because only the failure and
        // non-zero status branches call hide.
        LoadingUtils.show(this)

        // the first five request fields keep their defaults
        val req = JsonModel.ReqLogin(
            client_id = clientId, client_password = clientPassword)

        // enqueue runs the call asynchronously, and Retrofit on Android delivers callbacks on the
        // main thread, so views such as cb_xy can be read inside them.
        APIUtils.apiService.login(APIUtils.postData(req)).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }

            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                // A missing body gives a null status, which falls into the else branch and its
                // error dialog.
                when (response.body()?.status) {
                    0 -> {
                        // resp may be null, in which case the name, secret and menu fields are
                        // stored as null.
                        val resp = EncryptUtil.responseDecrypt(response, JsonModel.ResLogin::class.java)
                        UserDataUtils.model().apply {
                            save_password = cb_xy.isChecked
                            client_id = clientId
                            client_password = clientPassword
                            client_full_name = resp?.client_full_name
                            client_api_secret = resp?.client_api_secret
                            bg_exp_menu = resp?.bg_exp_menu
                            UserDataUtils.commit(this)
                        }

                        //Clear cookies and cache
                        WebStorage.getInstance().deleteAllData()
                        // Removes WebView storage and cookies left from any earlier session before
                        // the main screen opens, and flush writes the cookie removal to storage.
                        CookieManager.getInstance().removeAllCookies(null)
                        CookieManager.getInstance().flush()

                        // Links the push device id to the account id that just logged in.
                        PushUtils.updateDeviceId(this@LoginActivity, clientId)

                        val intent1 = Intent(this@LoginActivity, MainActivity::class.java)
                        startActivity(intent1)
                        finish()
                    }
                    else -> {
                        LoadingUtils.hide()
                        DialogUtils.errorDialog(this@LoginActivity, response.body()?.status, response.body()?.icon, response.body()?.message)
                    }
                }

            }
        })

    }

}
