/*
 * Hosts a pull-to-refresh list of news items whose loading is done by RapidNewsAdapter. The
 * initial load, pull-to-refresh, load-more and the public refresh() all call adapter.requestServer
 * with either "refresh" or "loadMore". Completion comes back as an EventBus String event carrying
 * the same word, which ends the matching SmartRefreshLayout animation and, for "refresh", hides
 * the loading overlay. initDateTextView and refresh are public and can be reached through the
 * companion's instance.
 */
package com.jaltanor.android.controller.fragment.analysis

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.controller.adapter.analysis.RapidNewsAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.widget.CustomLinearLayoutManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AnalysisRapidNewsFragment : BaseFragment() {

    /**
     * Class objects.
     */
    private var adapter: RapidNewsAdapter? = null

    /**
     * Companion object.
     */
    companion object {
        /**
         * Reassigned in onViewCreated; because it is lateinit, reading it before any view has been
         * created throws.
         */
        lateinit var instance: AnalysisRapidNewsFragment
    }

    /**
     * System event.
     *
     * @param    inflater
     * @param    container
     * @param    savedInstanceState
     * @return   View?
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_analysis_one, container, false)
    }

    /**
     * System event.
     *
     * @param    view
     * @param    savedInstanceState
     * @return   Void
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        instance = this

        initView()
    }

    /**
     * Initialize objects, widgets and data.
     *
     * @return    Void
     */
    override fun initView() {
        // Kept in a local variable so that the back-to-top click can call
        // scrollToPositionWithOffset on it.
        val layoutManager = CustomLinearLayoutManager(mContext).apply {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = this
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(true)
            itemAnimator = null

            // Inside apply, a bare adapter means the RecyclerView's property, so the qualified
            // this is needed to also store the adapter in the fragment's field.
            adapter = RapidNewsAdapter(mContext).apply { this@AnalysisRapidNewsFragment.adapter = this }
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener { adapter?.requestServer("refresh") }
            setOnLoadMoreListener { adapter?.requestServer("loadMore") }
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_backToTop).clickWithTrigger {
            layoutManager.scrollToPositionWithOffset(0, 0)
        }

        requireView().findViewById<View>(R.id.view_loading)?.apply {
            // Setting a click listener, even a null one, makes the overlay clickable, so it takes
            // touches meant for the list while loading.
            setOnClickListener(null)
            visibility = View.VISIBLE
        }

        // Initial load; the overlay shown above stays up until the "refresh" completion event
        // arrives.
        adapter?.requestServer("refresh")
    }

    /**
     * Set text view value for date.
     *
     * @param    date
     * @return   Void
     */
    fun initDateTextView(date: String?) {
        requireView().findViewById<AppCompatTextView>(R.id.tv_date)?.text = date
    }

    /**
     * Show the loading view and reload the list.
     *
     * @return   Void
     */
    fun refresh() {
        requireView().findViewById<View>(R.id.view_loading)?.visibility = View.VISIBLE
        adapter?.requestServer("refresh")
    }

    /**
     * Refresh or load more complete.
     *
     * @param     state
     * @return    Void
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        // Any other string falls through with no effect.
        when (state) {
            "refresh" -> {
                // Only the refresh completion hides the overlay, because only initView and
                // refresh() show it.
                requireView().findViewById<View>(R.id.view_loading)?.visibility = View.GONE
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
            }
            "loadMore" -> requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
        }
    }
}
