/*
 * Shows the settings list as a vertical RecyclerView with a custom divider drawable between rows,
 * and the rows come from a SettingAdapter built with this activity.
 */
package com.jaltanor.android.controller.activity.information

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SettingAdapter
import com.jaltanor.android.widget.CustomLinearLayoutManager

import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_setting
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(resources.getString(R.string.settings))
        initNavBarStatus(true, true, true)

        val layoutManager = CustomLinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        // Tells RecyclerView that adapter changes never change its own size, so it can skip a full
        // relayout on updates.
        recyclerView.setHasFixedSize(true)

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.recycler_view_divider)
        // The !! throws if the divider drawable cannot be loaded.
        dividerItemDecoration.setDrawable(drawable!!)
        recyclerView.addItemDecoration(dividerItemDecoration)

        recyclerView.adapter = SettingAdapter(this)
        // Keeps up to 100 off-screen rows ready for reuse without rebinding; a list shorter than
        // that keeps every row once it has been created.
        recyclerView.setItemViewCacheSize(100)
    }
}
