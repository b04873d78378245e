/*
 * Displays a web page whose address comes from the launching intent, in a WebView from the
 * activity_detail_web layout. initContent sets the status bar and title, reads the address and
 * calls initWebView. initWebView sets up cookies and WebView settings, installs the two clients
 * below and starts the load. A loading overlay is shown at the start and is hidden by whichever
 * comes first: the page finishing or progress reaching 50 percent. The WebView's state is saved
 * along with the activity's instance state.
 */
package com.jaltanor.android.controller.activity

import android.annotation.SuppressLint
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.LayoutRes

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.utils.DialogUtils
import kotlinx.android.synthetic.main.activity_detail_web.*

/**
 * 网页加载
 */
class LiveActivity : BaseActivity() {

    // 网页连接
    private var url: String = ""

    @LayoutRes
    override fun getLayoutResId(): Int? = R.layout.activity_detail_web

    // A missing "intent_content" extra falls back to an empty string, so url stays non-null when
    // it is passed to loadUrl.
    override fun initContent(savedInstanceState: Bundle?) {
        // 初始化沉浸式状态栏
        initNavBarStatus(true,
                false,
                false)

        // 设置页面标题
        setAppTitle(getString(R.string.tab_text_jskx))

        // 获取网页链接
        url = intentBundle.getString("intent_content") ?: ""

        // 初始化 webView
        initWebView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView writes its back/forward history into the bundle before the superclass saves
        // the rest.
        webView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // 加载界面处理
        view_loading?.visibility = View.VISIBLE

        // 分享按钮
        btn_share?.visibility = View.GONE

        // Cookie 同步
        CookieSyncManager.createInstance(this)
        // Cookies are accepted in general, and third-party cookies are allowed for this one
        // WebView.
        CookieSyncManager.getInstance().startSync()
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // 初始化 webViewClient
        webView?.webViewClient = webViewClient

        // 初始化 webChromeClient
        webView?.webChromeClient = webChromeClient

        // 隐藏 overScroll
        webView?.overScrollMode = View.OVER_SCROLL_NEVER

        // 隐藏滚动条
        webView?.isVerticalScrollBarEnabled = false
        webView?.isHorizontalScrollBarEnabled = false

        // 自适应网页窗口宽高
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true

        // 开启 DOM Storage
        webView?.settings?.domStorageEnabled = true

        // 支持Js
        webView?.settings?.javaScriptEnabled = true

        // 不使用缓存
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE

        // 支持混合加载模式，允许https页面加载http图片
        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // 加载网页
        webView?.loadUrl(url)
    }

    private val webViewClient = object : WebViewClient() {
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // The handler is passed straight to DialogUtils, and the superclass is not called;
            // this client itself neither proceeds with nor cancels the load.
            DialogUtils.webViewSSLErrorHandler(this@LiveActivity, handler)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Hides the overlay when loading ends, in case progress never reported 50 or more.
            view_loading?.visibility = View.GONE
        }
    }

    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Example: progress 30 keeps the overlay, and 50 or more hides it. The inner check
            // skips the call when the overlay is already gone, since later progress updates keep
            // arriving.
            if (newProgress >= 50) {
                if (!(view_loading != null && view_loading.visibility == View.GONE)) {
                    view_loading?.visibility = View.GONE
                }
            }
        }
    }

}
