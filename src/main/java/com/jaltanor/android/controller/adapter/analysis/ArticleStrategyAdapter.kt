/*
 * Loads strategy articles from the CMS site service ten at a time into a position-keyed map and
 * renders each one with author, date, title, HTML subtitle and an underlined "more" label.
 * requestServer either replaces the map (refresh) or appends to it (loadMore), then redraws and
 * announces the state on the default EventBus. Binding looks up rows by adapter position, so
 * appended keys must continue from the current size. Tapping a row records an analytics event and
 * opens the article content in a web detail screen.
 */
package com.jaltanor.android.controller.adapter.analysis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.DetailWebActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.ext.setUnderline
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.LinkedHashMap

class ArticleStrategyAdapter(val context: Context) : RecyclerView.Adapter<ArticleStrategyAdapter.ViewHolder>() {

    /**
     * Keys run from 0 to size-1. The map is null until a refresh succeeds and becomes null again
     * after a refresh fails.
     */
    var models: LinkedHashMap<Int, JsonModel.DataItem>? = null

    fun requestServer(state: String) {
        var position = 0

        if (state == "loadMore") {
            models?.let {
                if (it.size != 0) {
                    // With 30 rows already shown, the next request starts at offset 30, which
                    // matches the keys appended in onResponse.
                    position = it.size
                }
            }
        }

        // The user's language must be set. If it is null, the !! throws before any request is
        // sent, so no event is posted.
        APIUtils.getCmsSiteService().getArticleStrategy(position, 10, UserDataUtils.model().lang!!).enqueue(object : Callback<LinkedHashMap<Int, JsonModel.DataItem>> {
            override fun onResponse(call: Call<LinkedHashMap<Int, JsonModel.DataItem>>, response: Response<LinkedHashMap<Int, JsonModel.DataItem>>) {
                // A state other than "refresh" or "loadMore" changes nothing here but still
                // triggers the redraw and the event.
                when (state) {
                    "refresh" -> {
                        // A null body from an unsuccessful response sets models to null, so the
                        // list shows no rows.
                        models = response.body()
                    }
                    "loadMore" -> {
                        // Appended rows get keys equal to the running size (30..39 here), so keys
                        // stay equal to positions. If no refresh has set models, this branch
                        // starts from an empty map.
                        response.body()?.let {
                            if (models == null) models = LinkedHashMap()
                            for (bean in it.values) {
                                models!![models!!.size] = bean
                            }
                        }
                    }
                }

                notifyDataSetChanged()

                // Listeners receive the same state string they passed in, which tells them which
                // kind of load has finished.
                EventBus.getDefault().post(state)
            }

            // Only a refresh failure empties the list, and rows already loaded survive a failed
            // loadMore. The extra "onApiFailure" event lets listeners report the error separately
            // from ending the load.
            override fun onFailure(call: Call<LinkedHashMap<Int, JsonModel.DataItem>>, t: Throwable) {
                if (state == "refresh") {
                    models = null
                }

                notifyDataSetChanged()

                EventBus.getDefault().post(state)
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    override fun getItemCount(): Int {
        models?.let {
            return it.size
        }

        return 0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every row uses the same layout and view type, so holders are recycled across positions. bind
     * overwrites each text and image it sets, so no data from an earlier row stays visible.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.dailyquotations_item, parent, false))
    }

    /**
     * A null map or missing key throws inside the try block, and that row is hidden rather than
     * crashing the list.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            holder.itemView.visibility = View.VISIBLE
            holder.bind(models!![position]!!)
        }
        catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iv_profile = itemView.findViewById<ImageView>(R.id.iv_profile)
        private val tv_date = itemView.findViewById<TextView>(R.id.tv_date)
        private val tv_name = itemView.findViewById<TextView>(R.id.tv_name)
        private val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
        private val tv_content = itemView.findViewById<TextView>(R.id.tv_content)
        private val tv_more = itemView.findViewById<TextView>(R.id.tv_more)

        fun bind(model: JsonModel.DataItem) {
            Glide.with(context).load(model.author_pic).into(iv_profile)
            tv_date.text = model.publish_datetime
            // When author is null or empty only author_title is shown, for example "Analyst"
            // instead of "Analyst " followed by a name.
            tv_name.text = if (model.author.isNullOrEmpty()) model.author_title else "${model.author_title} ${model.author}"
            tv_title.text = model.title
            tv_title.setHtml()
            tv_content.text = model.subtitle
            tv_content.setHtml()
            tv_more.setUnderline()

            itemView.clickWithTrigger {
                // The event name is chosen by guest status, and the article content and author are
                // attached as parameters.
                AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "strategy_article_click_visitor" else "strategy_article_click_member", bundleOf(Pair("detail", model.content), Pair("author", model.author)))
                context.startActivity(Intent(context, DetailWebActivity::class.java).apply {
                    putExtra("intent_data", Bundle().apply {
                        putString("intent_title", context.getString(R.string.tab_text_cjzb))
                        putString("intent_content", model.content)
                        putString("author", model.author)
                        // The share text is added only for a non-empty share_title and combines
                        // the title and share URL on separate lines.
                        model.share_title?.let {
                            if (it.isNotEmpty()) putString("share_content", "${model.share_title}\n${model.share_url}")
                        }
                    })
                })
            }
        }
    }
}
