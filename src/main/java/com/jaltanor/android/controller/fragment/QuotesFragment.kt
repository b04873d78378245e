/*
 * Builds a tab pager with one QuotesItemFragment for each category in the symbol map held by
 * SocketUtils. When that map is empty, initData fetches it from the CMS service. afterSymbols then
 * either builds the tabs or, while the view lives, calls initData again after 3 seconds. This
 * repeats until data arrives or the view goes away. selectedIndex restores the chosen tab when the
 * view is rebuilt, and each page selection logs a category analytics event.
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
import com.jaltanor.android.controller.fragment.quotes.QuotesItemFragment
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.SocketUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils

import java.util.ArrayList
import java.util.LinkedHashMap

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**报价 */
class QuotesFragment : BaseFragment() {
    /**
     * Kept on the fragment instance, so it survives view recreation and is written back in
     * onPageSelected.
     */
    private var selectedIndex = 0

    override fun onResume() {
        super.onResume()
        AnalyticsUtils.onPageStart("QuotesPage")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quotes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun initView() {
        initData()
    }

    private fun requestServer() {
        // The language falls back to "sc" when the model has none.
        APIUtils.getCmsSiteService().getQuotationSymbol(UserDataUtils.model().lang ?: "sc", "cn").enqueue(object : Callback<LinkedHashMap<String, JsonModel.QuotesSymbol>> {
            override fun onResponse(call: Call<LinkedHashMap<String, JsonModel.QuotesSymbol>>, response: Response<LinkedHashMap<String, JsonModel.QuotesSymbol>>) {
                // The body is stored even when it is null; afterSymbols then decides by what
                // getSymbolStatus returns.
                SocketUtils.setSymbolStatus(response.body())
                afterSymbols()
            }

            override fun onFailure(call: Call<LinkedHashMap<String, JsonModel.QuotesSymbol>>, t: Throwable) {
                afterSymbols()
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    /** Builds the tabs once symbols are there; without them, asks again after a pause while the view lives. */
    private fun afterSymbols() {
        // Replies can arrive after the view is destroyed; without a view nothing is built or
        // scheduled.
        val view = view ?: return
        // With empty data the cycle repeats: requestServer, reply, 3 s delay, initData,
        // requestServer again. The delayed block checks this.view again because the view may be
        // gone by the time it runs.
        if (!SocketUtils.getSymbolStatus().isNullOrEmpty()) initData()
        else view.postDelayed({ if (this.view != null) initData() }, 3000)
    }

    /**初始化**/
    fun initData() {
        // With no symbol data, the fetch runs first. Both of its callbacks go through afterSymbols,
        // which builds the tabs once data is present.
        if (SocketUtils.getSymbolStatus().isNullOrEmpty()) requestServer()
        else {
            val fragmentList = ArrayList<QuotesItemFragment>()
            val titleList = ArrayList<String?>()
            // Fragments and titles are added in one pass, so index i of each list belongs to the
            // same category and tab order follows the map's iteration order; a null map returns
            // before any view is touched.
            SocketUtils.getSymbolStatus()?.forEach { (key, value) ->
                fragmentList.add(QuotesItemFragment(key))
                titleList.add(value.category_name)
            } ?: return
            // Null category names become empty tab titles.
            requireView().findViewById<ViewPager>(R.id.viewPager)?.adapter = TabPagerAdapter(childFragmentManager, ArrayList<BaseFragment>(fragmentList), ArrayList(titleList.map { it.orEmpty() }))
            // A limit of 100 pages on each side keeps every page of up to 101 categories created,
            // whatever the selected tab.
            requireView().findViewById<ViewPager>(R.id.viewPager)?.offscreenPageLimit = 100
            requireView().findViewById<TabLayout>(R.id.tabLayout)?.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
            requireView().findViewById<TabLayout>(R.id.tabLayout)?.tabMode = TabLayout.MODE_FIXED
            requireView().findViewById<TabLayout>(R.id.tabLayout)?.tabGravity = TabLayout.GRAVITY_FILL

            //设置分割线
            // TabLayout中间的分割线
            val linearLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)?.getChildAt(0) as? LinearLayout
            linearLayout?.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            linearLayout?.dividerDrawable = ContextCompat.getDrawable(mContext, R.drawable.tablayout_divider_vertical)
            linearLayout?.dividerPadding = toDpInPx(3f, mContext)

            // ViewPager clamps the index, so a saved index past the last tab lands on the last
            // one.
            requireView().findViewById<ViewPager>(R.id.viewPager)?.currentItem = selectedIndex
            requireView().findViewById<ViewPager>(R.id.viewPager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    selectedIndex = position
                    // Values are indexed by position, which matches the tabs because they were
                    // built from the same iteration order.
                    val currentCategory = SocketUtils.getSymbolStatus()?.values?.toTypedArray()?.get(position)
                    // Guests log category_event_guest, members category_event_client; a null event
                    // name returns without logging.
                    AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) currentCategory?.category_event_guest
                        ?: return
                    else currentCategory?.category_event_client ?: return)
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        }
    }

}
