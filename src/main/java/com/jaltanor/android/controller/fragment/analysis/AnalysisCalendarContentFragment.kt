/*
 * Shows an analysis calendar as a country list above a main list inside a pull-to-refresh layout.
 * initView builds both adapters and hands refresh and load-more gestures to the static
 * AnalysisCalendarFragment.instance. refresh() puts the screen into a loading state. success()
 * then reads the shared static data on AnalysisCalendarFragment (reqCalendar, calendarModels,
 * eventModels, bankRateModels) to choose the empty label, redraws both lists and ends every
 * loading indicator.
 */
package com.jaltanor.android.controller.fragment.analysis

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.controller.adapter.analysis.CalendarAdapter
import com.jaltanor.android.controller.adapter.analysis.CalendarCountryAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.widget.CustomLinearLayoutManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class AnalysisCalendarContentFragment : BaseFragment() {

    /**
     * Stays null until initView runs, so a success() call before then skips this adapter through
     * the safe call.
     */
    var countryAdapter: CalendarCountryAdapter? = null
    /**
     * Rebuilt on each initView; success() calls initDividerIndex on it before redrawing.
     */
    var adapter: CalendarAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_analysis_calendar_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every new view is set up, a restored one too.
        initView()
    }

    override fun initView() {
        // The loading view starts hidden, and only refresh() shows it.
        if (null != view?.findViewById<View>(R.id.view_loading)) {
            view?.findViewById<View>(R.id.view_loading)?.visibility = View.GONE
        }
        // Both lists get the same setup, and with no item animator, notifyDataSetChanged redraws
        // without change animations.
        view?.findViewById<RecyclerView>(R.id.recyclerView_country)?.layoutManager = CustomLinearLayoutManager(mContext)
        view?.findViewById<RecyclerView>(R.id.recyclerView_country)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.recyclerView_country)?.itemAnimator = null
        countryAdapter = CalendarCountryAdapter(mContext)
        view?.findViewById<RecyclerView>(R.id.recyclerView_country)?.adapter = countryAdapter
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = CustomLinearLayoutManager(mContext)
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.itemAnimator = null
        adapter = CalendarAdapter(mContext)
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
        // A pull clears the empty label and spinner so the refresh header is the only indicator;
        // if instance is null, no request is made.
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setOnRefreshListener {
            view?.findViewById<TextView>(R.id.tv_no_data)?.visibility = View.GONE
            view?.findViewById<View>(R.id.view_loading)?.visibility = View.GONE
            AnalysisCalendarFragment.instance?.requestServer(false)
        }
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setOnLoadMoreListener {
            // Only type 3 outside the first country tab loads further pages
            if (AnalysisCalendarFragment.reqCalendar.type == 3 && AnalysisCalendarFragment.instance?.countryTabIndex != 0) {
                AnalysisCalendarFragment.instance?.requestServer(false)
            } else {
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
            }
        }
    }

    /**
     * Swaps the gesture animations for the loading view and shows the country list only when
     * isShowCountry is true.
     */
    fun refresh(isShowCountry: Boolean) {
        view?.findViewById<RecyclerView>(R.id.recyclerView_country)?.visibility =
            if (isShowCountry) View.VISIBLE else View.GONE
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
        view?.findViewById<TextView>(R.id.tv_no_data)?.visibility = View.GONE
        view?.findViewById<View>(R.id.view_loading)?.visibility = View.VISIBLE
    }

    fun success(isShowCountry: Boolean) {
        view?.findViewById<RecyclerView>(R.id.recyclerView_country)?.visibility =
            if (isShowCountry) View.VISIBLE else View.GONE
        // The request type picks which list decides the empty label; a null list counts as size 0,
        // so type 1 with eventModels null shows tv_no_data.
        when (AnalysisCalendarFragment.reqCalendar.type) {
            0 -> {
                view?.findViewById<TextView>(R.id.tv_no_data)?.visibility =
                    if (AnalysisCalendarFragment.calendarModels?.size ?: 0 > 0) View.GONE else View.VISIBLE
            }
            1, 2 -> {
                view?.findViewById<TextView>(R.id.tv_no_data)?.visibility =
                    if (AnalysisCalendarFragment.eventModels?.size ?: 0 > 0) View.GONE else View.VISIBLE
            }
            3 -> {
                // With no country chosen, type 3 checks bankRateModels; with a country chosen, it
                // checks calendarModels.
                if (AnalysisCalendarFragment.reqCalendar.country.isEmpty()) {
                    view?.findViewById<TextView>(R.id.tv_no_data)?.visibility =
                        if (AnalysisCalendarFragment.bankRateModels?.size ?: 0 > 0) View.GONE else View.VISIBLE
                } else {
                    view?.findViewById<TextView>(R.id.tv_no_data)?.visibility =
                        if (AnalysisCalendarFragment.calendarModels?.size ?: 0 > 0) View.GONE else View.VISIBLE
                }
            }
            else -> view?.findViewById<TextView>(R.id.tv_no_data)?.visibility = View.VISIBLE
        }
        countryAdapter?.notifyDataSetChanged()
        // Runs before the rebind below, so rows bound by notifyDataSetChanged see its result.
        adapter?.initDividerIndex()
        adapter?.notifyDataSetChanged()
        // Ends both refresh and load-more, whichever gesture started the request, and hides the
        // loading view that refresh() showed.
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
        view?.findViewById<View>(R.id.view_loading)?.visibility = View.GONE
    }

}
