/*
 * Hosts six analysis sub-screens in a tabbed ViewPager and logs an analytics event each time a tab
 * is selected. The child fragments are created once as fields and passed, in a fixed order, to a
 * TabPagerAdapter together with six title strings, so list index equals tab position. After the
 * layout is inflated, initData sets the adapter, links the TabLayout to the pager and draws
 * dividers in its strip. It also registers a page listener that records a guest or member event
 * and asks the selected child to reload.
 */
package com.jaltanor.android.controller.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.adapter.TabPagerAdapter
import com.jaltanor.android.controller.fragment.analysis.AnalysisArticleExpertFragment
import com.jaltanor.android.controller.fragment.analysis.AnalysisArticleStrategyFragment
import com.jaltanor.android.controller.fragment.analysis.AnalysisArticleTopicFragment
import com.jaltanor.android.controller.fragment.analysis.AnalysisCalendarFragment
import com.jaltanor.android.controller.fragment.analysis.AnalysisLiveFragment
import com.jaltanor.android.controller.fragment.analysis.AnalysisRapidNewsFragment
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.UserDataUtils

class AnalysisFragment : BaseFragment() {
    private var tabPagerAdapter: TabPagerAdapter? = null

    /**
     * These are held as fields so the page listener can call methods on the exact instances given
     * to the adapter; their order here matches positions 0 to 5 in onPageSelected.
     */
    private val analysisNewsFeedFragment = AnalysisRapidNewsFragment()
    private val analysisDailyStrategyFragment = AnalysisArticleStrategyFragment()
    private val analysisLiveFragment = AnalysisLiveFragment()
    private val analysisProjectLearningFragment = AnalysisArticleTopicFragment()
    private val analysisCalendarFragment = AnalysisCalendarFragment()
    private val analysisArticleExpertFragment = AnalysisArticleExpertFragment()

    override fun onResume() {
        super.onResume()
        AnalyticsUtils.onPageStart("AnalysisPage")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_analysis, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup runs only on a fresh creation; when a saved-state bundle is present, this method
        // builds neither the adapter nor the page listener.
        if (savedInstanceState == null) initView()
    }

    override fun initView() {
        initData()
    }

    private fun initData() {
        tabPagerAdapter = TabPagerAdapter(
            childFragmentManager,
            arrayListOf(
                analysisNewsFeedFragment,
                analysisDailyStrategyFragment,
                analysisLiveFragment,
                analysisProjectLearningFragment,
                analysisCalendarFragment,
                analysisArticleExpertFragment
            ),
            arrayListOf(
                getString(R.string.tab_text_mrcl),
                getString(R.string.tab_text_cjzb),
                getString(R.string.tab_text_jskx),
                getString(R.string.tab_text_ztyj),
                getString(R.string.tab_text_zn),
                getString(R.string.txt_article_expert),
            )
        )

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = tabPagerAdapter
        // Ten is more than the six pages, so the pager keeps every page attached instead of
        // destroying off-screen ones, and the held child fragments keep their views between
        // swipes.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 10
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        requireView().findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_FIXED
        requireView().findViewById<TabLayout>(R.id.tabLayout).tabGravity = TabLayout.GRAVITY_FILL
        // The TabLayout's first child is cast to LinearLayout, the strip holding the tab views, so
        // dividers can be drawn between tabs; the 3 dp padding is converted to pixels for the
        // current density.
        val tablinearLayout: LinearLayout = requireView().findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as LinearLayout
        tablinearLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        tablinearLayout.dividerDrawable = ContextCompat.getDrawable(mContext, R.drawable.tablayout_divider_vertical)
        tablinearLayout.dividerPadding = toDpInPx(3f,mContext)
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Each position logs an event whose name depends on UserDataUtils.isGuest: selecting
            // position 1 as a guest logs strategy_click_visitor and then refreshes the strategy
            // fragment. Position 2 only logs, and position 4 calls initReqCalendar instead of
            // refresh.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest) "news_click_visitor" else "news_click_member")
                        analysisNewsFeedFragment.refresh()
                    }

                    1 -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest) "strategy_click_visitor" else "strategy_click_member")
                        analysisDailyStrategyFragment.refresh()
                    }
                    2 -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest) "live_click_visitor" else "live_click_member")
                    }
                    3 -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest) "discuss_click_visitor" else "discuss_click_member")
                        analysisProjectLearningFragment.refresh()
                    }
                    4 -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest) "calendar_click_visitor" else "calendar_click_member")
                        analysisCalendarFragment.initReqCalendar()
                    }
                    5 -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest) "experts_click_visitor" else "experts_click_member")
                        analysisArticleExpertFragment.refresh()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }
}
