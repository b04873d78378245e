/*
 * Shows a notice list with pull-to-refresh and load-more, backed by NoticeAdapter. initView builds
 * the list and wires both gestures to the adapter's requestServer. onEvent ends the matching
 * spinner when a "refresh" or "loadMore" string event arrives on the main thread. There is no
 * selection mode and no update-time label.
 */
package com.jaltanor.android.controller.fragment.inbox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.controller.adapter.NoticeAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.widget.CustomLinearLayoutManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NoticeFragment : BaseFragment() {
    /**
     * Replaced with a new instance on each view creation.
     */
    private var adapter: NoticeAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_notice, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every new view is set up, a restored one too.
        initView()
    }

    override fun onResume() {
        super.onResume()
        // This is the only place the first page is requested, because initView shows the loading
        // overlay without asking for data; onResume runs after onViewCreated.
        adapter?.requestServer("refresh")
    }

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = CustomLinearLayoutManager(getMContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        adapter = NoticeAdapter(getMContext())
        // A fresh adapter is expected to hold no models, so the overlay stays up until the first
        // "refresh" event hides it.
        if (adapter?.models == null) {
            requireView().findViewById<View>(R.id.view_loading).visibility = View.VISIBLE
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            adapter?.requestServer("refresh")
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            adapter?.requestServer("loadMore")
        }
        // A null listener still makes the overlay clickable, so it absorbs taps meant for the list
        // below.
        requireView().findViewById<View>(R.id.view_loading)?.setOnClickListener(null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        // Only "refresh" hides the loading overlay; strings other than these two are ignored.
        if (state == "refresh") {
            requireView().findViewById<View>(R.id.view_loading).visibility = View.GONE
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        } else if (state == "loadMore") {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
    }
}
