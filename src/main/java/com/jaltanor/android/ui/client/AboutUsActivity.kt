/*
 * Shows the about-us screen. onCreate inflates the layout and binds the content block and toolbar
 * into a MineFragmentBinding. It then sets up the veiled recycler and requests the about-us data
 * with the stored token, handing the call a NewsTickerBinding built from this activity and 14.
 * onStart records the screen for analytics only when the tracked current page changes.
 */
package com.jaltanor.android.ui.client

import common.AreaChartEditorAddBinding
import layouts.MineFragmentBinding
import toolbar.ToolbarBinding
import base.BaseActivity
import news.NewsTickerBinding
import views.ViewFinder

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.ui.base.CustomLinearLayoutManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.skydoves.androidveil.VeilRecyclerFrameView
import com.umeng.analytics.MobclickAgent

import prefs.AppPrefs

import network.ApiClient

import analytics.AnalyticsTracker
import params.EventParams

class AboutUsActivity : BaseActivity() {

  lateinit var binding: MineFragmentBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = layoutInflater.inflate(2131492892, null, false)
    // missingId names the view whose lookup failed. It starts at the content view's ID and
    // switches to the toolbar's ID only after the content view is found, so the exception below
    // always reports the first absent view.
    var missingId = 2131296972
    val contentView = ViewFinder.findChildViewById(view, 2131296972)
    if (contentView != null) {
      val content = AreaChartEditorAddBinding.bind(contentView)
      val toolbarView = ViewFinder.findChildViewById(view, 2131297287)
      if (toolbarView != null) {
        val toolbar = ToolbarBinding.bind(toolbarView)
        val layout = view as RelativeLayout
        // The content binding is stored first and the toolbar second; the casts below depend on
        // that order.
        binding = MineFragmentBinding(layout, content, toolbar, 23)
        setContentView(layout)
        setupToolbar(binding.second as ToolbarBinding, getString(R.string.settings_about_us))
        setupToolbarButtons(binding.second as ToolbarBinding, isDrawerOpen = true, hasMenu = false)
        (binding.first as AreaChartEditorAddBinding).let {
          (it.refreshLayout as SmartRefreshLayout).apply {
            B = false
            i0 = true
            C = false
          }
          (it.recycler as VeilRecyclerFrameView).apply {
            VeilRecyclerFrameView.c(this, R.layout.view_veil_layout_big, false, 6)
            setLayoutManager(CustomLinearLayoutManager(this@AboutUsActivity))
            a(10)
            val recyclerView: RecyclerView = getRecyclerView()
            // Item animations and overscroll effects are turned off. setHasFixedSize(true) tells
            // RecyclerView that adapter changes will not resize it, so it can skip relayout of
            // itself.
            recyclerView.itemAnimator = null
            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            recyclerView.clipToPadding = false
            recyclerView.setHasFixedSize(true)
            e()
          }
        }
        ApiClient.service().getAboutUs(AppPrefs.token(null)).T(
            NewsTickerBinding(
                this@AboutUsActivity,
                14,
            ),
        )
        return
      }
      missingId = 2131297287
    }
    throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
  }

  override fun onStart() {
    super.onStart()
    // A restart of the same screen logs no second screen_view. Only when the page changes is the
    // previous non-empty page ended in Umeng, the new one stored, logged and started.
    if (App.currentPage != "about_us") {
      if (!App.currentPage.isNullOrEmpty()) {
        MobclickAgent.onPageEnd(App.currentPage)
      }
      App.currentPage = "about_us"
      AnalyticsTracker.getInstance().logEvent(
          EventParams.bundleOf("screen_name", "about_us", "screen_class", "about_us"),
          "screen_view",
      )
      MobclickAgent.onPageStart("about_us")
    }
  }
}
