/*
 * Shows a web page in a WebView, with a loading overlay and an optional share button, all driven
 * by the launching intent's bundle. initContent copies the bundle's URL, share text and author
 * into fields and sets the nav bar and title. Only when the network is available does it call
 * initWebView, which configures cookies, settings and the two clients before loading the URL. Both
 * clients hide the overlay when the page finishes, fails or reaches half progress, and a failure
 * also posts "onApiFailure" on the default EventBus. Link taps inside the page go to other apps,
 * so the WebView stays on the first page.
 */
package com.jaltanor.android.controller.activity.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.os.bundleOf

import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.NetworkUtils
import com.jaltanor.android.utils.UserDataUtils

import kotlinx.android.synthetic.main.activity_detail_web.*

import org.greenrobot.eventbus.EventBus

class DetailWebActivity : BaseActivity() {

    /**
     * Filled in initContent before initWebView reads it; stays empty when the bundle has no
     * "intent_content".
     */
    private var url = ""
    /**
     * Sent as plain text by the share button; when it is empty the button is hidden.
     */
    private var shareContent = ""
    /**
     * Used only as the "author" parameter of the share analytics event.
     */
    private var author = ""

    override fun getLayoutResId() = R.layout.activity_detail_web

    /**
     * Only called from initContent after url is set and only when the network is available.
     */
    private fun initWebView() {
        CookieSyncManager.createInstance(this)
        CookieSyncManager.getInstance().startSync()
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are set per WebView, so this call needs the webView instance, unlike
        // the global setAcceptCookie above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView?.webViewClient = webViewClient
        webView?.webChromeClient = webChromeClient
        webView?.overScrollMode = View.OVER_SCROLL_NEVER
        webView?.isVerticalScrollBarEnabled = false
        webView?.isHorizontalScrollBarEnabled = false
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.javaScriptEnabled = true
        // With LOAD_NO_CACHE every load goes to the network.
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.loadUrl(url)
    }

    /**
     * Property initializers run at construction, so both clients exist before initContent calls
     * initWebView.
     */
    private val webViewClient = object : WebViewClient() {

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // Swaps the failed page for about:blank, hides the overlay and posts a plain string
            // event for whatever subscribers handle API failures.
            view?.loadUrl("about:blank")
            view_loading?.visibility = View.GONE
            EventBus.getDefault().post("onApiFailure")
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // super is not called, so the default cancel does not happen here. Proceeding or
            // cancelling is left to DialogUtils with this handler.
            DialogUtils.webViewSSLErrorHandler(this@DetailWebActivity, handler)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view_loading?.visibility = View.GONE
        }

        /* links inside the page are opened outside the app */
        override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
            // A null request returns false and lets the WebView load the URL normally.
            val url = req?.url ?: return false
            val intent = Intent(Intent.ACTION_VIEW, url)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // When no app can open the URI it is only logged. The method still returns true,
                // so the page stays where it was.
                LogUtils.println("DetailWebActivity => no handler for $url")
            }
            // true stops the WebView from loading the link itself.
            return true
        }
    }

    private val webChromeClient = object : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Hides the overlay once progress reaches 50, without waiting for onPageFinished. At
            // 30 it stays; at 50 it goes. The visibility check skips repeated sets on later
            // progress calls.
            if (newProgress >= 50 && view_loading != null && view_loading.visibility != View.GONE)
                view_loading?.visibility = View.GONE
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {

        // The two flags become the second and third arguments of initNavBarStatus. The notice
        // title gives (false, true), the jskx tab title gives (false, false), and any other title,
        // including null, gives (true, true).
        val isNoticeOrJSKX = when (intentBundle.getString("intent_title")) {
            resources.getString(R.string.notice) ->
                Pair(first = false, second = true)
            resources.getString(R.string.tab_text_jskx) ->
                Pair(first = false, second = false)
            else ->
                Pair(first = true, second = true)
        }
        initNavBarStatus(true, isNoticeOrJSKX.first, isNoticeOrJSKX.second)
        setAppTitle(intentBundle.getString("intent_title") ?: "")
        url = intentBundle.getString("intent_content") ?: ""
        shareContent = intentBundle.getString("share_content") ?: ""
        author = intentBundle.getString("author") ?: ""
        LogUtils.println("DetailWebActivity => $url")
        // Even a null listener makes the view clickable, so while it is visible the overlay takes
        // taps meant for views beneath it.
        view_loading.setOnClickListener(null)
        // Offline, both views are hidden and no page is loaded. Nothing here retries later.
        if (NetworkUtils.isAvailable) {
            view_loading?.visibility = View.VISIBLE
            webView?.visibility = View.VISIBLE
            initWebView()
        } else {
            view_loading?.visibility = View.GONE
            webView?.visibility = View.GONE
        }
        btn_share?.visibility = if (shareContent.isNotEmpty()) View.VISIBLE else View.GONE
        btn_share?.clickWithTrigger {
            // The event name depends on the title and guest state. For example, the tab_text_cjzb
            // title with a guest user gives "strategy_article_share_visitor". Unmatched titles
            // send an empty name.
            AnalyticsUtils.onEvent(when (intentBundle.getString("intent_title")) {
                getString(R.string.tab_text_cjzb) ->
                    if (UserDataUtils.isGuest) "strategy_article_share_visitor" else "strategy_article_share_member"
                getString(R.string.tab_text_ztyj) ->
                    if (UserDataUtils.isGuest) "discuss_article_share_visitor" else "discuss_article_share_member"
                getString(R.string.txt_article_expert) ->
                    if (UserDataUtils.isGuest) "experts_article_share_visitor" else "experts_article_share_member"
                else ->
                    ""
            }, bundleOf("detail" to url, "author" to author, "user_type" to if (UserDataUtils.isGuest) "visitor" else "member"))
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, shareContent)
            intent.type = "text/plain"
            // A null chooser title leaves the chooser's heading to the system.
            startActivity(Intent.createChooser(intent, null))
        }
    }
}
