/*
 * Shows an about screen: onCreate binds the toolbar and four text views by hand, then fills them
 * with a fixed version string and the device brand (upper-cased), model and Android release taken
 * from Build. onStart reports the page as "app_info" to both analytics services, but only when the
 * recorded current page is a different one.
 */
package com.jaltanor.android.ui.client

import A.AreaChartEditorBinding
import J7.ViewFinder
import R4.ToolbarBinding
import U4.BaseActivity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.umeng.analytics.MobclickAgent
import x1.EventParams
import N3.AnalyticsTracker

class VersionActivity : BaseActivity() {

    lateinit var binding : AreaChartEditorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(2131492925, null, false)
        // id is set before each lookup, so the exception below names the first view that is
        // missing.
        var id = 2131297287
        val toolbarView = ViewFinder.findChildViewById<View>(view, 2131297287)
        if (toolbarView != null) {
            val toolbar = ToolbarBinding.bind(toolbarView)
            id = 2131297318
            val versionText = ViewFinder.findChildViewById<TextView>(view, 2131297318)
            if (versionText != null) {
                id = 2131297399
                val brandText = ViewFinder.findChildViewById<TextView>(view, 2131297399)
                if (brandText != null) {
                    id = 2131297400
                    val modelText = ViewFinder.findChildViewById<TextView>(view, 2131297400)
                    if (modelText != null) {
                        id = 2131297408
                        val releaseText = ViewFinder.findChildViewById<TextView>(view, 2131297408)
                        if (releaseText != null) {
                            val root = view as LinearLayout
                            // Slots: second is the toolbar, and third to sixth are the version,
                            // brand, model and release texts in that order.
                            binding = AreaChartEditorBinding(root, toolbar, versionText, brandText, modelText, releaseText)
                            setContentView(root)

                            setupToolbar(binding.second as ToolbarBinding, getString(R.string.homepage_active_app_about))
                            setupNavigation(binding.second as ToolbarBinding, showBack = true, showMenu = false)

                            (binding.third as TextView).text = "2.0.0"
                            (binding.fourth as TextView).text = Build.BRAND.uppercase()
                            (binding.fifth as TextView).text = Build.MODEL
                            (binding.sixth as TextView).text = Build.VERSION.RELEASE
                            return
                        }
                    }
                }
            }
        }
        // Reached only when a required view was not found.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    override fun onStart() {
        super.onStart()
        // Starting this screen again while it is already the current page logs nothing. Otherwise
        // the previous page is ended before this one starts, and a screen_view is logged.
        if (App.currentPage != "app_info") {
            if (!App.currentPage.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentPage)
            }
            App.currentPage = "app_info"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.create(
                    "screen_name", "app_info",
                    "screen_class", "app_info"
                ), "screen_view"
            )
            MobclickAgent.onPageStart("app_info")
        }
    }

}
