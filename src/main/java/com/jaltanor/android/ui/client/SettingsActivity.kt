/*
 * Shows the settings screen with three clickable rows and a biometric sign-in option, and runs
 * password and biometric checks against the backend. Each companion function swaps the shared
 * loading dialog in LoadingDialogHolder for a new LoadingView, then enqueues an async API call
 * whose callback receives the activity. onCreate chooses the biometric label and builds a
 * BiometricAuthManager on the main executor. onStart resets the biometric flags and reloads
 * password info and token status unless a pending "popup" action is waiting, then hands any
 * pending action to DialogHelper and clears it. setBioAuthEnabled either starts biometric
 * authentication or shows a notice sheet.
 */
package com.jaltanor.android.ui.client

import B0.ActivityBinding
import E5.BiometricAuthManager
import H.ContextCompat
import Q4.LoadingDialogHolder
import R4.ActivitySettingsBinding
import U4.BaseActivity
import U4.DialogActionListener
import V4.BiometricResultCallback
import V4.BioAuthTokenStatusCallback
import V4.DisableBioAuthCallback
import V4.DismissListener
import V4.MtPasswordVerifyCallback
import V4.PasswordInfoCallback
import V4.PasswordVerifyCallback
import V4.SettingsClickListener
import C4.ConfirmListener
import i5.DialogHelper
import j5.ApiClient
import N3.AnalyticsTracker
import x1.EventParams
import android.os.Bundle
import android.support.v4.media.session.a_2
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent
import java.util.concurrent.Executor

class SettingsActivity : BaseActivity() {

    companion object {

        /**
         * Either password may be null and is sent as given; PasswordVerifyCallback handles the
         * reply.
         */
        fun verifyPassword(activity: SettingsActivity, appPassword: String? = null, serverPassword: String? = null) {
            // The old dialog is dismissed before its reference is overwritten, so it cannot stay
            // on screen with nothing left to close it.
            LoadingDialogHolder.get().dialog?.dismiss()
            LoadingDialogHolder.get().dialog = LoadingView(activity)
            LoadingDialogHolder.get().dialog?.show()

            ApiClient.api().clientPasswordVerify(
                ApiClient.toRequestData(
                    JsonModel.ReqClientPasswordVerify(
                        app_password = appPassword,
                        server_password = serverPassword
                    )
                )
            ).enqueue(
                PasswordVerifyCallback(
                    activity
                )
            )
        }

        /**
         * isEnabling is a String passed unchanged to MtPasswordVerifyCallback, and only the app
         * password goes in the request.
         */
        fun verifyMtPassword(activity: SettingsActivity, appPassword: String?, isEnabling: String) {
            LoadingDialogHolder.get().dialog?.dismiss()
            LoadingDialogHolder.get().dialog = LoadingView(activity)
            LoadingDialogHolder.get().dialog?.show()

            ApiClient.api().clientMTPasswordVerify(
                ApiClient.toRequestData(
                    JsonModel.ReqClientMTPasswordVerify(
                        app_password = appPassword
                    )
                )
            ).enqueue(
                MtPasswordVerifyCallback(activity, isEnabling)
            )
        }

        fun disableBioAuth(activity: SettingsActivity) {
            LoadingDialogHolder.get().dialog?.dismiss()
            LoadingDialogHolder.get().dialog = LoadingView(activity)
            LoadingDialogHolder.get().dialog?.show()

            ApiClient.api().clientBioAuthDisable(
                ApiClient.toRequestData(JsonModel.Request())
            ).enqueue(
                DisableBioAuthCallback(activity)
            )
        }
    }

    lateinit var binding: ActivitySettingsBinding

    /**
     * Unlike the companion functions, this shows no loading dialog, and its result goes to
     * PasswordInfoCallback.
     */
    fun loadPasswordInfo() {
        ApiClient.api().clientPasswordInfo(
            ApiClient.toRequestData(JsonModel.Request())
        ).enqueue(
            PasswordInfoCallback(this@SettingsActivity)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(binding.toolbar, getString(R.string.setting))
        configureToolbar(binding.toolbar, true, true, false)

        binding.veilLayout.e()

        // Bind row click listeners
        d_2.m(binding.firstRow, SettingsClickListener(this@SettingsActivity, 0))
        d_2.m(binding.secondRow, SettingsClickListener(this@SettingsActivity, 1))
        d_2.m(binding.thirdRow, SettingsClickListener(this@SettingsActivity, 2))

        // 15 and 255 select the strong and weak biometric classes; 0 means available
        val biometricType = if (ActivityBinding.from(LoadingDialogHolder.get()).canAuthenticate(15) == 0) "touch"
            else if (ActivityBinding.from(LoadingDialogHolder.get()).canAuthenticate(255) == 0) "face" else ""
        // Any value other than "face", including "" when neither class is available, shows the
        // touch label.
        binding.biometricTypeText.text = if (biometricType == "face") getString(R.string.faceId_label) else getString(R.string.touchId_label)

        biometricExecutor = ContextCompat.getMainExecutor(this)
        // The manager is built only when the executor is non-null; until then biometricAuthManager
        // stays null and setBioAuthEnabled's call on it does nothing.
        biometricExecutor?.let { biometricAuthManager = BiometricAuthManager(this@SettingsActivity, it, BiometricResultCallback(this@SettingsActivity, 1)) }
    }

    var biometricExecutor: Executor? = null
    var biometricAuthManager: BiometricAuthManager? = null
    /**
     * onStart resets both flags to false before each refresh, and both start false at
     * construction.
     */
    var bioAuthInProgress = false
    var bioTokenVerified = false

    override fun onStart() {
        super.onStart()

        if (App.currentScreen != "settings") {
            if (!App.currentScreen.isNullOrEmpty()) { MobclickAgent.onPageEnd(App.currentScreen) }
            App.currentScreen = "settings"
            AnalyticsTracker.get().logEvent(EventParams.bundleOf("screen_name", "settings", "screen_class", "settings"), "screen_view")
            MobclickAgent.onPageStart(App.currentScreen)
        }

        // A null pendingResponse gives a null action, which is not "popup", so the refresh runs.
        // It is skipped only when a "popup" action is waiting to be shown.
        if (App.pendingResponse?.action != "popup") {
            binding.veilLayout.e()
            bioAuthInProgress = false
            bioTokenVerified = false
            loadPasswordInfo()
            ApiClient.api().clientBioAuthTokenStatus(
                ApiClient.toRequestData(JsonModel.Request())
            ).enqueue(
                BioAuthTokenStatusCallback(this@SettingsActivity, false)
            )
        }

        DialogHelper.showActionDialog(this@SettingsActivity, binding.root, App.pendingResponse?.action, App.pendingResponse?.action_details, DialogActionListener(this@SettingsActivity, 6))
        // Cleared after it is handed to DialogHelper, so the next onStart does not show the same
        // action again.
        App.pendingResponse = null
    }

    fun setBioAuthEnabled(enabled: Boolean) {
        // Authentication starts only when enabled is true and a_2.b() also holds. Every other
        // case, including enabled being false, shows the notice sheet.
        if (enabled && a_2.b()) {
            EventParams.prepareBiometric()
            biometricAuthManager?.authenticate(a_2.j())
        } else {
            // The sheet is kept in currentDialog and gets a dismiss listener with index 2.
            currentDialog = DialogHelper.showBottomDialog(
                this@SettingsActivity,
                getString(R.string.notice),
                getString(R.string.faceIDAndTouchIDFailOpenDialog_descriptionLabel),
                ConfirmListener(this@SettingsActivity, 15),
                true,
                false,
            ).apply {
                setOnDismissListener(
                    DismissListener(this@SettingsActivity, 2)
                )
            }
        }
    }
}
