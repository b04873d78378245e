/*
 * Shows one tab and one CategoryItem page for each category in the cached symbol details, so the
 * user can pick symbols to add. Tabs and pages are added in the same loop over category_list, so
 * tab i matches page i, and the pager opens on AreaChartEditorActivity.selectedTab. If the cached
 * JSON is missing or empty, no tabs, pager adapter or listeners are set up. The companion instance
 * points to the live screen.
 */
package com.jaltanor.android.ui.home

import bindings.AreaChartEditorAddBinding
import base.BaseActivity
import base.TabPagerAdapter
import tabs.TabSelectedListener
import pager.BannerClickListener
import chart.CategoryItem
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.main.MainActivity
import json.JsonParser
import prefs.AppPrefs

class AreaChartEditorAddActivity : BaseActivity() {

    private lateinit var binding: AreaChartEditorAddBinding

    companion object {
        var instance: AreaChartEditorAddActivity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        binding = AreaChartEditorAddBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(binding.toolbar, getString(R.string.add_other_areas))
        applyToolbarStyle(binding.toolbar, statusBar = true, lightStatusBar = false)

        // Receives one fragment for each category, in the same order the tabs are added.
        val adapter = TabPagerAdapter(supportFragmentManager, lifecycle)
        // Symbol details JSON is stored under preference key 3
        val symbolDetailsJson = AppPrefs.getString(3, null)
        if (!symbolDetailsJson.isNullOrEmpty()) {
            JsonParser().fromJson(JsonModel.ResSymbolDetails::class.java, symbolDetailsJson)?.let {
                binding.tabLayout.apply {
                    it.category_list?.forEach { cate ->
                        adapter.addFragment(CategoryItem().apply {
                            // Each page is told which category key it shows.
                            categoryId = cate.key
                        }, cate.value.category_name ?: "")
                        val tab = newTab()
                        // Long-press is turned off on each tab view.
                        tab.view.isLongClickable = false
                        tab.setCustomView(
                            com.bumptech.glide.d_2.n(
                                tab, this@AreaChartEditorAddActivity, cate.value.category_name ?: "", 14F,
                                ContextCompat.getColor(
                                    this@AreaChartEditorAddActivity, when(cate.key) {
                                        // Only the category whose key equals directToPage's
                                        // levelThreeIndex is white; when directToPage is null, key
                                        // 0 is highlighted.
                                        MainActivity.directToPage?.levelThreeIndex ?: 0 -> R.color.white
                                        else -> R.color.text_level_three
                                    }
                                ),
                                null, null
                            )
                        )
                        addTab(tab)
                    }
                }
            }
            binding.pager.apply {
                this.adapter = adapter
                // Passing false jumps to the page without scrolling through the others.
                setCurrentItem(AreaChartEditorActivity.selectedTab, false)
            }
            io.noties.markwon.image.d_2(
                binding.tabLayout,
                binding.pager,
                BannerClickListener(4, this@AreaChartEditorAddActivity, adapter)
            ).a()

            binding.tabLayout.h()

            binding.tabLayout.a(TabSelectedListener(1, this@AreaChartEditorAddActivity, binding))
        }
    }

    override fun onDestroy() {
        // The identity check keeps a newer screen's reference when an older one is destroyed.
        if (instance === this) instance = null
        super.onDestroy()
    }
}
