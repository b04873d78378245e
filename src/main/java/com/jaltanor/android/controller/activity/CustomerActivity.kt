/*
 * Shows a customer-service chat page inside a web view, with the chat source chosen by the server.
 * On start the screen sets up cookies and the web view, then asks the API for a customer-service
 * model. Its key selects a LiveChat page, a fixed chat page or a custom URL. Any other outcome
 * swaps the web view for an error panel. The two client objects hide the loading indicator when a
 * page finishes, when progress reaches 50, or when an error panel is shown.
 */
package com.jaltanor.android.controller.activity

import android.app.Activity
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout

import com.example.library.h_2
import com.just.agentweb.Ca
import com.just.agentweb.Ra
import com.just.agentweb.f_2
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.NetworkUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils

import i.a.a.o
import i.a.a.t

import j.H
import j.d_2

import kotlinx.android.synthetic.main.activity_customer.*

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

/**
 * Screen whose layout holds view_webview for the chat and view_error/tv_error for the failure
 * message; network-change events arrive through onEvent.
 */
class CustomerActivity : BaseActivity() {

    /**
     * Stays null until initWebView runs; every later use goes through ?. so calls made before then
     * do nothing.
     */
    private var agentWeb: f_2? = null

    /**
     * Compared with customer_service_key from the server in customerService; a key matching none
     * of these three shows the error panel.
     */
    private val livechat = "livechat"
    private val duoduo = "duoduo"
    private val custom = "custom"

    /**
     * A failed request or page load replaces the web view with the error panel; SSL errors are
     * passed with their handler to DialogUtils, which decides whether loading continues.
     */
    private val webViewClient = object : Ra() {
        override fun onPageFinished(view: WebView, s: String) {
            super.onPageFinished(view, s)
            LoadingUtils.hide()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, e: WebResourceError) {
            showErrorPage()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, e: SslError) {
            DialogUtils.webViewSSLErrorHandler(this@CustomerActivity, handler)
        }
    }

    /**
     * Progress runs from 0 to 100, so the spinner is hidden once a page is half loaded rather than
     * waiting for onPageFinished.
     */
    private val webChromeClient = object : Ca() {
        override fun onProgressChanged(view: WebView, i: Int) {
            super.onProgressChanged(view, i)
            if (i >= 50) {
                if (LoadingUtils.isShow()) {
                    LoadingUtils.hide()
                }
            }
        }

        // Returning true tells the WebView that this code will answer filePathCallback; the answer
        // arrives later in the result lambda.
        override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams
        ): Boolean {

            h_2.a.a(this@CustomerActivity, getString(R.string.upload_bank))
                    .a { resultCode, data ->
                        if (resultCode == Activity.RESULT_OK) {
                            // On success the single returned Uri is passed as a one-element array.
                            filePathCallback?.onReceiveValue(arrayOf(data?.data!!))
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            // Passing null ends the pending chooser request so the page can open a
                            // chooser again.
                            filePathCallback?.onReceiveValue(null)

                            data?.let {
                                // A cancelled result may carry an "extra.error" string; only one
                                // containing "format_error" shows the image-format dialog.
                                val err = it.getStringExtra("extra.error")
                                err?.let {
                                    if (it.contains("format_error")){
                                        val text = resources.getString(R.string.txt_select_image_format_error)
                                        DialogUtils.errorDialog(this@CustomerActivity, text, false)
                                    }
                                }
                            }
                        }
                    }
            return true
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_customer
    }

    /**
     * initWebView must run before requestServer, because the request's callbacks load URLs into
     * agentWeb.
     */
    override fun initContent(savedInstanceState: Bundle?) {

        setAppTitle(resources.getString(R.string.cs))
        initNavBarStatus(true)
        initWebView()

        requestServer()
    }

    /**
     * Reached from both API callbacks; a null model gives a null key and falls to the else branch.
     */
    private fun customerService(model: JsonModel.CustomerService?) {
        view_error.visibility = View.GONE
        view_webview.visibility = View.VISIBLE

        val key = model?.customer_service_key
        when (key) {
            livechat -> {
                // Fetch the LiveChat URL list off the UI thread before opening the chat
                Thread(Runnable {
                    try {
                        val url = URL("https://cdn.livechatinc.com/app/mobile/urls.json")
                        val connection = url.openConnection()
                        val reader = BufferedReader(InputStreamReader(connection.getInputStream()))

                        var json = ""
                        // Lines are joined without separators; the result is only checked for the
                        // "chat_url" substring.
                        for (line in reader.readLines()) {
                            json += line
                        }
                        runOnUiThread {
                            if (!json.contains("chat_url")) {
                                showErrorPage()
                            }

                            val system = Build.VERSION.RELEASE
                            val userData = UserDataUtils.model()
                            // %3D and %26 are percent-encoded '=' and '&', so these pairs stay
                            // inside one query value instead of splitting the query.
                            val p4 = "系統版本%3D$system"
                            // Users with no client_id, or the literal id "guest", get the
                            // anonymous chat URL.
                            if (userData.client_id.isNullOrEmpty() || userData.client_id == "guest") {
                                agentWeb?.g()?.c()?.loadUrl("https://secure.livechatinc.com/licence/LIVECHAT_LICENCE_ID/v2/open_chat.cgi?name=客戶%26email=客戶%26params=來自%3DAndroid%20v1.5.0%26$p4%26狀態%3D遊客")
                            } else {
                                // Logged-in users are identified by full name and client_id, both
                                // inserted into the URL without encoding.
                                val p1 = "name=${userData.client_full_name}"
                                val p2 = "email=${userData.client_id}"
                                val p3 = "客戶ID%3D${userData.client_id}"
                                val p5 = "客戶姓名%3D${userData.client_full_name}"
                                agentWeb?.g()?.c()?.loadUrl("https://secure.livechatinc.com/licence/LIVECHAT_LICENCE_ID/v2/open_chat.cgi?$p1%26$p2%26groups=2%26params=$p3%26$p5%26來自%3DAndroid%20v1.5.0%26$p4%26狀態%3D已登入")
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { showErrorPage() }
                    }
                }).start()
            }
            duoduo -> {
                agentWeb?.g()?.c()?.loadUrl("https://kacc.miliankeji.net/Web/im.aspx?_=t&accountid=ACCOUNT_ID")
            }
            custom -> {
                agentWeb?.g()?.c()?.loadUrl(model?.url ?: "")
            }
            else -> {
                showErrorPage()
            }
        }
    }

    /**
     * The throwaway WebView exists only because setAcceptThirdPartyCookies needs a WebView
     * instance; cookies are enabled before the builder chain creates the real view inside
     * view_webview.
     */
    private fun initWebView() {
        val tmpWV = WebView(this)
        CookieSyncManager.createInstance(this)
        CookieSyncManager.getInstance().startSync()
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(tmpWV, true)

        agentWeb = f_2.a(this)
                .a(view_webview, LinearLayout.LayoutParams(-1, -1))
                .a()
                .a()
                .a(webViewClient)
                .a(webChromeClient)
                .b()
                .a()
                .a(null)

        // Scroll bars and overscroll effects are turned off for the chat view.
        agentWeb?.g()?.c()?.overScrollMode = View.OVER_SCROLL_NEVER
        agentWeb?.g()?.c()?.isVerticalScrollBarEnabled = false
        agentWeb?.g()?.c()?.isHorizontalScrollBarEnabled = false

        // Wide viewport with overview mode fits pages to the screen width; JavaScript and DOM
        // storage are enabled; caching is off, and HTTP content inside HTTPS pages is blocked.
        agentWeb?.b()?.a()?.loadWithOverviewMode = true
        agentWeb?.b()?.a()?.useWideViewPort = true
        agentWeb?.b()?.a()?.domStorageEnabled = true
        agentWeb?.b()?.a()?.javaScriptEnabled = true
        agentWeb?.b()?.a()?.cacheMode = WebSettings.LOAD_NO_CACHE
        agentWeb?.b()?.a()?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    /**
     * The spinner shown here is hidden later by a finished page, by progress reaching 50 or by
     * showErrorPage; lang falls back to "sc" when the user model has none.
     */
    private fun requestServer() {
        LoadingUtils.show(this)

        APIUtils.apiService.getCustomerService(lang = UserDataUtils.model().lang ?: "sc")
                .a(object : j.f_2<JsonModel.CustomerService> {
                    override fun onResponse(call: d_2<JsonModel.CustomerService>, response: H<JsonModel.CustomerService>) {
                        val model = response.a()
                        customerService(model)
                    }

                    override fun onFailure(call: d_2<JsonModel.CustomerService>, t: Throwable) {
                        // A failed call sends null, which ends in the error panel.
                        customerService(null)
                    }
                })
    }

    fun showErrorPage() {
        // With no network, both the error panel and the web view end up hidden.
        view_error.visibility = if (NetworkUtils.isAvailable()) View.VISIBLE else View.GONE
        view_webview.visibility = View.GONE
        tv_error.text = resources.getString(R.string.txt_cs_error)
        tv_error.setHtml()
        LoadingUtils.hide()
    }

    /**
     * 監聽網路狀態改變
     */
    @o(threadMode = t.MAIN)
    fun onEvent(state: String) {
        // Only "onInternetStateChanged" is handled, and only losing the network shows the error
        // panel; getting it back does not reload the chat.
        when (state) {
            "onInternetStateChanged" -> {
                if (!NetworkUtils.isAvailable()) {
                    showErrorPage()
                }
            }
        }
    }
}
