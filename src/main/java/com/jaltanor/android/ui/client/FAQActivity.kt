/*
 * Shows the FAQ screen. onCreate binds the toolbar and veiled recycler into a MineFragmentBinding
 * and sets up the list. It then requests FAQ data with a role of "guest" or "client" plus the
 * stored token, passing FaqCallback for this activity. onStart logs the screen once per change of
 * the tracked current page.
 */
package com.jaltanor.android.ui.client

import layouts.MineFragmentBinding
import toolbar.ToolbarBinding
import base.BaseActivity
import callbacks.FaqCallback
import views.ViewFinder

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.ui.base.CustomLinearLayoutManager
import com.skydoves.androidveil.VeilRecyclerFrameView
import com.umeng.analytics.MobclickAgent

import prefs.AppPrefs

import network.ApiClient

import analytics.AnalyticsTracker
import params.EventParams

class FAQActivity : BaseActivity() {

  lateinit var binding: MineFragmentBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = layoutInflater.inflate(2131492899, null, false)
    // missingId starts at the toolbar's ID and switches to the recycler's only after the toolbar
    // is found, so the exception names the first absent view.
    var missingId = 2131297287
    val toolbarView = ViewFinder.findChildViewById(view, 2131297287)
    if (toolbarView != null) {
      val toolbar = ToolbarBinding.bind(toolbarView)
      val veilView = ViewFinder.findChildViewById(view, 2131297482) as VeilRecyclerFrameView?
      if (veilView != null) {
        val layout = view as RelativeLayout
        // The toolbar is stored first and the veil view second, matching the casts below.
        binding = MineFragmentBinding(layout, toolbar, veilView, 25)
        setContentView(layout)
        setupToolbar(binding.first as ToolbarBinding, getString(R.string.drawer_faq))
        setupToolbarButtons(binding.first as ToolbarBinding, isDrawerOpen = true, hasMenu = false)
        (binding.second as VeilRecyclerFrameView).apply {
          VeilRecyclerFrameView.c(this, R.layout.view_veil_layout_faq_question, false, 6)
          a(10)
          setLayoutManager(CustomLinearLayoutManager(this@FAQActivity))
          val recyclerView: RecyclerView = getRecyclerView()
          recyclerView.itemAnimator = null
          recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
          recyclerView.clipToPadding = false
          recyclerView.setHasFixedSize(true)
          // The bottom padding comes from d_2.p with 32f. Because clipToPadding is false, the last
          // items can scroll up into that padded strip instead of being clipped.
          recyclerView.setPadding(0, 0, 0, d_2.p(this@FAQActivity, 32f))
          e()
        }

        ApiClient.service().getFAQ(
            if (AppPrefs.cellphone().isNullOrEmpty()) "guest" else "client",
            AppPrefs.token(null),
        ).T(
            FaqCallback(this@FAQActivity),
        )
        return
      }
      missingId = 2131297482
    }
    throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
  }

  override fun onStart() {
    super.onStart()
    // Nothing is logged when the current page is already "qanda".
    if (App.currentPage != "qanda") {
      if (!App.currentPage.isNullOrEmpty()) {
        MobclickAgent.onPageEnd(App.currentPage)
      }
      App.currentPage = "qanda"
      AnalyticsTracker.getInstance().logEvent(
          EventParams.bundleOf("screen_name", "qanda", "screen_class", "qanda"),
          "screen_view",
      )
      MobclickAgent.onPageStart("qanda")
    }
  }
}
