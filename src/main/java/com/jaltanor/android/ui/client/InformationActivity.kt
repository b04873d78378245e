/*
 * Shows a client information screen with ten rows, each wired to RowClickHandler with its own
 * index from 0 to 9. In onStart it logs the screen view and reads App.pendingResponse. A pending
 * "popup" action is shown as a prompt instead of fetching data. Without one, loadClientInfo sends
 * an asynchronous request whose result ClientInfoCallback handles. The pending response is cleared
 * afterwards, so it is consumed only once.
 */
package com.jaltanor.android.ui.client

import R4.InformationBinding
import U4.ActionCallback
import U4.BaseActivity
import V4.ClientInfoCallback
import V4.RowClickHandler
import android.os.Bundle
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.umeng.analytics.MobclickAgent
import i5.DialogHelper
import j5.ApiClient
import x1.EventParams
import N3.AnalyticsTracker

class InformationActivity : BaseActivity() {

    companion object { const val DEFAULT_STATE = 0 }

    lateinit var binding: InformationBinding
    var clientInfo: JsonModel.ResClientInfo? = null

    /**
     * Calls veil.e() and then enqueues the request with an empty JsonModel.Request body; enqueue
     * returns at once and the callback receives the outcome later.
     */
    fun loadClientInfo() {
        binding.veil.e()
        ApiClient.service().clientInfo(ApiClient.toBody(JsonModel.Request()))
            .enqueue(ClientInfoCallback(this))
    }

    override fun onStart() {
        super.onStart()
        if (App.currentPage != "edit_info") {
            if (!App.currentPage.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentPage)
            }
            App.currentPage = "edit_info"
            AnalyticsTracker.instance().track(EventParams.of(
                "screen_name", "edit_info",
                "screen_class", "edit_info",
            ), "screen_view")
            MobclickAgent.onPageStart("edit_info")
        }
        val response = App.pendingResponse
        // Loading is skipped only when the action is "popup"; a null response or any other action
        // fetches fresh data.
        if (response == null || response.action != "popup") loadClientInfo()
        // Runs on every onStart, passing a null action and details when nothing is pending.
        DialogHelper.alertActionPrompt(
            this,
            binding.root,
            response?.action,
            response?.action_details,
            ActionCallback(this, 1)
        )
        // Clearing here means the next onStart neither repeats the prompt nor skips the load.
        App.pendingResponse = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InformationBinding.inflate(layoutInflater).also {
            setContentView(it.root)
            setupToolbar(this, toolbar = it.toolbar, title = getString(R.string.edit_info_title))
            setupNavigation(this, it.toolbar, isBackEnable = true, isCloseEnable = true, isFinishActivity = false, isHomeMenuEnable = false)
            it.veil.e()
            // The rows share one handler class and are told apart only by their index.
            com.bumptech.glide.d_2.m(it.item0, RowClickHandler(this, 0))
            com.bumptech.glide.d_2.m(it.item1, RowClickHandler(this, 1))
            com.bumptech.glide.d_2.m(it.item2, RowClickHandler(this, 2))
            com.bumptech.glide.d_2.m(it.item3, RowClickHandler(this, 3))
            com.bumptech.glide.d_2.m(it.item4, RowClickHandler(this, 4))
            com.bumptech.glide.d_2.m(it.item5, RowClickHandler(this, 5))
            com.bumptech.glide.d_2.m(it.item6, RowClickHandler(this, 6))
            com.bumptech.glide.d_2.m(it.item7, RowClickHandler(this, 7))
            com.bumptech.glide.d_2.m(it.item8, RowClickHandler(this, 8))
            com.bumptech.glide.d_2.m(it.item9, RowClickHandler(this, 9))
        }
    }

}
