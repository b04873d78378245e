/*
 * Shows an information page in a web view, chosen by the intent extras. When the "activity" extra
 * is "login", it picks a day or night background by the current hour and loads the "url" extra
 * into the second web view. Otherwise the integer "TAG" extra picks a title and content for the
 * first web view. Tags 1, 2 and 4 show HTML text read from a JSON config; tag 3 loads a URL from
 * APIUtils. After loading, a one-shot timer scrolls both web views back to the top.
 */
package com.jaltanor.android.controller.activity.information

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.StorageUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import kotlinx.android.synthetic.main.activity_tac.*
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class TACActivity: BaseActivity() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_tac
    }

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, true, true)

        var isLogin = false
        if (intentBundle.getString("activity", "") == "login") {
            isLogin = true
        }

        if (isLogin) {
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

            // Day background between 06:00 and 17:59, night background otherwise
            rootView.background = ContextCompat.getDrawable( this,
                if (hour < 18 && hour > 5) R.drawable.bg_day
                else R.drawable.bg_night )

            view_tac_2.visibility = View.VISIBLE

            setAppTitle(resources.getString(R.string.txt_syzc))

            initWebView(url = intentBundle.getString("url", ""))
        }
        else {
            view_webview_1.visibility = View.VISIBLE
            val tag = intentBundle.getInt("TAG", 0)

            var title = ""

            // Any TAG other than 1 to 4, including the default 0, returns here. The title is never
            // set and the first web view stays visible but empty.
            when(tag) {
                1-> title = resources.getString(R.string.txt_bazx)
                2-> title = resources.getString(R.string.txt_fxts)
                3-> title = resources.getString(R.string.txt_syzc)
                4-> title = resources.getString(R.string.txt_mzsm)
                else-> return
            }

            setAppTitle(title)

            initWebView(tag = tag)
        }
    }

    /**
     * A non-null tag takes priority over url. A null or empty url loads nothing, yet the scroll
     * timer below still runs.
     */
    private fun initWebView(tag: Int? = null, url: String? = null) {
        if (tag != null) {

            // Tag 3 is a URL, loaded directly with only a 12dp bottom margin. The other tags are
            // inline HTML, given 12dp margins on every side.
            if (tag == 3) {
                val layoutParams = view_webview_1?.layoutParams as? RelativeLayout.LayoutParams
                layoutParams?.topMargin = 0.toDpInPx(this)
                layoutParams?.bottomMargin = 12.toDpInPx(this)
                layoutParams?.marginStart = 0.toDpInPx(this)
                layoutParams?.marginEnd = 0.toDpInPx(this)
                view_webview_1?.layoutParams = layoutParams

                view_webview_1?.loadUrl(getTac(tag) ?: "")
            }
            else {
                val layoutParams = view_webview_1?.layoutParams as? RelativeLayout.LayoutParams
                layoutParams?.topMargin = 12.toDpInPx(this)
                layoutParams?.bottomMargin = 12.toDpInPx(this)
                layoutParams?.marginStart = 12.toDpInPx(this)
                layoutParams?.marginEnd = 12.toDpInPx(this)
                view_webview_1?.layoutParams = layoutParams

                // A null result from getTac is turned into an empty page rather than passed to the
                // web view.
                view_webview_1?.loadDataWithBaseURL("about:blank", getTac(tag) ?: "", "text/html", "utf-8", null)
            }

            view_webview_1?.setBackgroundColor(Color.TRANSPARENT)

            view_webview_1?.settings?.javaScriptEnabled = true
        }
        else if (url != null && url.isNotEmpty()) {
            view_webview_2?.loadUrl(url)
            view_webview_2?.setBackgroundColor(Color.TRANSPARENT)
            view_webview_2?.settings?.javaScriptEnabled = true
        }

        // The timer task runs on a background thread, so the scroll is posted to the UI thread.
        // The task cancels its own timer, so it fires only once, 500 ms after scheduling.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() { timer.cancel(); runOnUiThread { view_webview_1?.scrollTo(0, 0); view_webview_2?.scrollTo(0, 0) } }}, 500)
    }

    private fun getTac(tag: Int): String? {
        var json: String? = StorageUtils.InternalStorage.readFileData( this, "apps_config.json" )

        // Fall back to the bundled config when no stored copy exists
        if (json.isNullOrEmpty()) {
            json = resources.openRawResource(R.raw.apps_config).bufferedReader().use { it.readText() }
        }

        val appsConfig = Gson().fromJson( json, JsonModel.AppsConfig::class.java )

        // A lang of "tc" selects the _tc field and any other lang selects the _sc field. For
        // example, tag 2 with lang "sc" returns riskWarning_sc.
        when(tag) {
            1-> {
                return when(UserDataUtils.model().lang) {
                    "tc"-> appsConfig.securityInformation_tc
                    else-> appsConfig.securityInformation_sc
                }
            }
            2-> {
                return when(UserDataUtils.model().lang) {
                    "tc"-> appsConfig.riskWarning_tc
                    else-> appsConfig.riskWarning_sc
                }
            }
            3-> {
                return APIUtils.getPrivacyPolicyURL()
            }
            4-> {
                return when(UserDataUtils.model().lang) {
                    "tc"-> appsConfig.disclaimer_tc
                    else-> appsConfig.disclaimer_sc
                }
            }
        }

        // Reached only for a tag outside 1 to 4, which initContent already filters out before
        // calling initWebView.
        return ""
    }
}
