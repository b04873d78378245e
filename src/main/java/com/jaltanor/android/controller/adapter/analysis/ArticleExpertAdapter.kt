/*
 * Fetches expert articles from the CMS site service in pages of ten and shows them as RecyclerView
 * rows, and a tapped row opens the article in a web detail screen. requestServer is the only code
 * that writes models. A refresh replaces the map with the response, and a loadMore appends to it.
 * Both then redraw the list and post the state string on the default EventBus for any listener.
 * Binding reads models by adapter position, so the map keys must run 0, 1, 2 and so on without
 * gaps.
 */
package com.jaltanor.android.controller.adapter.analysis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.DetailWebActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.LinkedHashMap

class ArticleExpertAdapter(val context: Context) : RecyclerView.Adapter<ArticleExpertAdapter.ViewHolder>() {

    /**
     * Rows are keyed by adapter position. Null means nothing is loaded yet or the last refresh
     * failed, and getItemCount then reports zero rows.
     */
    var models: LinkedHashMap<Int, JsonModel.DataItem>? = null

    /**
     * state is compared with "refresh" and "loadMore". Any other string requests offset 0 and, on
     * success, leaves models unchanged but still redraws and posts the string.
     */
    fun requestServer(state: String) {
        var position = 0

        if (state == "loadMore") {
            models?.let {
                if (it.size != 0) {
                    // The offset is the number of rows already held: with 20 rows loaded, the next
                    // page starts at 20. A refresh always starts at 0.
                    position = it.size
                }
            }
        }

        APIUtils.getCmsSiteService().getArticleExpert(position, 10, UserDataUtils.model().lang).enqueue(object : Callback<LinkedHashMap<Int, JsonModel.DataItem>> {
            override fun onResponse(call: Call<LinkedHashMap<Int, JsonModel.DataItem>>, response: Response<LinkedHashMap<Int, JsonModel.DataItem>>) {
                // Retrofit delivers this callback on the Android main thread, so the list can be
                // changed and redrawn here. On refresh the body replaces everything, and a null
                // body from an unsuccessful HTTP status leaves models null and the list empty.
                if (state == "refresh") {
                    models = response.body()
                }
                else if (state == "loadMore") {
                    // New rows are keyed by the running size (20..29 in the example above), so
                    // keys keep matching adapter positions. If no earlier refresh left a list,
                    // loadMore starts a new one.
                    response.body()?.let {
                        val list = models ?: LinkedHashMap<Int, JsonModel.DataItem>().also { m -> models = m }
                        for (bean in it.values) {
                            list[list.size] = bean
                        }
                    }
                }

                notifyDataSetChanged()

                // The state is posted after every successful response so listeners can stop their
                // refresh or load-more indicator. The failure path posts the same string.
                EventBus.getDefault().post(state)
            }

            // A failed refresh clears the list, while a failed loadMore keeps the rows already
            // shown. In both cases listeners also receive "onApiFailure".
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
     * Each position gets its own view type, so RecyclerView never hands a holder built for one
     * position to another. onCreateViewHolder ignores the type and inflates the same layout every
     * time.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_project_learning_1, parent, false))
    }

    /**
     * A null map or a missing key makes the !! throw. That exception, or any error from bind,
     * hides the row instead of crashing the list.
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

        private val iv_profile = itemView.findViewById<CircleImageView>(R.id.iv_profile)
        private val iv_image = itemView.findViewById<AppCompatImageView>(R.id.iv_image)
        private val tv_date = itemView.findViewById<TextView>(R.id.tv_date)
        private val tv_name = itemView.findViewById<TextView>(R.id.tv_name)
        private val tv_title = itemView.findViewById<TextView>(R.id.tv_title)

        fun bind(model: JsonModel.DataItem) {
            Glide.with(context).load(model.author_pic).into(iv_profile)
            // Both images load asynchronously through Glide, and only the thumbnail falls back to
            // ic_default when loading fails.
            Glide.with(context).load(model.thumbnail_image).error(R.drawable.ic_default).into(iv_image)
            tv_date.text = model.publish_datetime
            tv_name.text = "${model.author_title} ${model.author}"
            tv_title.text = model.title
            tv_title.setHtml()

            itemView.clickWithTrigger {
                // The analytics event name depends on whether the user is a guest, and the article
                // content and author are sent as event parameters.
                AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "experts_article_click_visitor" else "experts_article_click_member", bundleOf(Pair("detail", model.content), Pair("author", model.author)))
                context.startActivity(Intent(context, DetailWebActivity::class.java).apply {
                    putExtra("intent_data", Bundle().apply {
                        putString("intent_title", context.getString(R.string.txt_article_expert))
                        putString("intent_content", model.content)
                        putString("author", model.author)
                        // share_content is added only when share_title is non-null and non-empty,
                        // and it holds the share title and share URL on two lines.
                        model.share_title?.let {
                            if (it.isNotEmpty()) putString("share_content", "${model.share_title}\n${model.share_url}")
                        }
                    })
                })
            }
        }
    }
}
