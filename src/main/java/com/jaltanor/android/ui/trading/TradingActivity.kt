/*
 * Opens the live or demo trading screen, chosen by the "type" extra, and works out which trading
 * terminal host to request. onCreate binds the toolbar and web view, shows a loading dialog kept
 * in the shared LoadingDialogHolder and then calls loadTerminalUrls. That method reads the stored
 * app config and takes the matching mt5 host list. It then queries the terminal JSON of each host,
 * or only of the saved host when that host is in the list, through TerminalJsonCallback.
 * requestTradeUrl sends a single trade-URL request whose reply goes to TradeUrlCallback, and
 * tradeUrl records that it has already run.
 */
package com.jaltanor.android.ui.trading

import analytics.AnalyticsTracker
import api.ApiClient
import api.ApiClientFactory
import base.BaseActivity
import bindings.ActivityBinding
import json.JsonParser
import loading.LoadingDialogHolder
import params.EventParams
import prefs.AppPrefs
import tradeflow.TerminalJsonCallback
import tradeflow.TradeUrlCallback
import views.ToolbarBinding
import viewutils.ViewLookup
import web.LiveStreamWebViewClient

import android.os.Bundle
import android.webkit.WebView
import android.widget.RelativeLayout

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import com.jaltanor.android.utils.api.APIService
import com.umeng.analytics.MobclickAgent

class TradingActivity : BaseActivity() {

    lateinit var binding: ActivityBinding
    var terminalUrls: List<String>? = null
    /**
     * Null until requestTradeUrl runs; any non-null value, even an empty string, blocks later
     * requests.
     */
    var tradeUrl: String? = null
    var retryCount = 0

    companion object {
        const val DEFAULT_VALUE = 0
    }

    val clickListener = LiveStreamWebViewClient(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(2131492923, null, false)
        // Id of the first required child view that could not be found
        var missingId = 2131297287
        // missingId moves to the web view id only after the toolbar is found, so the throw names
        // the toolbar when it is missing and otherwise the web view.
        val toolbarView = ViewLookup.findChildViewById(view, 2131297287)
        if (toolbarView != null) {
            val toolbar = ToolbarBinding.bind(toolbarView)
            val webView = ViewLookup.findChildViewById(view, 2131297519) as WebView?
            if (webView != null) {
                val layout = view as RelativeLayout
                binding = ActivityBinding(layout, toolbar, webView, 13)
                setContentView(layout)
                // A missing extra defaults to "", which selects the demo title, the same as any
                // type other than "trading".
                setToolbarTitle(
                    binding.secondaryView as ToolbarBinding,
                    getString(
                        if (getExtras().getString("type", "") == "trading")
                            R.string.account_trade
                        else
                            R.string.account_demo_trade
                    )
                )
                setupToolbar(
                    binding.secondaryView as ToolbarBinding,
                    enableBackArrow = false,
                    enableMenu = false
                )
                // Any dialog already held in the shared holder is dismissed before it is replaced,
                // so an earlier one is not left showing.
                LoadingDialogHolder.getInstance().dialog?.dismiss()
                LoadingDialogHolder.getInstance().dialog = LoadingView(this@TradingActivity)
                LoadingDialogHolder.getInstance().dialog?.show()
                loadTerminalUrls()
                return
            }
            missingId = 2131297519
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()
        // Type "trading" gives "trading"; any other value, or no extra at all, gives
        // "demo_trading".
        val screenName = if (getExtras()
                .getString("type", "") == "trading"
        ) "trading" else "demo_trading"
        if (screenName.isNotEmpty() && App.currentScreen != screenName) {
            val previousScreen = App.currentScreen
            if (!previousScreen.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentScreen)
            }
            App.currentScreen = screenName
            AnalyticsTracker.getInstance().logEvent(
                EventParams.bundleOf("screen_name", screenName, "screen_class", screenName),
                "screen_view"
            )
            MobclickAgent.onPageStart(screenName)
        }
    }

    fun loadTerminalUrls() {
        val jsonString = AppPrefs.getAppConfigJson()
        val parser = JsonParser()
        val config = parser.fromJson(JsonModel.AppConfig::class.java, jsonString)
        val mt5 = config.mt5
        // live_url for the "trading" type and demo_url otherwise; a null mt5 section leaves
        // terminalUrls null.
        terminalUrls =
            if (getExtras().getString("type", "") == "trading") mt5?.live_url
            else mt5?.demo_url

        val urls = terminalUrls
        // With no hosts, the trade URL is requested with an empty string, which also sets tradeUrl
        // to "" and so blocks any later requestTradeUrl call.
        if (urls == null || urls.isEmpty()) {
            requestTradeUrl("")
            return
        }
        val currentUrl = terminalUrls
        // The saved host is looked up in the host list; e.g. list [a, b] with saved host b queries
        // only b, flagged true, while saved host c queries both a and b, each flagged false.
        if (currentUrl != null && currentUrl.contains(AppPrefs.getSavedTerminalHost())) {
            val mUrl = AppPrefs.getSavedTerminalHost()
            ApiClientFactory.build(url = "https://$mUrl/", forceLog = false)
                .create(APIService::class.java)
                .getTerminalJson()
                .enqueue(TerminalJsonCallback(this, mUrl ?: "", true))
        } else {
            terminalUrls?.forEach {
                // Each host gets its own client, with that host as base URL and logging not
                // forced.
                ApiClientFactory.build(url = "https://$it/", forceLog = false)
                    .create(APIService::class.java)
                    .getTerminalJson()
                    .enqueue(TerminalJsonCallback(this, it, false))
            }
        }
    }

    fun requestTradeUrl(mt5Url: String) {
        // Only the first call goes through; any later call returns here because tradeUrl is
        // already set.
        if (tradeUrl != null) return
        //地址只需请求过一次,避免重复请求
        tradeUrl = mt5Url
        val req = JsonModel.ReqTradingUrl(mt5Url)
        val body = ApiClient.buildRequest(req)
        // TradeUrlCallback receives the host that was sent, along with this activity.
        ApiClient.service(null).clientTradeUrl(body).enqueue(TradeUrlCallback(mt5Url, this))
    }


}
