/*
 * Shows the deposit selection list and fetches the deposit terms and conditions in the background.
 * initContent logs an analytics event, stores this screen in the companion instance, sets the
 * title and navigation bar, starts the terms request, and then attaches the layout manager and
 * DepositSelectAdapter to the recycler. The request shows a loader and posts the user's language.
 * On status 0 it decrypts the reply into tac. On failure it posts "onApiFailure" to the default
 * EventBus. tac stays null until a successful reply arrives, so any reader of it must handle null.
 */
package com.jaltanor.android.controller.activity.transaction

import android.os.Bundle

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.DepositSelectAdapter
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.CustomLinearLayoutManager

import kotlinx.android.synthetic.main.activity_deposit_select.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DepositSelectActivity : BaseActivity() {
    companion object {
        /**
         * Points at the last screen whose initContent ran, until it is destroyed, so other classes can reach it.
         */
        var instance: DepositSelectActivity? = null
    }

    /**
     * Set only by getTermsAndConditions when the reply status is 0. It stays null before the
     * reply, after a failure, or when the status is anything else.
     */
    public var tac: JsonModel.DepositTermsAndConditions? = null

    override fun getLayoutResId(): Int? {
        return R.layout.activity_deposit_select
    }

    override fun initContent(savedInstanceState: Bundle?) {
        AnalyticsUtils.onEvent("deposit_s2_page_member")
        instance = this
        setAppTitle(getString(R.string.bottommenu_text_ck))
        initNavBarStatus(true, true, true)

        // Only enqueued here, so the adapter is attached and can draw before tac holds a value.
        getTermsAndConditions()

        // layoutManager
        val layoutManager = CustomLinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        // adapter
        recyclerView.setHasFixedSize(true)
        val depositSelectAdapter = DepositSelectAdapter(this)
        recyclerView.adapter = depositSelectAdapter
        // Keeps up to 100 off-screen item views so they are not rebound while scrolling.
        recyclerView.setItemViewCacheSize(100)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the field only while it still points at this screen, so destroying an older
        // screen does not null out a newer one that already replaced it.
        if (instance === this) {
            instance = null
        }
    }

    private fun getTermsAndConditions() {
        LoadingUtils.show(this)

        // falls back to "sc" when the user has no language set
        val lang: String = UserDataUtils.model().lang ?: "sc"

        val req = JsonModel.Request(lang = lang)
        val body = APIUtils.postData(req)

        APIUtils.apiService.getDepositTermsAndConditions(body).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, resp: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                // A null body or any status other than 0 leaves tac unchanged, and the loader is
                // still hidden.
                if (resp.body()?.status == 0) {
                    tac = EncryptUtil.responseDecrypt(resp, JsonModel.DepositTermsAndConditions::class.java)
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                // The failure is sent as a plain string event on the default bus, for whichever
                // subscriber matches "onApiFailure".
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }
}
