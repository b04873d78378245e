/*
 * Asks the user to turn on biometric sign-in, picking face or touch wording from whichever
 * capability probe succeeds. onCreate binds the views, builds the BiometricAuthManager with a
 * BiometricCallback, and wires the enable and skip buttons. onStart logs the screen and refreshes
 * the icon and texts. verifyBiometricToken and sendBioAuthCode each replace the shared loading
 * dialog and post a JSON request through the client service. They leave the response to
 * VerifyCallback or SendCodeCallback, each of which receives this activity.
 */
package com.jaltanor.android.ui.client

import charts.AreaChartEditorBinding
import common.ActivityBinding
import biometric.BiometricAuthManager
import compat.ContextCompatHelper
import loading.LoadingDialogHolder
import base.BaseActivity
import callbacks.BiometricCallback
import callbacks.ButtonClickListener
import callbacks.SendCodeCallback
import callbacks.VerifyCallback
import views.ViewFinder

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent

import network.ApiClient

import analytics.AnalyticsTracker
import params.EventParams

import java.util.Locale
import java.util.concurrent.Executor

class BiometricActivity : BaseActivity() {

  lateinit var binding: AreaChartEditorBinding
  lateinit var executor: Executor
  lateinit var biometricPrompt: BiometricAuthManager

  /**
   * Sent as authToken by verifyBiometricToken, so it must be set before that call.
   */
  var authToken: String? = null
  var lastAttemptTime = 0L
  var sessionId: String? = null
  /**
   * True only when the launching extra "type" equals "login"; it is set at the start of onCreate.
   */
  var isLoginFlow = false
  /**
   * Recomputed in every onStart as "face", "touch" or an empty string.
   */
  var biometricType = ""

  companion object {
    const val INITIAL_STATE = 0

    fun verifyBiometricToken(activity: BiometricActivity) {
      // Any dialog already in the shared holder is dismissed before a new LoadingView is stored
      // and shown, so an older dialog is not left on screen behind it.
      val dialog = LoadingDialogHolder.getOrCreate()
      dialog.dialog?.dismiss()
      dialog.dialog = LoadingView(activity)
      dialog.dialog?.show()

      val reqClientBioAuthTokenVerify = JsonModel.ReqClientBioAuthTokenVerify(
          authToken = activity.authToken,
          installationId = Settings.Secure.getString(
              activity.contentResolver,
              Settings.Secure.ANDROID_ID,
          ),
          manufacturer = Build.BRAND.uppercase(Locale.ROOT),
          model = Build.MODEL,
          biometricType = when {
            // The capability is probed again here rather than read from activity.biometricType. A
            // 0 from the first probe gives "touch"; otherwise a 0 from the second gives "face";
            // otherwise the value is an empty string.
            ActivityBinding.biometricManager(LoadingDialogHolder.getOrCreate()).canAuthenticate(15) == 0 -> {
              "touch"
            }

            ActivityBinding.biometricManager(LoadingDialogHolder.getOrCreate()).canAuthenticate(255) == 0 -> {
              "face"
            }

            else -> {
              ""
            }
          },
      )
      val city = ApiClient.clientService()
      val body = ApiClient.jsonBody(reqClientBioAuthTokenVerify)
      city.clientBioAuthTokenVerify(body).T(
          VerifyCallback(activity),
      )
    }
  }

  /**
   * The body is empty and super is not called, so the system back action does not close this
   * screen.
   */
  override fun onBackPressed() {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    isLoginFlow = bundle().getString("type", "") == "login"
    val view = layoutInflater.inflate(2131492895, null, false)
    // missingId is set to each view's ID just before its lookup, so the exception reports the
    // first view that is absent.
    var missingId = 2131296738
    val buttonsView = ViewFinder.findChildViewById(view, 2131296738)
    if (buttonsView != null) {
      val buttons = ActivityBinding.bind(buttonsView)
      missingId = 2131296812
      val icon = ViewFinder.findChildViewById(view, 2131296812) as AppCompatImageView?
      if (icon != null) {
        missingId = 2131297339
        val subtitle = ViewFinder.findChildViewById(view, 2131297339) as TextView?
        if (subtitle != null) {
          missingId = 2131297449
          val title = ViewFinder.findChildViewById(view, 2131297449) as TextView?
          if (title != null) {
            val layout = view as RelativeLayout
            binding = AreaChartEditorBinding(layout, buttons, icon, subtitle, title)
            setContentView(layout)
            // The executor is stored first because the BiometricAuthManager built next takes it
            // along with BiometricCallback(this, 0).
            executor = ContextCompatHelper.getMainExecutor(this)
            biometricPrompt = BiometricAuthManager(
                this,
                executor,
                BiometricCallback(this, 0),
            )
            val buttonsBinding = binding.buttons as ActivityBinding
            (buttonsBinding.primaryButton as AppCompatButton).apply {
              val labelString = getString(R.string.biometric_enabled)
              text = labelString
              // The two ButtonClickListener instances differ only in their second argument: 0 for
              // this enable button and 1 for skip.
              d_2.m(this, ButtonClickListener(this@BiometricActivity, 0))
            }
            (buttonsBinding.secondaryButton as AppCompatButton).apply {
              val labelString = getString(R.string.label_skip)
              text = labelString
              d_2.m(this, ButtonClickListener(this@BiometricActivity, 1))
            }
            return
          }
        }
      }
    }
    throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
  }

  override fun onStart() {
    super.onStart()
    if (App.currentPage != "login_biometric") {
      if (!App.currentPage.isNullOrEmpty()) {
        MobclickAgent.onPageEnd(App.currentPage)
      }
      App.currentPage = "login_biometric"
      AnalyticsTracker.getInstance().logEvent(
          EventParams.bundleOf("screen_name", "login_biometric", "screen_class", "login_biometric"),
          "screen_view",
      )
      MobclickAgent.onPageStart("login_biometric")
    }
    // Example: if the first probe returns non-zero and the second returns 0, biometricType is
    // "face" and the face icon and texts are shown. Both "touch" and an empty result fall to the
    // touch resources.
    biometricType = when {
      ActivityBinding.biometricManager(LoadingDialogHolder.getOrCreate()).canAuthenticate(15) == 0 -> {
        "touch"
      }
      ActivityBinding.biometricManager(LoadingDialogHolder.getOrCreate()).canAuthenticate(255) == 0 -> {
        "face"
      }
      else -> {
        ""
      }
    }
    (binding.icon as AppCompatImageView).setImageResource(
        if (biometricType == "face") {
          R.drawable.selector_icon_face_id
        } else {
          R.drawable.selector_icon_touch_id
        },
    )
    (binding.title as TextView).setText(
        if (biometricType == "face") {
          R.string.grant_biometric_permission_face_id
        } else {
          R.string.grant_biometric_permission_touch_id
        },
    )
    (binding.subtitle as TextView).setText(
        if (biometricType == "face") {
          R.string.grant_biometric_permission_subtitle_face_id
        } else {
          R.string.grant_biometric_permission_subtitle_touch_id
        },
    )
  }

  /**
   * Shows a fresh loading dialog, then posts ReqClientBioAuthCodeSend carrying only isNewBio. The
   * force flag is not sent; it is passed with isNewBio to SendCodeCallback, which handles the
   * reply.
   */
  fun sendBioAuthCode(
      isNewBio: Boolean?,
      force: Boolean,
  ) {
    val dialog = LoadingDialogHolder.getOrCreate()
    dialog.dialog?.dismiss()
    dialog.dialog = LoadingView(this)
    dialog.dialog?.show()
    val reqClientBioAuthCodeSend = JsonModel.ReqClientBioAuthCodeSend(
        isNewBio = isNewBio,
    )
    val city = ApiClient.clientService()
    val body = ApiClient.jsonBody(reqClientBioAuthCodeSend)
    city.clientBioAuthCodeSend(body).T(
        SendCodeCallback(
            this,
            force,
            isNewBio,
        ),
    )
  }
}
