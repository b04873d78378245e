/*
 * Shows a customer-service page in a WebView, picked by the "intent_content" extra. For
 * "livechat", a background thread downloads a JSON file, and the chat URL is then built from the
 * current user's data. For "custom" or "duoduo", the passed "url" is loaded directly. Every
 * failure path ends in showErrorPage. The WebView's clients hand navigations to outside apps, pass
 * resource loads to HttpDnsUtils first and answer file inputs with ImagePicker, while onEvent
 * reacts to network changes.
 */
package com.jaltanor.android.controller.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi

import com.example.library.ImagePicker
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.HttpDnsUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.NetworkUtils
import com.jaltanor.android.utils.UserDataUtils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import kotlinx.android.synthetic.main.activity_customer.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CustomerServiceActivity : BaseActivity() {
    /**
     * These three values are the only "intent_content" values that load a page; any other value
     * shows the error page.
     */
    private val livechat = "livechat"
    private val duoduo = "duoduo"
    private val custom = "custom"

    override fun getLayoutResId(): Int? {
        return R.layout.activity_customer
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(resources.getString(R.string.cs))
        initNavBarStatus(true)

        // A missing extra becomes "", which matches none of the keys, so it falls through to the
        // error page.
        customerService(getIntentBundle().getString("intent_content") ?: "", getIntentBundle().getString("url") ?: "")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        // Only "onInternetStateChanged" is handled, and only a loss of network changes the view.
        when (state) {
            "onInternetStateChanged" -> if (!NetworkUtils.isAvailable()) showErrorPage()
        }
    }

    private fun customerService(content: String, url: String) {
        // The error view is reset first, so a page that failed earlier does not stay covered when
        // a new load starts.
        view_error.visibility = View.GONE
        webView.visibility = View.VISIBLE

        if (content == livechat) {
            // live chat
            Thread{
                loadLiveChatUrl(this)
            }.start()
        } else if (content == custom || content == duoduo) {
            // 客服連結
            if (url.isEmpty()) {
                showErrorPage()
            } else {
                initWebView(url)
            }
        } else {
            showErrorPage()
        }
    }

    private fun loadLiveChatUrl(activity: CustomerServiceActivity) {
        try {
            // Any exception from connecting or reading ends in handleLiveChatError instead of
            // crashing the worker thread.
            val jsonUrlObj = URL("https://cdn.livechatinc.com/app/mobile/urls.json").openConnection()
            val reader = BufferedReader(InputStreamReader(jsonUrlObj.getInputStream()))
            var scriptBuffer = ""
            // The lines are joined with no separator, so line breaks in the response are dropped
            // before the text check.
            reader.readLines().forEach {
                scriptBuffer += it
            }

            // Views may only be touched on the main thread, so both the success and the error path
            // hop back to it.
            activity.runOnUiThread {
                handleLiveChatJson(scriptBuffer, activity)
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                handleLiveChatError(activity)
            }
        }
    }

    private fun handleLiveChatJson(json: String, activity: CustomerServiceActivity) {

        // The JSON is not parsed. It only has to contain the text "chat_url"; the URL loaded below
        // is built locally, not taken from the response.
        if (!json.contains("chat_url")) {
            activity.showErrorPage()
            return
        }

        // This default URL is used for visitors and includes the device's Android release.
        var url =
            "https://secure.livechatinc.com/licence/LIVECHAT_LICENCE_ID/v2/open_chat.cgi?name=客戶%26email=客戶%26params=來自%3DAndroid%20v1.6.7%26系統版本%3D${Build.VERSION.RELEASE}%26狀態%3D遊客"
        val user = UserDataUtils.model()
        // A null, empty or "guest" client_id keeps the default URL. Any other id switches to the
        // logged-in form with groups=2 and the user's id and full name.
        if (user.client_id.isNullOrEmpty() || user.client_id == "guest") {

        } else {
            val client_id = "email=${user.client_id}"
            val client_name = "name=${user.client_full_name}"
            val client_id_params = "客戶ID%3D${user.client_id}"
            val client_full_name = "客戶姓名%3D${user.client_full_name}"
            url =
                "https://secure.livechatinc.com/licence/LIVECHAT_LICENCE_ID/v2/open_chat.cgi?$client_name%26$client_id%26groups=2%26params=$client_id_params%26$client_full_name%26來自%3DAndroid%20v1.6.7%26系統版本%3D${Build.VERSION.RELEASE}%26狀態%3D已登入"
        }

        activity.initWebView(url)
    }

    private fun handleLiveChatError(activity: CustomerServiceActivity) {
        LogUtils.println("CustomerService urls.json error")
        activity.showErrorPage()
    }

    private fun showErrorPage() {
        // The error view is shown only while the network is up. With no network, both it and the
        // WebView are hidden. For example, a network-loss event leaves an empty screen.
        view_error.visibility = if (NetworkUtils.isAvailable()) View.VISIBLE else View.GONE
        webView.visibility = View.GONE
        tv_error.text = resources.getString(R.string.txt_cs_error)
        // setHtml runs after the text is assigned, so the string resource is rendered as HTML.
        tv_error.setHtml()
    }

    /**
     * Cookie handling is set up before loadUrl, so the first request already accepts cookies,
     * third-party ones included, for this WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(url: String) {
        // cookie
        android.webkit.CookieSyncManager.createInstance(this)
        android.webkit.CookieSyncManager.getInstance().startSync()
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView?.webViewClient = webViewClient
        webView?.webChromeClient = webChromeClient
        webView?.overScrollMode = View.OVER_SCROLL_NEVER
        webView?.isVerticalScrollBarEnabled = false
        webView?.isHorizontalScrollBarEnabled = false
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.javaScriptEnabled = true
        // LOAD_NO_CACHE makes every load go to the network instead of the local cache.
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView?.loadUrl(url)
    }

    private val webViewClient = object : WebViewClient() {

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // The SSL decision is handed to DialogUtils along with the handler, which must be told
            // to proceed or cancel.
            DialogUtils.webViewSSLErrorHandler(this@CustomerServiceActivity, handler)
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            LogUtils.println("CustomerService $errorCode $description $failingUrl")
            // Any main-frame load error reported through this callback swaps the WebView for the
            // error page.
            showErrorPage()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            // HttpDnsUtils may supply the response itself. When it returns null, the WebView's
            // default loading is used.
            return HttpDnsUtils.shouldInterceptRequest(request) ?: super.shouldInterceptRequest(
                view,
                request
            )
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // A null request returns false, so the WebView loads it itself. Every other navigation
            // is sent to an outside app and blocked in the WebView by returning true.
            val uri = request?.url ?: return false
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // With no app to handle the link, nothing opens and the WebView stays on its
                // current page.
                LogUtils.println("CustomerService no app for $uri")
            }
            return true
        }
    }

    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri?>?>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning true means this code owns filePathCallback, and each picker result below
            // calls onReceiveValue exactly once, with null when there is no file.
            ImagePicker.with(this@CustomerServiceActivity, getString(R.string.upload_bank)).start { resultCode, data ->
                if(resultCode == RESULT_OK){
                    val fileUri = data?.data
                    if (fileUri != null) {
                        filePathCallback?.onReceiveValue(arrayOf(fileUri))
                    } else {
                        // RESULT_OK with no data URI is answered as a cancel.
                        filePathCallback?.onReceiveValue(null)
                    }

                } else if(resultCode == Activity.RESULT_CANCELED){
                    // picker reports errors as RESULT_CANCELED
                    filePathCallback?.onReceiveValue(null)
                    var error = data?.getStringExtra("extra.error")
                    // Only an error extra containing "format_error" shows a dialog. Other cancel
                    // reasons close the chooser silently.
                    if (error!=null && error.contains("format_error")){
                        error = this@CustomerServiceActivity.resources.getString(R.string.txt_select_image_format_error)
                        DialogUtils.errorDialog(this@CustomerServiceActivity,error,false)
                    }

                } else {
                    filePathCallback?.onReceiveValue(null)
                }
            }
            return true
        }
    }


}
