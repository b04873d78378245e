/*
 * Shows a pull-to-refresh, load-more list whose items and fetching are handled by
 * ArticleStrategyAdapter. Pulling down, loading more and the public refresh() all call
 * requestServer with the mode string "refresh" or "loadMore". Those strings return as EventBus
 * String events to onEvent, which stops the matching indicator and, after "refresh", hides the
 * loading overlay. Each view creation records this fragment in the static instance and then wires
 * the views.
 */
package com.jaltanor.android.controller.fragment.analysis

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jaltanor.android.R
import com.jaltanor.android.controller.adapter.analysis.ArticleStrategyAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.widget.CustomLinearLayoutManager
import kotlinx.android.synthetic.main.fragment_analysis_two.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AnalysisArticleStrategyFragment: BaseFragment() {

    private var adapter: ArticleStrategyAdapter? = null

    companion object {
        /**
         * Set only in onViewCreated; reading it before the first view is created throws, and
         * afterwards it refers to the most recently created fragment.
         */
        lateinit var instance: AnalysisArticleStrategyFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        instance = this
        initView()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_analysis_two, container, false)
    }

    override fun initView() {
        val layoutManager = CustomLinearLayoutManager(mContext)
        // recyclerView is reached without a null check here, so fragment_analysis_two must contain
        // it.
        requireView().recyclerView.layoutManager = layoutManager
        // A fixed size skips re-measuring the list on item changes, and a null animator disables
        // item change animations.
        requireView().recyclerView.setHasFixedSize(true)
        requireView().recyclerView.itemAnimator = null

        adapter = ArticleStrategyAdapter(mContext)
        requireView().recyclerView.adapter = adapter

        requireView().refreshLayout?.setOnRefreshListener {
            adapter?.requestServer("refresh")
        }
        requireView().refreshLayout?.setOnLoadMoreListener {
            adapter?.requestServer("loadMore")
        }

        requireView().iv_backToTop?.clickWithTrigger {
            // Moves directly to the first item with zero offset, without a smooth scroll.
            layoutManager.scrollToPositionWithOffset(0, 0)
        }

        // A null listener still marks the overlay clickable, so it swallows taps meant for views
        // beneath it.
        requireView().view_loading?.setOnClickListener(null)
    }

    fun refresh() {
        // onEvent hides this overlay once the "refresh" event comes back.
        requireView().view_loading?.visibility = View.VISIBLE
        adapter?.requestServer("refresh")
    }

    // Ends the loading state once a refresh or load-more request has finished
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        // Strings other than the two modes are ignored, and requireView throws if the view is
        // gone.
        if (state == "refresh") {
            requireView().view_loading.visibility = View.GONE
            requireView().refreshLayout.finishRefresh()
        } else if (state == "loadMore") {
            requireView().refreshLayout.finishLoadMore()
        }
    }
}
