package com.jaltanor.android.controller.fragment.quotes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.controller.adapter.QuotesAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.utils.Consts
import com.jaltanor.android.widget.CustomLinearLayoutManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One quotes tab: the symbols of category key, redrawn whenever the socket brings new prices.
 */
class QuotesItemFragment(private val key: String) : BaseFragment() {

    /** The one the system calls when it brings a screen back; the main screen then drops the tabs it restored. */
    constructor() : this("")

    private var adapter: QuotesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return RecyclerView(mContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun initView() {
        adapter = QuotesAdapter(mContext, key)
        (requireView() as RecyclerView).apply {
            layoutManager = CustomLinearLayoutManager(mContext)
            adapter = this@QuotesItemFragment.adapter
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        if (state == Consts.onQuotesPriceChanged) adapter?.notifyDataSetChanged()
    }
}
