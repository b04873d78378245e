/*
 * Hosts a customer-service page in a WebView under a toolbar, chosen by the "type" extra. For
 * "livechat" it either starts LivechatVerifyTask against the configured verify URL behind a
 * loading dialog, or builds a LiveChat chat URL locally and loads it. "duoduo" and "custom" load
 * the "url" extra directly. loadWebPage applies cookie, client and settings configuration before
 * each load. launchImageCapture starts a camera capture into a Uri, with LoginButtonClickListener
 * handling the result.
 */
package com.jaltanor.android.ui.client

import common.BannerPictureLoader
import layouts.MineFragmentBinding
import coroutines.CoroutineHelper
import toolbar.ToolbarBinding
import base.BaseActivity
import callbacks.FailureRunnable
import callbacks.LivechatVerifyTask
import callbacks.LiveStreamChromeClient
import callbacks.LiveStreamWebViewClient
import callbacks.LoginButtonClickListener
import callbacks.ViewClickListener
import launcher.IntentLauncher
import loading.LoadingDialogHolder
import result.ResultLauncher
import views.ViewFinder

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.fragment.app.X_2

import com.google.firebase.b_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent

import prefs.AppPrefs

import json.JsonParser

import analytics.AnalyticsTracker
import params.EventParams

class CustomerServiceActivity : BaseActivity() {

  lateinit var binding: MineFragmentBinding
  var filePathCallback: ValueCallback<Array<Uri>>? = null
  /**
   * Assigned in onCreate, because the Activity Result API requires registration before the
   * activity reaches STARTED. Reading it before onCreate throws
   * UninitializedPropertyAccessException.
   */
  lateinit var cameraLauncher: ResultLauncher<Uri>
  /**
   * Created once with the activity and reattached to the WebView on every loadWebPage call.
   */
  val webViewClient = LiveStreamWebViewClient(this, 0)
  val webChromeClient = LiveStreamChromeClient(this, 0)

  /**
   * These are the accepted values of the "type" extra. Any other value, including the empty
   * default, loads no page.
   */
  val typeLivechat = "livechat"
  val typeDuoduo = "duoduo"
  val typeCustom = "custom"

  companion object {
    const val INITIAL_STATE = 0

    fun launchImageCapture(activity: CustomerServiceActivity) {
      val photoURI = b_2.E(
          activity,
      )
      // EXTRA_OUTPUT asks the camera app to write the full image to photoURI. The same Uri is also
      // given to LoginButtonClickListener.
      val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
      }
      IntentLauncher.launch(
          activity,
          takePictureIntent,
          LoginButtonClickListener(1, photoURI, activity),
      ).onFailure(
          ViewClickListener(0),
      )
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = layoutInflater.inflate(2131492897, null, false)
    var missingId = 2131297287
    val toolbarView = ViewFinder.findChildViewById(view, 2131297287)
    if (toolbarView != null) {
      val toolbar = ToolbarBinding.bind(toolbarView)
      val webView = ViewFinder.findChildViewById(view, 2131297519) as WebView?
      if (webView != null) {
        val layout = view as RelativeLayout
        // Here the toolbar is first and the WebView second; loadWebPage reads binding.second as
        // the WebView.
        binding = MineFragmentBinding(layout, toolbar, webView, 24)
        setContentView(layout)
        setupToolbar(binding.first as ToolbarBinding, getString(R.string.about_us_cs))
        setupToolbarButtons(binding.first as ToolbarBinding, isDrawerOpen = false)
        cameraLauncher = registerForActivityResult(
            X_2(3),
            BannerPictureLoader(this, 6),
        )
        // Both extras default to an empty string when absent.
        val type: String = bundle().getString("type", "")
        val url: String = bundle().getString("url", "")
        when (type) {
          typeLivechat -> {
            try {
              // The stored app config is parsed inside the try. A parse failure or a failed cast
              // lands in the catch, which posts FailureRunnable(0) on the UI thread instead of
              // loading a page.
              val appConfig = JsonParser().fromJson(
                  JsonModel.AppConfig::class.java,
                  AppPrefs.appConfig(),
              ) as JsonModel.AppConfig
              val verifyUrl = appConfig.livechat?.verify_url
              when {
                // A non-empty verify_url hands the work to LivechatVerifyTask in the helper's
                // coroutine scope. The loading dialog shown first replaces any earlier one in the
                // shared holder.
                !verifyUrl.isNullOrEmpty() -> {
                  val dialog = LoadingDialogHolder.getOrCreate()
                  dialog.dialog?.dismiss()
                  dialog.dialog = LoadingView(this)
                  dialog.dialog?.show()
                  CoroutineHelper.launch(
                      CoroutineHelper.scope(),
                      LivechatVerifyTask(this, verifyUrl, null),
                  )
                }
                else -> {
                  // Example: on a device reporting release "13", this gives the percent-encoded
                  // system-version pair ending in 13, which is appended to both URL variants.
                  val version = "系統版本%3D${Build.VERSION.RELEASE}"
                  val cellphone = AppPrefs.cellphone()
                  // With no stored cellphone (null or empty), the chat opens as a guest with fixed
                  // name and email values. Otherwise the user name and cellphone fill the name,
                  // email and customer-ID fields, and groups=2 is added.
                  val loginUrl = if (cellphone.isNullOrEmpty()) {
                    "https://secure.livechatinc.com/licence/LIVECHAT_LICENCE_ID/v2/open_chat.cgi?" +
                        "name=客戶%26email=客戶%26params=來自%3DAndroid%20v2.0.0%26$version%26狀態%3D遊客"
                  } else {
                    "https://secure.livechatinc.com/licence/LIVECHAT_LICENCE_ID/v2/open_chat.cgi?" +
                        "name=${AppPrefs.userName(null)}%26email=${cellphone}%26groups=2%26params=客戶ID%3D${cellphone}%26" +
                        "客戶姓名%3D${AppPrefs.userName(null)}%26來自%3DAndroid%20v2.0.0%26$version%26狀態%3D已登入"
                  }
                  loadWebPage(loginUrl)
                }
              }
            } catch (e: Exception) {
              runOnUiThread(FailureRunnable(0))
            }
          }
          typeDuoduo, typeCustom -> {
            loadWebPage(url)
          }
        }
        return
      }
      missingId = 2131297519
    }
    throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
  }

  override fun onStart() {
    super.onStart()
    if (App.currentPage != "cs") {
      if (!App.currentPage.isNullOrEmpty()) {
        MobclickAgent.onPageEnd(App.currentPage)
      }
      App.currentPage = "cs"
      AnalyticsTracker.getInstance().logEvent(
          EventParams.bundleOf("screen_name", "cs", "screen_class", "cs"),
          "screen_view",
      )
      MobclickAgent.onPageStart("cs")
    }
  }

  /**
   * Each call reapplies the same cookie setup, client instances and settings, then loads the given
   * URL.
   */
  fun loadWebPage(url: String) {
    val csWebView = binding.second as WebView
    // The sync manager is created and started before the CookieManager changes. Both cookie flags
    // are set before loadUrl so the first request can store and send cookies, including
    // third-party ones for this WebView.
    CookieSyncManager.createInstance(this)
    CookieSyncManager.getInstance().startSync()
    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(csWebView, true)
    csWebView.webViewClient = webViewClient
    csWebView.webChromeClient = webChromeClient
    csWebView.overScrollMode = View.OVER_SCROLL_NEVER
    csWebView.isVerticalScrollBarEnabled = false
    csWebView.isHorizontalScrollBarEnabled = false
    csWebView.settings.loadWithOverviewMode = true
    csWebView.settings.useWideViewPort = true
    csWebView.settings.domStorageEnabled = true
    csWebView.settings.javaScriptEnabled = true
    // LOAD_NO_CACHE sends every load to the network, and the mixed-content mode lets an HTTPS page
    // load HTTP subresources.
    csWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    csWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    csWebView.loadUrl(url)
  }
}
