/*
 * Shows a splash video while login runs, then opens the main screen, the login screen, an update
 * dialog or a maintenance dialog. Progress is held in two fields: the login result, which arrives
 * as a "success" or "failure" string event on the EventBus, and whether the video has ended. Video
 * completion or error re-posts the stored result, so whichever finishes last triggers navigation.
 * Navigation also needs a saved language. The two language buttons supply one and post "failure",
 * which leads on to the login screen.
 */
package com.jaltanor.android.controller.activity

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import io.github.g00fy2.versioncompare.Version
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.SmartKeyboardActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.SocketUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.push.PushUtils
import com.jaltanor.android.widget.CustomVideoView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SplashActivity : SmartKeyboardActivity() {

    /**
     * Set by the video's completion or error listener and reset in onResume; navigation waits for
     * it.
     */
    private var videoIsCompleted = false
    /**
     * Empty until a "success" or "failure" event arrives; an empty value posted by the video
     * listeners is ignored by onEvent.
     */
    private var loginResult = ""

    override fun onStart() {
        super.onStart()
        // Registration errors are swallowed so that a repeated or failed registration does not
        // stop the screen from starting.
        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {

        }
    }

    override fun onStop() {
        super.onStop()
        try {
            EventBus.getDefault().unregister(this)
        } catch (ex: Exception) {
            //ignore
        }
    }

    override fun onResume() {
        super.onResume()

        // Clears state on every resume, so returning to this screen replays the video and reruns
        // login from scratch.
        DialogUtils.maintenanceDialog?.dismiss()
        loginResult = ""
        videoIsCompleted = false
        findViewById<CustomVideoView>(R.id.videoBG)?.start()
        AppsConfig.login()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        // Only these two strings count; any other string event, including the empty result
        // re-posted before login answers, is dropped here.
        if (state == "success" || state == "failure") {
            loginResult = state
            val lang = UserDataUtils.model().lang
            // All three must hold. For example, login succeeds at 2 s and the video ends at 5 s:
            // the first event only stores "success", and the completion listener's re-post passes.
            if (!lang.isNullOrEmpty() && loginResult.isNotEmpty() && videoIsCompleted == true) {
                try {
                    // Unregisters before navigating so that a later post, such as a language
                    // button's "failure", cannot start a second screen.
                    EventBus.getDefault().unregister(this)
                } catch (e: Exception) {
                }
                // False means an update dialog is showing; its buttons decide where to go next.
                if (!versionCheck(loginResult == "success")) return
                if (maintenanceCheck()) {
                    LoadingUtils.hide()
                    DialogUtils.maintenanceDialog(this)
                    return
                }
                val cls = if (loginResult == "success") MainActivity::class.java else {
                    LoginActivity::class.java
                }
                startActivity(Intent(this, cls))
                finish()
            }
        }
    }

    private fun getLayoutResId(): Int {
        return R.layout.activity_splash
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.getInstance().addActivity(this)

        setContentView(getLayoutResId())

        initContent()
    }

    private fun initContent() {
        val uri =
            Uri.parse("android.resource://" + packageName + "/" + com.jaltanor.android.R.raw.splash_video)
        findViewById<CustomVideoView>(R.id.videoBG).setVideoURI(uri)
        // Shows loading only when a language exists, because without one the user must still pick
        // from the language layout.
        findViewById<CustomVideoView>(R.id.videoBG).setOnCompletionListener {
            val lang = UserDataUtils.model().lang
            if (!lang.isNullOrEmpty()) {
                LoadingUtils.show(this)
            }
            videoIsCompleted = true
            EventBus.getDefault().post(loginResult)
        }

        // Returning true marks the error as handled, which stops the player from also calling the
        // completion listener, so this listener repeats the completion steps itself.
        findViewById<CustomVideoView>(R.id.videoBG).setOnErrorListener { _, _, _ ->
            val lang = UserDataUtils.model().lang
            if (!lang.isNullOrEmpty()) {
                LoadingUtils.show(this)
            }
            videoIsCompleted = true
            EventBus.getDefault().post(loginResult)
            true
        }

        findViewById<CustomVideoView>(R.id.videoBG).setOnPreparedListener {
            it.setOnInfoListener(MediaPlayer.OnInfoListener { mp, what, extra ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    // Removing the background once the first frame renders means the background
                    // image only covers the time before playback begins.
                    findViewById<CustomVideoView>(R.id.videoBG).background = null
                }
                true
            })
        }

        findViewById<LinearLayout>(R.id.layout_lang)?.let {
            val lang = UserDataUtils.model().lang
            // The language picker appears only when no language has been saved.
            it.visibility = if (!lang.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<Button>(R.id.btn_sc).clickWithTrigger {
            LoadingUtils.show(this)
            val auth = UserDataUtils.model()
            auth.lang = "sc"
            UserDataUtils.commit(auth)
            PushUtils.updateDeviceId(this, null)
            // Symbol names fetched at start came in the default language: the quotes fetch them again.
            SocketUtils.setSymbolStatus(null)
            // Posts "failure" so onEvent moves on to the login screen if the video has already
            // ended.
            EventBus.getDefault().post("failure")
        }
        findViewById<Button>(R.id.btn_tc).clickWithTrigger {
            LoadingUtils.show(this)
            val auth = UserDataUtils.model()
            auth.lang = "tc"
            UserDataUtils.commit(auth)
            PushUtils.updateDeviceId(this, null)
            SocketUtils.setSymbolStatus(null)
            EventBus.getDefault().post("failure")
        }
    }

    /**
     * Returns true when the app may proceed and false when it has shown a dialog. For example,
     * with app 1.2, minimum 1.3 and current 1.4, a forced dialog appears with only the confirm
     * button; with minimum 1.0 instead, a cancel button is added.
     */
    private fun versionCheck(isLogin: Boolean? = null): Boolean {
        val config = AppsConfig.get()
        val appVersion = Version(packageManager.getPackageInfo(packageName, 0).versionName)
        val isLowerThanMinVersion = appVersion.isLowerThan(config?.android?.min_version)
        val isLowerThanCurrentVersion = appVersion.isLowerThan(config?.android?.current_version)
        if (isLowerThanMinVersion || isLowerThanCurrentVersion) {
            // With no download URL there is nowhere to send the user, so the check lets the app
            // proceed.
            val url = config?.android?.download_url ?: return true
            val uri = Uri.parse(url)
            val txtAppForceUpdate = resources.getString(R.string.txt_app_force_update) +
                    "${config.android?.current_version}"
            val txtAppUpdate =
                resources.getString(R.string.txt_app_update) + "${config.android?.current_version}"
            val confirm = resources.getString(R.string.confirm2)
            val cancel = resources.getString(R.string.cancel)
            var alertDialog: AlertDialog? = null
            val builder = AlertDialog.Builder(this)
            if (isLowerThanMinVersion) {
                builder.setMessage(txtAppForceUpdate)
            } else if (isLowerThanCurrentVersion) {
                builder.setMessage(txtAppUpdate)
                builder.setNeutralButton(cancel) { dialog, which ->
                    if (isLogin != null && maintenanceCheck()) {
                        LoadingUtils.hide()
                        DialogUtils.maintenanceDialog(this)
                    } else if (isLogin != null) {
                        val cls = if (isLogin) MainActivity::class.java else LoginActivity::class.java
                        startActivity(
                            Intent(this, cls)
                        )
                        finish()
                    } else {
                        alertDialog?.dismiss()

                        findViewById<LinearLayout>(R.id.layout_lang)?.visibility =
                            View.VISIBLE
                    }
                }
            }
            // Confirm opens the download URL in an external viewer and closes this screen.
            builder.setPositiveButton(confirm) { dialog, which ->
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                TransitionUtils.animateSlideUp(this)
                finish()
            }
            // Not cancelable, so the dialog can only be left through its buttons.
            builder.setCancelable(false)
            alertDialog = builder.create()
            alertDialog?.show()
            return false
        } else return true
    }

    /**
     * True only when the flag is exactly true; a missing config counts as not in maintenance.
     */
    private fun maintenanceCheck(): Boolean = AppsConfig.get()?.maintenance_mode == true

}
