/*
 * Loads article topics page by page from the CMS service and shows each one as a card that opens
 * the article body in a web detail screen. requestServer fills the models map, which is keyed by
 * row position. A "refresh" replaces the map and a "loadMore" appends to it. It then redraws the
 * list and posts the state string on the EventBus, whether the call succeeded or failed. The
 * binding methods read rows back from that same map by position, so a row shows only when its
 * position is a key in the map.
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

class ArticleTopicAdapter(private val context: Context) : RecyclerView.Adapter<ArticleTopicAdapter.ViewHolder>() {
    /**
     * Rows keyed by list position. This is null before the first response and after a failed
     * refresh, and getItemCount reports either case as zero rows.
     */
    var models: LinkedHashMap<Int, JsonModel.DataItem>? = null

    /**
     * state is expected to be "refresh" or "loadMore". Any other value still requests the first
     * page and notifies listeners, but it leaves models unchanged.
     */
    fun requestServer(state: String) {
        // The offset is the number of rows already held, with a page size of 10. With 20 rows
        // loaded, a loadMore asks for offset 20. A refresh, or a loadMore with nothing loaded,
        // starts at 0.
        val pageIndex = if (state == "loadMore" && models != null && models!!.size != 0) models!!.size else 0
        APIUtils.getCmsSiteService().getArticleTopic(pageIndex, 10, UserDataUtils.model().lang).enqueue(object : Callback<LinkedHashMap<Int, JsonModel.DataItem>> {
            override fun onResponse(call: Call<LinkedHashMap<Int, JsonModel.DataItem>>, response: Response<LinkedHashMap<Int, JsonModel.DataItem>>) {
                when (state) {
                    "refresh" -> {
                        // A null body here empties the list, the same as a failed refresh.
                        models = response.body()
                    }
                    "loadMore" -> {
                        if (response.body() != null) {
                            // Appending renumbers each new item to the next free position,
                            // whatever key the server sent. For example, 20 existing rows plus a
                            // page of 10 give keys 20 to 29, in the order the response map
                            // iterates.
                            if (models == null) models = LinkedHashMap()
                            for (model in response.body()!!.values) {
                                models!![models!!.size] = model
                            }
                        }
                    }
                }
                notifyDataSetChanged()
                // Subscribers receive the same state string after every response, so they learn
                // which kind of request has finished.
                EventBus.getDefault().post(state)
            }

            override fun onFailure(call: Call<LinkedHashMap<Int, JsonModel.DataItem>>, t: Throwable) {
                // A failed loadMore keeps the rows already shown; only a failed refresh empties
                // the list.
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
        return models?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cell_project_learning_1, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any failure while binding hides the row instead of crashing. This covers models being
        // null or having no entry at this position, where model!! throws.
        try {
            holder.itemView.visibility = View.VISIBLE

            val model = models!![position]
            holder.bind(model!!)
        } catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position makes every row its own view type, so a holder is only reused for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iv_profile: CircleImageView = itemView.findViewById(R.id.iv_profile)
        private val iv_image: AppCompatImageView = itemView.findViewById(R.id.iv_image)
        private val tv_date: TextView = itemView.findViewById(R.id.tv_date)
        private val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        private val tv_title: TextView = itemView.findViewById(R.id.tv_title)

        fun bind(model: JsonModel.DataItem) {
            Glide.with(context).load(model.author_pic).into(iv_profile)
            // Only the thumbnail falls back to ic_default when loading fails; the profile picture
            // has no fallback image.
            Glide.with(context).load(model.thumbnail_image).error(R.drawable.ic_default).into(iv_image)
            tv_date.text = model.publish_datetime
            // Shows the author's title and name separated by a space.
            tv_name.text = "${model.author_title} ${model.author}"
            tv_title.text = model.title
            tv_title.setHtml()

            itemView.clickWithTrigger {
                // The event name depends on whether the current user is a guest. The article
                // content and author are sent as event parameters.
                AnalyticsUtils.onEvent(
                        if (UserDataUtils.isGuest()) "discuss_article_click_visitor" else "discuss_article_click_member",
                        bundleOf("detail" to model.content, "author" to model.author))

                val intent = Intent(context, DetailWebActivity::class.java)
                val bundle = Bundle()
                bundle.putString("intent_title", context.getString(R.string.tab_text_ztyj))
                bundle.putString("intent_content", model.content)
                bundle.putString("author", model.author)
                // The share text is the title and URL on two lines. It is added only when a share
                // title exists; otherwise the extra is absent.
                if (model.share_title.isNullOrEmpty().not()) bundle.putString("share_content", "${model.share_title}\n${model.share_url}")

                // All extras travel nested in one bundle under intent_data rather than as
                // top-level intent extras.
                intent.putExtra("intent_data", bundle)
                context.startActivity(intent)
            }
        }
    }

}
