/*
 * Renders a promotion page from the params stored on MainActivity.directToPage. The page has a
 * banner, a logo, a title, up to three icon/header/content blocks, a register button and a login
 * label. All content is applied once in onCreate. Each tappable view gets its own listener, and a
 * variant number tells the shared listener classes which action to take. onStart reports the
 * screen to both analytics services only when App.currentPage is not already "promotion", and the
 * back button is overridden to do nothing.
 */
package com.jaltanor.android.ui.main

import databinding.PromotionBinding

import clicks.ItemClickListener

import base.BaseActivity

import actions.PromotionClickListener

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.b_2
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.umeng.analytics.MobclickAgent

import analytics.AnalyticsTracker
import tracking.EventParams

import views.ViewUtils

class PromotionActivity : BaseActivity() {

    lateinit var binding: PromotionBinding

    companion object {
        const val defaultValue = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every view in the binding is required: a missing ID throws at once with its resource
        // name, and a view of the wrong type fails its cast.
        val view = layoutInflater.inflate(2131492915, null, false)

        // Fails the same way a generated view binding does when a view is missing from the layout
        fun findRequiredView(id: Int): View = ViewUtils.findChildViewById(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        binding = PromotionBinding(
            view as RelativeLayout,
            findRequiredView(2131296387) as AppCompatButton,
            findRequiredView(2131296808) as AppCompatImageView,
            findRequiredView(2131296828) as AppCompatImageView,
            findRequiredView(2131296834) as AppCompatImageView,
            findRequiredView(2131296842) as AppCompatImageView,
            findRequiredView(2131296843) as AppCompatImageView,
            findRequiredView(2131296844) as AppCompatImageView,
            findRequiredView(2131297382) as TextView,
            findRequiredView(2131297383) as TextView,
            findRequiredView(2131297384) as TextView,
            findRequiredView(2131297385) as TextView,
            findRequiredView(2131297386) as TextView,
            findRequiredView(2131297387) as TextView,
            findRequiredView(2131297392) as TextView,
            findRequiredView(2131297449) as TextView
        )
        setContentView(view)

        // This is null when directToPage, its promotion or its params is null. In that case every
        // text below is set to null, and the load chains receive null.
        val params = MainActivity.directToPage?.promotion?.params

        // Both loads share one try block, so an exception while loading the banner also skips the
        // logo.
        try {
            b_2.b(this).d(this).g(params?.image).b().G(binding.bannerImage as AppCompatImageView)
            b_2.b(this).d(this).g(params?.logo).g().G(binding.logoImage as AppCompatImageView)
        } catch (e: Exception) {
        }

        (binding.titleText as TextView).text = params?.title

        // Blocks are matched by their map key, and keys other than "1", "2" and "3" are ignored. A
        // key that is absent leaves that block's views as they were inflated, and a null params or
        // blocks map runs nothing.
        params?.blocks?.forEach {
            when (it.key) {
                "1" -> {
                    // A failing icon load is dropped on its own, so the header and content of the
                    // same block are still filled.
                    try {
                        b_2.b(this).d(this).g(it.value.icon).g().G(binding.blockIcon1 as AppCompatImageView)
                    } catch (e: Exception) {
                    }
                    (binding.blockHeader1 as TextView).text = it.value.header
                    binding.blockContent1.text = it.value.content
                    d_2.J(binding.blockContent1)
                }

                "2" -> {
                    try {
                        b_2.b(this).d(this).g(it.value.icon).g().G(binding.blockIcon2 as AppCompatImageView)
                    } catch (e: Exception) {
                    }
                    (binding.blockHeader2 as TextView).text = it.value.header
                    binding.blockContent2.text = it.value.content
                    d_2.J(binding.blockContent2)
                }

                "3" -> {
                    try {
                        b_2.b(this).d(this).g(it.value.icon).g().G(binding.blockIcon3 as AppCompatImageView)
                    } catch (e: Exception) {
                    }
                    (binding.blockHeader3 as TextView).text = it.value.header
                    val blockContent3 = binding.blockContent3 as TextView
                    blockContent3.text = it.value.content
                    d_2.J(blockContent3)
                }
            }
        }

        val registerButton = binding.registerButton as AppCompatButton
        registerButton.text = params?.register_btn_text
        // Variants 0 and 1 of PromotionClickListener receive the same params, so the register and
        // login actions see the same data shown on this page.
        d_2.m(registerButton, PromotionClickListener(params, this, 0))

        val loginText = binding.loginText as TextView
        loginText.text = params?.login_btn_text
        d_2.M(loginText)
        d_2.m(loginText, PromotionClickListener(params, this, 1))

        // Variant 7 of ItemClickListener is attached to the close icon.
        d_2.m(binding.closeImage as AppCompatImageView, ItemClickListener(this, 7))
    }

    /**
     * The empty body does not call super, so the system back press does nothing on this page.
     */
    override fun onBackPressed() {}

    override fun onStart() {
        super.onStart()
        // Because of this guard, returning to this page logs no second screen_view. A null or
        // empty previous page gets no onPageEnd call.
        if (App.currentPage != "promotion") {
            val currentPage = App.currentPage
            if (!currentPage.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentPage)
            }
            App.currentPage = "promotion"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.create(
                    "screen_name",
                    "promotion",
                    "screen_class",
                    "promotion"
                ),
                "screen_view"
            )
            MobclickAgent.onPageStart("promotion")
        }
    }
}
