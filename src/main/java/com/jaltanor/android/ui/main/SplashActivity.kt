/*
 * Acts as the entry screen. It installs a splash screen and opens a feed deep link directly;
 * otherwise it waits for an "isReady" event before routing to the privacy policy, intro or main
 * screen. Event bus registration and ApiClient.start() happen in onStart, and unregistration
 * happens in onStop, so the activity only hears events while it is started. The navigated flag is
 * shared between the deep-link path in onCreate and onEvent, so only the first of them starts a
 * next screen.
 */
package com.jaltanor.android.ui.main

import strings.StringSplitter

import splash.MineFragmentBinding

import splashcompat.SplashScreenHelper

import common.SplashExitAction

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.jaltanor.android.App
import com.jaltanor.android.ui.first.IntroActivity
import com.jaltanor.android.ui.first.PrivacyPolicyActivity
import com.jaltanor.android.ui.quotes.QuotesFeedDetailActivity
import com.tencent.mmkv.MMKV

import compat.CompatActivity

import prefs.AppPrefs

import network.ApiClient

import collections.CollectionUtilsKt

import org.greenrobot.eventbus.ThreadMode

import eventbus.EventBusHelper
import eventbus.EventSubscriber

class SplashActivity : CompatActivity() {

    /**
     * This flag is set before the first startActivity call on either path and never reset, so a
     * later "isReady" event cannot open a second screen.
     */
    var navigated = false

    companion object {
        const val defaultValue = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 31 and above uses SplashScreenHelper, and older versions use MineFragmentBinding;
        // both are installed and given the same SplashExitAction(19) exit listener.
        val splashScreen: MineFragmentBinding =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SplashScreenHelper(this) else MineFragmentBinding(
                this
            )
        splashScreen.install()

        splashScreen.setOnExitAnimationListener(SplashExitAction(19))

        // Check if there is a deep link intent
        val intent = intent
        intent?.data?.let {
            if (it.scheme?.let { scheme -> StringSplitter.startsWith(scheme, "jaltanor") } == true) {
                it.host?.let { host ->
                    if (StringSplitter.startsWith(host, "feed")) {
                        // App.isLaunching is cleared here as well, because this path does not go
                        // through the readiness check in onEvent.
                        App.isLaunching = false
                        navigated = true
                        val displayQuotationIntent = Intent(this, QuotesFeedDetailActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("type", CollectionUtilsKt.getOrNull(0, it.pathSegments) ?: "")
                        bundle.putString("id", CollectionUtilsKt.getOrNull(1, it.pathSegments) ?: "")
                        displayQuotationIntent.putExtra("intent_data", bundle)
                        startActivity(displayQuotationIntent)
                        finish()
                    }
                }
            }
        }
    }

    @EventSubscriber(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        if (state == "isReady") {
            App.instance.let {

                val getClientConfig = AppPrefs.getClientConfig()
                val isClientConfig: Boolean = getClientConfig.isNullOrEmpty()

                val getAppConfig = AppPrefs.getAppConfig()
                val isAppConfig: Boolean = getAppConfig.isNullOrEmpty()

                val getLanguageJson = AppPrefs.getLanguageJson()
                val isLanguageJson: Boolean = getLanguageJson.isNullOrEmpty()

                val getStaticData = (AppPrefs.getStore().mmkv as MMKV).decodeString("staticData", "")
                val isStaticData: Boolean = getStaticData.isNullOrEmpty()

                AppPrefs.getAppConfigJson()

                // Each of the four stored values must be non-empty and its matching ready flag
                // must be set, along with the start, account, symbol and API flags. If any one is
                // missing, this event does nothing, and only a later "isReady" event can try
                // again.
                if (App.isStartReady &&
                    (!AppPrefs.getClientConfig().isNullOrEmpty() && App.isClientConfigReady) &&
                    (!AppPrefs.getAppConfig().isNullOrEmpty() && App.isAppConfigReady) &&
                    (!AppPrefs.getLanguageJson().isNullOrEmpty() && App.isLanguageReady) &&
                    (!(AppPrefs.getStore().mmkv as MMKV).decodeString("staticData", "").isNullOrEmpty() && App.isStaticDataReady) &&
                    App.isAccountReady && App.isSymbolReady && App.isApiReady
                ) {
                    App.isLaunching = false
                    if (!navigated) {
                        navigated = true
                        // The routing order is the privacy policy until it is accepted, then the
                        // intro until it is accepted, then the main screen. finishAffinity then
                        // also finishes the activities below this one in the task that share its
                        // affinity.
                        if (!(AppPrefs.getStore().mmkv as MMKV).a("isAcceptedPrivacyPolicy")) {
                            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
                        } else if (!(AppPrefs.getStore().mmkv as MMKV).a("isAcceptedIntro")) {
                            startActivity(Intent(this, IntroActivity::class.java))
                        } else {
                            startActivity(Intent(this, MainActivity::class.java))
                        }
                        finishAffinity()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A failing register is dropped so onStart continues, and ApiClient.start() runs on every
        // start, not only the first.
        try {
            EventBusHelper.getDefault().register(this)
        } catch (e: Exception) {
        }
        ApiClient.start()
    }

    override fun onStop() {
        super.onStop()
        try {
            EventBusHelper.getDefault().unregister(this)
        } catch (e: Exception) {
        }
    }
}
