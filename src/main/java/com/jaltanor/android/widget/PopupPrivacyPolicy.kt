/*
 * Shows a privacy-policy dialog whose HTML comes from the app config, with accept and reject
 * buttons. Accepting stores a user-data flag, enables analytics, logs an event and dismisses the
 * dialog. Rejecting fades in a notice that fades out again after five seconds, and a shared flag
 * blocks new taps while the notice is up. A background request fills in the privacy URL, and the
 * WebView client later uses that URL when a link in the policy is tapped. The back button is
 * ignored.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout

import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PopupPrivacyPolicy(context: Context) : Dialog(context, R.style.DialogTheme) {
    private var mContext: Context? = null
    private var privacy_url = ""
    /**
     * True from the start of the fade-in until the fade-out finishes, so a reject tap cannot stack
     * a second notice on top of one already showing.
     */
    private var toastIsShow = false

    init {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    fun initContent() {
        val view = layoutInflater.inflate(R.layout.popup_privacy_policy, null)
        setContentView(view)
        val bnAccept = view.findViewById<Button>(R.id.bn_accept)
        val bnReject = view.findViewById<Button>(R.id.bn_reject)
        val vToast = view.findViewById<RelativeLayout>(R.id.view_toast)
        val vWebView = view.findViewById<WebView>(R.id.view_webview)
        // The HTML comes from getTac and is loaded with an about:blank base URL, so relative links
        // in the policy have no real host.
        vWebView?.loadDataWithBaseURL("about:blank", getTac(), "text/html", "utf-8", null)
        vWebView?.webViewClient = webViewClient

        // The flag is written before analytics is switched on, and only after that is the dialog
        // dismissed.
        bnAccept?.clickWithTrigger {
            UserDataUtils.model(mContext).run {
                showPrivatePolicy = true
                UserDataUtils.commit(this)
            }
            AnalyticsUtils.apply {
                setAnalyticsEnable()
                onEvent("login_page", null, false)
            }
            dismiss()
        }
        bnReject?.clickWithTrigger {
            if (toastIsShow) return@clickWithTrigger
            toast(vToast, true)
        }
        // Until this response arrives, privacy_url stays empty and link taps in the WebView do
        // nothing.
        APIUtils.cmsSiteService.getWebUrl(UserDataUtils.model().lang, "cn").enqueue(object :
            Callback<JsonModel.WebUrl> {
            override fun onResponse(call: Call<JsonModel.WebUrl>, response: Response<JsonModel.WebUrl>) {
                // A response with no body leaves the URL empty, which keeps links inert.
                privacy_url = response?.body()?.privacy_url ?: ""
            }

            override fun onFailure(call: Call<JsonModel.WebUrl>, t: Throwable) {
                // Failure is reported as a plain string event on the default EventBus, and the URL
                // stays empty.
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    private fun getTac() : String {
        val appsConfig = AppsConfig.get()
        // Only the language "tc" selects the tc text; any other value, including null, uses the sc
        // text, and a missing config gives an empty, blank page.
        return when(UserDataUtils.model().lang == "tc") {
            true -> appsConfig?.app_privacy_tc
            else -> appsConfig?.app_privacy_sc
        } ?: ""
    }

    private val webViewClient: WebViewClient = object : WebViewClient() {
        // Every navigation inside the policy page is cancelled. Whatever link was tapped,
        // privacy_url, once known, opens outside the dialog instead.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (privacy_url.isEmpty()) return true
            val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(privacy_url))
            mContext?.startActivity(urlIntent)
            TransitionUtils.animateSlideUp(mContext)
            return true
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // Whether to proceed or cancel on the certificate error is left to DialogUtils, which
            // receives the handler.
            DialogUtils.webViewSSLErrorHandler(mContext!!, handler)
        }
    }

    private fun toast(vToast: RelativeLayout?, show: Boolean) {
        // Showing fades alpha from 0 to 1 and hiding fades it from 1 to 0, each over 300 ms;
        // fillAfter keeps the final alpha once the animation ends.
        val animation = when(show) {
            true -> AlphaAnimation(0.0f, 1.0f)
            else -> AlphaAnimation(1.0f, 0.0f)
        }
        animation.duration = 300
        animation.fillAfter = true
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Tapping reject at t=0 makes the notice visible and sets the flag; the fade-in
                // ends at 300 ms, the fade-out is posted for 5300 ms, and it ends at 5600 ms,
                // which hides the notice and clears the flag.
                toastIsShow = true
                vToast?.visibility = View.VISIBLE
            }
            override fun onAnimationEnd(animation: Animation) {
                if (show) {
                    // Fade the toast out again after five seconds
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({toast(vToast, false)},5000)
                }
                else {
                    toastIsShow = false
                    vToast?.visibility = View.GONE
                }
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        vToast?.startAnimation(animation)
    }

    /**
     * An empty override, so the back key cannot close the dialog.
     */
    override fun onBackPressed() {}
}
