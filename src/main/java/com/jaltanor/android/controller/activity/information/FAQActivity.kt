/*
 * Sets up the FAQ screen as a vertical list. Only a context is passed to `FAQAdapter`, so the rows
 * it shows come from inside the adapter, not from this screen.
 */
package com.jaltanor.android.controller.activity.information

import android.os.Bundle

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.FAQAdapter
import com.jaltanor.android.widget.CustomLinearLayoutManager

import kotlinx.android.synthetic.main.activity_faq.*

class FAQActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_faq
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(resources.getString(R.string.faq))
        initNavBarStatus(true, true, true)

        recyclerView.layoutManager = CustomLinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        val adapter = FAQAdapter(this)
        recyclerView.adapter = adapter
        // Keeps up to 100 off-screen item views attached to the list instead of returning them to
        // the recycled pool. Rows scrolled back into view are reused without being rebound.
        recyclerView.setItemViewCacheSize(100)

    }

}
