/*
 * Builds the funds screen: it inflates the layout, fills an optional shortcut header from the page
 * structure held in App, then fills a pager with three FundTabFragment pages. The header stays
 * hidden unless some capital_management entry has app_module_class "capital_management", and its
 * blocks keyed "1" and "2" fill the left and right shortcuts. onStart reports the screen to
 * analytics only when App.currentScreen changes. It also re-selects the pager page from
 * MainActivity.symbolId, so the pager follows that shared value each time the fragment starts.
 */
package com.jaltanor.android.ui.fund

import common.BannerPictureLoader
import databinding.ActivitySettingsBinding
import base.BaseFragment
import base.TabPagerAdapter
import funds.FundShortcutClickListener
import funds.FundTabFragment
import funds.TabSelectedListener

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.main.MainActivity
import com.umeng.analytics.MobclickAgent
import tracking.AnalyticsTracker

class FundFragment : BaseFragment() {

    lateinit var binding: ActivitySettingsBinding
    var adapter: TabPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ActivitySettingsBinding.inflate(inflater, container, false)
        // The header is hidden by default, so it shows only when a matching entry is found below.
        // If several entries match, each later one overwrites the views the earlier one set.
        binding.divListFundMobile.visibility = View.GONE

        if (App.pageStructure?.client?.capital_management != null) {
            // The !! holds only because the null check above read the same chain. Keys are ignored
            // and each value is cast, so a value of another type throws ClassCastException out of
            // onCreateView.
            for ((_, value) in App.pageStructure?.client?.capital_management!!) {
                val item = value as JsonModel.PageStructureItem
                if (item.app_module_class == "capital_management") {
                    binding.divListFundMobile.visibility = View.VISIBLE

                    // A failed image load is swallowed, for example requireContext throwing while
                    // detached, so the title and the shortcuts below are still set.
                    try {
                        Glide.with(requireContext())
                            .load(item.app_page_module_parameter?.image)
                            .b()
                            .into(binding.ivMoreFund)
                    } catch (e: Exception) {
                    }
                    binding.tvMoreFund.text = item.app_page_module_parameter?.title

                    // Only block keys "1" and "2" are used; other keys are skipped. A null block
                    // value passes null to both the image load and the header text.
                    item.app_page_module_parameter?.blocks?.let { block ->
                        for ((k, v) in block) {
                            val key = k as String
                            val value = v as JsonModel.PageStructureShortcutBlocks?
                            if (key == "1") {
                                try {
                                    Glide.with(requireContext())
                                        .load(value?.icon)
                                        .g()
                                        .into(binding.ivMoreFundLeft)
                                } catch (e: Exception) {
                                }
                                binding.tvMoreFundLeft.text = value?.header
                                // The index given to FundShortcutClickListener is 0 for the left
                                // shortcut and 1 for the right one.
                                com.bumptech.glide.d_2.m(binding.rlMoreFundLeft, FundShortcutClickListener(value, 0))
                            } else if (key == "2") {
                                try {
                                    Glide.with(requireContext())
                                        .load(value?.icon)
                                        .g()
                                        .into(binding.ivMoreFundRight)
                                } catch (e: Exception) {
                                }
                                binding.tvMoreFundRight.text = value?.header
                                com.bumptech.glide.d_2.m(binding.rlMoreFundRight, FundShortcutClickListener(value, 1))
                            }
                        }
                    }

                }
            }
        }

        // The order of addFragment fixes the page indexes: 0 is current fund, 1 is interest and 2
        // is all. MainActivity.symbolId is used as an index into these, so values outside 0 to 2
        // name no tab.
        adapter = TabPagerAdapter(childFragmentManager, lifecycle)
        adapter?.addFragment(FundTabFragment(0), requireContext().getString(R.string.fund_page_tab_current_fund))
        adapter?.addFragment(FundTabFragment(1), requireContext().getString(R.string.fund_page_tab_interest))
        adapter?.addFragment(FundTabFragment(2), requireContext().getString(R.string.all))
        binding.viewPager.adapter = adapter
        // Passing false skips the scroll animation, so the selected tab appears at once.
        binding.viewPager.setCurrentItem(MainActivity.symbolId, false)

        io.noties.markwon.image.d_2(binding.fundPageTab, binding.viewPager, BannerPictureLoader(this, 10)).a()
        binding.fundPageTab.h()

        binding.fundPageTab.a(TabSelectedListener(0, this, binding))

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // This guard makes the screen_view event and onPageStart fire once per switch to this
        // screen, not on every onStart. The previous screen's page is ended first, unless no
        // screen was recorded yet.
        if (App.currentScreen != "funds") {
            if (!App.currentScreen.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentScreen)
            }

            App.currentScreen = "funds"
            AnalyticsTracker.getInstance().logEvent(Bundle().apply {
                putString("screen_name", "funds")
                putString("screen_class", "funds")
            }, "screen_view")
            MobclickAgent.onPageStart("funds")
        }

        // This is re-applied on each start so the pager follows MainActivity.symbolId, which is
        // shared and may have changed while the fragment was stopped.
        binding.viewPager.setCurrentItem(MainActivity.symbolId, false)

        // Set Status Bar Color
        if (MainActivity.instance?.window != null) {
            // Falls back to white when App.statusBarColor is null.
            MainActivity.instance?.window?.statusBarColor = App.statusBarColor
                ?: requireContext().getColor(android.R.color.white)
        }
    }
}
