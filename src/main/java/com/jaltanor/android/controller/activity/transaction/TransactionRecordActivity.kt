/*
 * Shows transaction records in a list with pull-to-refresh and load-more. The adapter does the
 * fetching through requestServer with "refresh" or "loadMore". The activity learns that a request
 * finished through String events that onEvent handles on the main thread. These events must use
 * the same strings the requests use, because onEvent compares them exactly.
 */
package com.jaltanor.android.controller.activity.transaction

import android.os.Bundle
import android.view.View

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.TransactionRecordAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.widget.CustomLinearLayoutManager

import kotlinx.android.synthetic.main.activity_deposit_withdraw_record.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TransactionRecordActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_deposit_withdraw_record
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(getString(R.string.txt_transaction_record))
        initNavBarStatus(true, true, true)

        // layoutManager
        val layoutManager = CustomLinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        // adapter
        recyclerView.setHasFixedSize(true)
        // With no item animator, rows swap in without change animations when a refresh replaces
        // them.
        recyclerView.itemAnimator = null
        val adapter = TransactionRecordAdapter(this)
        // Shows the loading overlay and starts the first refresh only while the adapter has no
        // models yet.
        if (adapter.models == null) {
            view_loading.visibility = View.VISIBLE
            adapter.requestServer("refresh")
        }

        recyclerView.adapter = adapter
        recyclerView.setItemViewCacheSize(100)

        // swipe refresh and load more
        refreshLayout.setOnRefreshListener {
            adapter.requestServer("refresh")
        }

        refreshLayout.setOnLoadMoreListener {
            adapter.requestServer("loadMore")
        }

        iv_backToTop.clickWithTrigger {
            // Jumps straight to the first row with its top at the list's top edge.
            layoutManager.scrollToPositionWithOffset(0, 0)
        }

        // Passing null still marks the overlay clickable, so while visible it takes touches
        // instead of the list beneath it.
        view_loading?.setOnClickListener(null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        // Only "refresh" hides the loading overlay; any string other than these two is ignored.
        if (state == "refresh") {
            view_loading.visibility = View.GONE
            refreshLayout.finishRefresh()
        } else if (state == "loadMore") {
            refreshLayout.finishLoadMore()
        }
    }
}
