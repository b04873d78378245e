/*
 * Hosts a live stream page in a WebView whose URL comes from the launching intent's "content"
 * extra. onCreate inflates the layout, checks for each required view, wires the cookie settings,
 * the WebView clients and the toolbar, then loads the page. The chrome client drives
 * toggleCustomView to move a fullscreen video view in and out of the overlay container.
 * onBackPressed and onStart share the customView field and the global App.currentScreen with that
 * flow.
 */
package com.jaltanor.android.ui.client

import analytics.AnalyticsTracker
import base.BaseActivity
import common.ActivityBinding
import databinding.ToolbarBinding
import listener.LiveStreamChromeClient
import listener.LiveStreamWebViewClient
import util.EventParams
import views.ViewFinder
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.umeng.analytics.MobclickAgent

/**
 * The binding's slots hold the fullscreen container in first, the toolbar binding in second and
 * the WebView in third, so the casts below depend on that order.
 */
class LiveStreamActivity : BaseActivity() {

    lateinit var binding: ActivityBinding

    /**
     * Non-null only while a fullscreen custom view is shown; both toggleCustomView and
     * onBackPressed use it as the fullscreen flag.
     */
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    val webViewClient = LiveStreamWebViewClient(this, 1)
    val chromeClient = LiveStreamChromeClient(this, 1)

    /**
     * Enters fullscreen when isFullscreen is true by adding the view to the overlay container and
     * forcing landscape. Leaves it otherwise by removing the view, notifying the stored callback
     * and releasing the orientation lock.
     */
    fun toggleCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, isFullscreen: Boolean) {
        if (isFullscreen) {
            // A second enter request while one view is already shown is ignored, so the first view
            // and its callback are kept.
            if (customView != null) {
                return
            }
            customView = view
            customViewCallback = callback
            (binding.first as FrameLayout).visibility = View.VISIBLE
            (binding.first as FrameLayout).addView(customView)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            // Exiting when nothing is shown is a no-op, so repeated hide requests are harmless.
            if (customView == null) {
                return
            }
            (binding.first as FrameLayout).visibility = View.GONE
            (binding.first as FrameLayout).removeView(customView)
            // The WebView is told the custom view is gone only after it has been detached from the
            // container.
            customViewCallback?.onCustomViewHidden()
            customView = null
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onBackPressed() {
        // While fullscreen, back goes to the chrome client's onHideCustomView instead of leaving
        // the activity.
        if (customView != null) {
            chromeClient.onHideCustomView()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_live_stream, null, false)
        // missingId is moved forward before each lookup, so the exception at the end names the
        // first view that was not found. For example, if the container exists but the toolbar does
        // not, it names R.id.toolbar.
        var missingId = R.id.layout_full_screen
        val container = ViewFinder.findChildViewById(view, R.id.layout_full_screen) as FrameLayout?
        if (container != null) {
            missingId = R.id.toolbar
            val toolbarView = ViewFinder.findChildViewById(view, R.id.toolbar)
            if (toolbarView != null) {
                val toolbar = ToolbarBinding.bind(toolbarView)
                missingId = R.id.web_view
                val webView = ViewFinder.findChildViewById(view, R.id.web_view) as WebView?
                if (webView != null) {
                    val root = view as RelativeLayout
                    binding = ActivityBinding(root, container, toolbar, webView, 10)
                    setContentView(root)

                    // Cookies, including third-party ones for this WebView, are enabled before any
                    // page is loaded.
                    CookieSyncManager.createInstance(this)
                    CookieSyncManager.getInstance().startSync()
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(binding.third as WebView, true)
                    (binding.third as WebView).webViewClient = webViewClient
                    (binding.third as WebView).webChromeClient = chromeClient
                    (binding.third as WebView).apply {
                        overScrollMode = View.OVER_SCROLL_NEVER
                        isVerticalScrollBarEnabled = false
                        isHorizontalScrollBarEnabled = false
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = true
                        settings.domStorageEnabled = true
                        settings.javaScriptEnabled = true
                        settings.cacheMode = WebSettings.LOAD_NO_CACHE
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        // With the default of an empty string, a missing extra does not throw
                        // here.
                        loadUrl(extras().getString("content", ""))
                    }

                    setToolbarTitle(binding.second as ToolbarBinding, getString(R.string.live))
                    setToolbarOptions(binding.second as ToolbarBinding,
                        visibility = true,
                        dialog = true
                    )
                    return
                }
            }
        }
        // Only reached when one of the nested lookups returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()
        // Logging runs only when the screen changes, so returning to this activity from the
        // background does not log a second screen view. A non-empty previous screen is closed in
        // MobclickAgent before this one is opened.
        if (App.currentScreen != "live") {
            App.currentScreen?.let {
                if (it.isNotEmpty()) {
                    MobclickAgent.onPageEnd(App.currentScreen)
                }
            }
            App.currentScreen = "live"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.bundleOf("screen_name", "live", "screen_class", "live"),
                "screen_view"
            )
            MobclickAgent.onPageStart(App.currentScreen)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
