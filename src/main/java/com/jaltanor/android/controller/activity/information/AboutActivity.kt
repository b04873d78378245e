/*
 * Shows a list of "about" menu entries loaded from the CMS site service. The adapter is created
 * empty and filled later by the request's callback. A loading indicator is shown before the
 * request is queued and hidden in whichever callback runs. Both the success and the failure path
 * rebuild the list with a version row first. On success, the entries from the response map are
 * appended after that row.
 */
package com.jaltanor.android.controller.activity.information

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.AboutAdapter
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.widget.CustomLinearLayoutManager

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_about.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AboutActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_about
    }

    /**
     * Kept as a field so the asynchronous callbacks can replace its models after `initContent`
     * returns; it stays null until then.
     */
    private var adapter: AboutAdapter? = null

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(resources.getString(R.string.about))

        initNavBarStatus(true, true, true)

        recyclerView.let {
            it.layoutManager = CustomLinearLayoutManager(this)
            it.setHasFixedSize(true)
            val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            val drawable = ContextCompat.getDrawable(this, R.drawable.recycler_view_divider)
            dividerItemDecoration.setDrawable(drawable!!)
            it.addItemDecoration(dividerItemDecoration)
            adapter = AboutAdapter(this)
            it.adapter = adapter

            // Every path through the callback below calls `hide`, so each `show` here is matched
            // by exactly one `hide`.
            LoadingUtils.show(this)

            // The response is a map keyed by Int, and only its values are used; the keys are
            // dropped.
            APIUtils.getCmsSiteService().getAboutUsMenu(UserDataUtils.model().lang, "cn").enqueue(object : Callback<java.util.LinkedHashMap<Int, JsonModel.AboutUsMenu>> {
                override fun onFailure(call: Call<LinkedHashMap<Int, JsonModel.AboutUsMenu>>, t: Throwable) {
                    LoadingUtils.hide()

                    // Other components receive this as a plain string event on the default bus.
                    // The list is still rebuilt below, so the screen never stays blank.
                    EventBus.getDefault().post("onApiFailure")

                    // The list is replaced rather than appended to, so calling this again never
                    // duplicates the version row.
                    adapter?.models = ArrayList()
                    adapter?.models?.add(JsonModel.AboutUsMenu(getString(R.string.txt_version)))
                    adapter?.notifyDataSetChanged()
                }

                override fun onResponse(call: Call<LinkedHashMap<Int, JsonModel.AboutUsMenu>>, response: Response<LinkedHashMap<Int, JsonModel.AboutUsMenu>>) {
                    LoadingUtils.hide()

                    adapter?.models = ArrayList()
                    adapter?.models?.add(JsonModel.AboutUsMenu(getString(R.string.txt_version)))
                    // `body()` can be null, for example for a non-2xx response, and then only the
                    // version row is shown. With two entries in the map, the list holds three
                    // rows: version first, then the values in the map's iteration order.
                    adapter?.models?.addAll(response.body()?.values ?: ArrayList())
                    adapter?.notifyDataSetChanged()
                }
            })
        }

    }

}
