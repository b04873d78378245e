/*
 * Shows a terms panel whose accept button only works after a five-second countdown, then opens a
 * trading web page for the current guest or member. Accepting probes every configured terminal
 * host at once. The first host that returns terminal data, or an empty host once every probe has
 * failed, goes to getTradeUrl. getTradeUrl asks the backend for an encrypted trade URL and loads
 * it in the WebView, or shows a maintenance dialog or an error page. Each probe round shares
 * isGetTradeBaseUrl, unavailableCount and webTerminalUrl, and checkUrlAvailable resets them before
 * it sends any probe.
 */
package com.jaltanor.android.controller.fragment

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.HttpDnsUtils
import com.jaltanor.android.utils.KeyboardUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.NetworkUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIService
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.api.RetrofitUtils
import com.jaltanor.android.utils.encryption.EncryptUtil

import kotlinx.android.synthetic.main.fragment_trading.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TradingFragment : BaseFragment() {

    /**
     * Set once the terms are accepted, after which initTac no longer shows the terms panel.
     */
    internal var isTAC: Boolean = false
    /**
     * True once a probe in the current round has won, so later successful probes do not request a
     * second trade URL.
     */
    private var isGetTradeBaseUrl: Boolean = false
    /**
     * Host list of the current round; its size is the number of failures needed before falling
     * back to no specified host.
     */
    private var webTerminalUrl: ArrayList<String>? = null
    private var unavailableCount: Int = 0
    /**
     * Limits web-error recovery to one attempt per 30-second window.
     */
    private var isWebRetried: Boolean = false

    override fun onResume() {
        super.onResume()
        AnalyticsUtils.onPageStart("TradingPage")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    override fun initView() {
        KeyboardUtils.addKeyboardToggleListener(mContext as Activity) { isShown, _ ->
            if (view_blank == null) return@addKeyboardToggleListener
            view_blank.visibility = if (isShown) View.GONE else View.VISIBLE
        }

        // Only guests see the hint; tapping it fetches CMS web URLs and opens the demo form in an
        // external app.
        tv_hint.visibility = if (UserDataUtils.isGuest()) View.VISIBLE else View.GONE
        tv_hint.setHtml()
        tv_hint.clickWithTrigger {
            LoadingUtils.show(mContext)
            APIUtils.cmsSiteService.getWebUrl(
                lang = UserDataUtils.model().lang,
                region = "cn"
            ).enqueue(object : Callback<JsonModel.WebUrl> {
                override fun onResponse(call: Call<JsonModel.WebUrl>, response: Response<JsonModel.WebUrl>?) {
                    LoadingUtils.hide()
                    // With no body or no demo_form_url nothing opens; the loading indicator is
                    // already hidden either way.
                    response?.body()?.demo_form_url?.let { url ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        mContext.startActivity(intent)
                        TransitionUtils.animateSlideUp(mContext)
                    }
                }

                override fun onFailure(call: Call<JsonModel.WebUrl>, t: Throwable) {
                    LoadingUtils.hide()

                    // Failures are announced as the string event "onApiFailure" on the default
                    // EventBus rather than handled here.
                    EventBus.getDefault().post("onApiFailure")
                }
            })
        }

        initTac()
    }

    // Probes every configured terminal host; the first one that answers with terminal data is used
    internal fun checkUrlAvailable() {
        LoadingUtils.show(mContext)
        isGetTradeBaseUrl = false
        unavailableCount = 0

        // Guests probe the demo terminal hosts and members probe the live ones.
        webTerminalUrl = if (UserDataUtils.isGuest()) AppsConfig.get()?.web_terminal_demo_url else AppsConfig.get()?.web_terminal_live_url
        val list = webTerminalUrl
        // With no list at all, probing is skipped and the backend chooses the URL itself.
        if (list.isNullOrEmpty()) {
            getTradeUrl("")
            return
        }
        for (i in list.indices) {
            // A blank entry counts as a failure right away, so the failure counter can still reach
            // the list size.
            if (list[i].isEmpty()) {
                isAvailableUrl(false)
                continue
            }

            RetrofitUtils.getClient("https://${list[i]}/", 5).create(APIService::class.java).getTerminalJson().enqueue(terminalCallback(list[i]))
        }
    }

    private fun terminalCallback(url: String): Callback<JsonModel.WebTerminal> {
        return object : Callback<JsonModel.WebTerminal> {
            override fun onResponse(call: Call<JsonModel.WebTerminal>, response: Response<JsonModel.WebTerminal>) {
                // Any one non-empty field among the four is enough. A null body leaves all four
                // null and counts as a failure.
                if (!response.body()?.signal_server.isNullOrEmpty() ||
                    !response.body()?.company.isNullOrEmpty() ||
                    !response.body()?.key.isNullOrEmpty() ||
                    !response.body()?.token.isNullOrEmpty()) {
                    isAvailableUrl(true, url)
                } else {
                    isAvailableUrl(false)
                }
            }

            override fun onFailure(call: Call<JsonModel.WebTerminal>, t: Throwable) {
                isAvailableUrl(false)
            }
        }
    }

    /**
     * Example with hosts A, B and C: if A fails and B succeeds, getTradeUrl("B") runs once and the
     * counter stops at 1. If all three fail, the third failure makes the counter 3, which equals
     * the size, and getTradeUrl("") runs.
     */
    private fun isAvailableUrl(isAvailable: Boolean, url: String? = null) {
        if (isAvailable && !url.isNullOrEmpty()) {
            LogUtils.println("TradeUrl $url OK")
            if (!isGetTradeBaseUrl) {
                isGetTradeBaseUrl = true

                getTradeUrl(url)
            }
            return
        }
        // Falls back to the default trade URL once every host has failed
        val list = webTerminalUrl
        // The pre-increment counts this failure before comparing. Once any host succeeds, failures
        // can reach at most size − 1, so the fallback cannot also fire.
        if (list != null && ++unavailableCount == list.size) {
            getTradeUrl("")
        }
        LogUtils.println("TradeUrl fail $unavailableCount")
    }

    /**
     * An empty domain sends no specified host. Guests send an empty client_id.
     */
    private fun getTradeUrl(domain: String) {
        val data = JsonModel.ClientGetTradeUrl(
            client_id = if (UserDataUtils.isGuest()) "" else UserDataUtils.model().client_id,
            specified_url = domain
        )
        val encryptData = APIUtils.postData(data)
        APIUtils.apiService.clientGetTradeUrl(encryptData).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                if (response.body()?.status == 0) {
                    // Only status 0 carries an encrypted payload, which is decrypted into a
                    // TradeUrl.
                    val responseData = EncryptUtil.responseDecrypt(response, JsonModel.TradeUrl::class.java)

                    LoadingUtils.hide()
                    // A null decryption result or a null url loads an empty string.
                    initWebView(responseData?.url ?: "")
                } else {
                    LoadingUtils.hide()
                    // Status 99 means maintenance. Any other status, including a missing body,
                    // shows the error page with the server's icon and message lines.
                    if (response.body()?.status == 99) DialogUtils.maintenanceDialog(mContext)
                    else showErrorPage(response.body()?.icon, response.body()?.message)
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()

                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    private val webViewClient = object : WebViewClient() {
        @TargetApi(Build.VERSION_CODES.Q)
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            // HttpDnsUtils gets the first chance to serve each request; a null result falls back
            // to normal WebView loading.
            return HttpDnsUtils.shouldInterceptRequest(request) ?: super.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request returns false so the WebView handles it. Every other link the page
            // opens is handed to an external app, and returning true keeps the WebView on the
            // trading page.
            val uri = request?.url ?: return false
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // With no app able to open the link, it is logged and dropped.
                LogUtils.println("TradingFragment no app for $uri")
            }
            return true
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // Blanks the failed page before fetching a new trade URL with no specified host.
            view?.loadUrl("about:blank")
            // One retry at most every 30 s, so a host that stays down does not reload without end.
            if (isWebRetried) return
            isWebRetried = true
            // Clears the flag after 30 000 ms, so a host that stays down is retried at most once
            // per 30 seconds.
            view?.postDelayed({ isWebRetried = false }, 30_000)
            LoadingUtils.show(mContext)
            getTradeUrl("")
        }
    }

    fun initTac() {
        // Does nothing after acceptance, so the terms panel is not shown again.
        if (isTAC) return

        view_tac?.visibility = View.VISIBLE
        view_error?.visibility = View.GONE
        webView?.visibility = View.GONE

        // The button gets the disabled-look background and only becomes tappable when the
        // countdown finishes.
        btn_accept?.background = ContextCompat.getDrawable(mContext, R.drawable.button_noenabled)
        countDownTimer.start()
    }

    /**
     * Runs for 5000 ms with a tick every 1000 ms.
     */
    private val countDownTimer = object : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            try {
                // Restores the normal background and label and attaches the accept action.
                btn_accept?.background = ContextCompat.getDrawable(mContext, R.drawable.button_normal)
                btn_accept?.text = mContext.getString(R.string.txt_agree_and_accept)
                btn_accept?.clickWithTrigger {
                    // Without a network the tap is ignored and isTAC stays false.
                    if (!NetworkUtils.isAvailable()) return@clickWithTrigger

                    isTAC = true
                    checkUrlAvailable()
                }
            } catch (e: KotlinNullPointerException) {
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Removes any click handler during the countdown so the button cannot be tapped early.
            btn_accept?.setOnClickListener(null)
            // Shows whole seconds rounded up. At 4800 ms left, 4800/1000 + 1 = 5; at 1200 ms left
            // it shows 2.
            btn_accept?.text = String.format(mContext.getString(R.string.txt_agree_and_accept_timing), millisUntilFinished/1000 + 1)
        }
    }

    private fun showErrorPage(iconId: Int?, contentList: ArrayList<String>?) {
        // A response arriving after the view is destroyed is ignored.
        if (view == null) return
        view_tac.visibility = View.GONE
        view_error.visibility = View.VISIBLE
        webView.visibility = View.GONE

        // Server icon ids 1–4 map to drawables. Any other id, or null, passes 0.
        iv_error_icon.setImageResource(when (iconId) {
            1 -> R.drawable.ic_yes
            2 -> R.drawable.ic_alert
            3 -> R.drawable.ic_no
            4 -> R.drawable.ic_clock
            else -> 0
        })

        // Each message line goes on its own row; a null list leaves the text empty.
        tv_error_content.text = TextUtils.join("\n", contentList ?: emptyList<String>())
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(url: String) {
        if (view == null) return
        // The start event is recorded separately for guests and members.
        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "trade_start_visitor" else "trade_start_member")

        view_tac.visibility = View.GONE
        view_error.visibility = View.GONE
        webView.visibility = View.VISIBLE
        CookieSyncManager.createInstance(mContext)
        CookieSyncManager.getInstance().startSync()
        // Accepts first- and third-party cookies for the trading page.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true)
        webView?.webViewClient = webViewClient
        webView?.overScrollMode = View.OVER_SCROLL_NEVER
        webView?.isVerticalScrollBarEnabled = false
        webView?.isHorizontalScrollBarEnabled = false
        webView?.settings?.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            // Scripts and DOM storage are enabled, the cache is never used, and HTTP content
            // inside an HTTPS page is blocked.
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView?.loadUrl(url)
    }
}
