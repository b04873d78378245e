/*
 * Shows the fund management list. initContent sets the title and navigation bar, then gives the
 * recycler a vertical layout manager, a divider drawn from a drawable resource and a
 * FundManagementAdapter built with this activity. Nothing is loaded here, so whatever rows appear
 * come from the adapter.
 */
package com.jaltanor.android.controller.activity.transaction

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.FundManagementAdapter
import com.jaltanor.android.widget.CustomLinearLayoutManager

import kotlinx.android.synthetic.main.activity_fund_management.*

class FundManagementActivity : BaseActivity(){

    override fun getLayoutResId(): Int? {
        return R.layout.activity_fund_management
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(getString(R.string.fund_management))
        initNavBarStatus(true, true, true)

        // layoutManager
        val layoutManager = CustomLinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        // adapter
        recyclerView.setHasFixedSize(true)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.recycler_view_divider)
        // The !! throws a NullPointerException if getDrawable returns null for the divider
        // resource, which ends initContent there.
        dividerItemDecoration.setDrawable(drawable!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
        val fundManagementAdapter = FundManagementAdapter(this)
        recyclerView.adapter = fundManagementAdapter
    }
}
