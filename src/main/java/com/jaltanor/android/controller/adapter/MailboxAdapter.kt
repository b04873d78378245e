/*
 * Feeds a RecyclerView with the user's inbox messages. It loads them from the server a page at a
 * time through requestServer, and ViewHolder.bind draws each one with read and bookmark markers. A
 * multi-select mode is driven by isSelection and by selectionList, which stores adapter positions.
 * In select mode a click toggles that position; otherwise it marks the message read and opens its
 * detail screen. setItemStatusChange sends the selected message ids to a read, bookmark or delete
 * endpoint and then reloads the list. Other code hears of changes only through EventBus string
 * events: the state name after each load, "update" after selection changes and "onApiFailure" on
 * network failures.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.inbox.MailboxDetailActivity
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MailboxAdapter(private val context: Context): RecyclerView.Adapter<MailboxAdapter.ViewHolder>() {
    /**
     * Null until the first successful refresh. A refresh replaces it outright, loadMore appends to
     * it, and getItemCount reports 0 while it is null.
     */
    var models: ArrayList<JsonModel.ClientMessageItem>? = null
    var isSelection = false //多選
    /**
     * Holds adapter positions, not message ids, so after a reload each entry refers to whatever
     * item now sits at that index.
     */
    var selectionList = arrayListOf<Int>() //多選列表



    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val view_cell: RelativeLayout = itemView.findViewById(R.id.view_cell)
        private val view_hint: RelativeLayout = itemView.findViewById(R.id.view_hint)
        private val iv_hint_tag: CircleImageView = itemView.findViewById(R.id.iv_hint_tag)
        private val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
        private val btn_checkbox: LinearLayout = itemView.findViewById(R.id.btn_checkbox)
        private val tv_title: TextView = itemView.findViewById(R.id.tv_title)
        private val tv_content: TextView = itemView.findViewById(R.id.tv_content)
        private val tv_datetime: TextView = itemView.findViewById(R.id.tv_datetime)

        fun bind(model: JsonModel.ClientMessageItem) {
            // Every bound field is reset here because holders are reused.
            view_cell.setBackgroundColor(context.getColor(R.color.color_normal_bg))
            CompoundButtonCompat.setButtonTintList(checkbox,ContextCompat.getColorStateList(context, R.color.checkbox_tint_theme))

            checkbox.visibility = if (isSelection) View.VISIBLE else View.GONE
            // The row is checked when this holder's layoutPosition is in selectionList, the same
            // positions that clickItem and setSelection store.
            checkbox.isChecked = selectionList.contains(layoutPosition)

            tv_title.text = model.message_title
            tv_title.setHtml()

            tv_content.text = model.message_content
            tv_content.setHtml()
            tv_content.maxLines = 2

            tv_datetime.text = model.message_push_datetime

            // Both the checkbox area and the whole row call clickItem, so tapping either one
            // toggles selection or opens the message depending on the mode.
            btn_checkbox.setOnClickListener { clickItem(model, model.message_push_datetime) }

            itemView.setOnClickListener { clickItem(model, model.message_push_datetime) }

            when {
                (model.read == 0 && model.bookmark == 1) -> { //收藏未讀
                    // Each read/bookmark pair picks the hint. Unread and bookmarked shows the tag
                    // in a hint 12dp high. Read and bookmarked, and unread and not bookmarked, use
                    // 8dp with the tag shown or hidden. Read and not bookmarked hides the hint but
                    // keeps its space. Values other than 0 or 1 match no branch and leave the hint
                    // as it was last set.
                    view_hint.visibility = View.VISIBLE
                    iv_hint_tag.visibility = View.VISIBLE
                    view_hint.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        12f.toDpInPx(context)
                    )
                }
                (model.read == 1 && model.bookmark == 0) -> { //已讀未收藏
                    view_hint.visibility = View.INVISIBLE
                }
                (model.read == 0 && model.bookmark == 0) -> { //未讀未收藏
                    view_hint.visibility = View.VISIBLE
                    iv_hint_tag.visibility = View.INVISIBLE
                    view_hint.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        8f.toDpInPx(context)
                    )
                }
                (model.read == 1 && model.bookmark == 1) -> { //收藏和讀取
                    view_hint.visibility = View.VISIBLE
                    iv_hint_tag.visibility = View.VISIBLE
                    view_hint.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        8f.toDpInPx(context)
                    )
                }
            }
            // The margin is set after the when because three branches replace layoutParams, which
            // drops any earlier margin. The as? cast skips the margin when the params are not
            // LinearLayout ones.
            val params = view_hint.layoutParams as? LinearLayout.LayoutParams
            params?.topMargin = 5f.toDpInPx(context)
        }

        private fun clickItem(model: JsonModel.ClientMessageItem, dateTime: String?) {
            // In select mode a tap only toggles this position, then every row is redrawn so the
            // checkboxes match selectionList.
            if (isSelection) {
                setSelection(layoutPosition)
                notifyDataSetChanged()
            } else {
                //讀取server
                if (model.read == 0) {
                    // Only unread messages send the mark-read call. Its response is ignored and a
                    // failure only posts onApiFailure. The detail screen opens whatever the
                    // outcome.
                    val requestModel = JsonModel.ActionClientMessage(message_id_list = arrayListOf(model.message_id))
                    val requestData = APIUtils.postData(requestModel)
                    APIUtils.getApiService().toggleReadClientMessage(requestData)
                        .enqueue(object: Callback<JsonModel.ResponseData> {
                            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                            }

                            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                                EventBus.getDefault().post("onApiFailure")
                            }

                        })



                }

                //打點
                AnalyticsUtils.onEvent("mailbox_detail_member", bundleOf(
                    "title" to model.message_title
                ))

                // The detail screen receives the id, the bookmark flag and the push time; dateTime
                // is the message_push_datetime passed in from bind.
                val intent = Intent(context, MailboxDetailActivity::class.java)
                intent.putExtra("message_id", model.message_id)
                intent.putExtra("bookmark", model.bookmark)
                intent.putExtra("datetime", dateTime)
                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int { return models?.size ?: 0 }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_mailbox, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any exception while binding, such as models being null or a position past its end, hides
        // the row instead of propagating.
        try {
            holder.itemView.visibility = View.VISIBLE
            holder.bind(models!![position])
        } catch (Ex: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only reused for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    //region data about
    fun requestServer(state: String, limit: Int = 10) {
        //如果是guest直接返回
        if (UserDataUtils.isGuest) return

        var start = 0 //預設起始位置
        // For loadMore the page starts after the items already held. For example, 20 loaded items
        // with limit 10 requests start 20, length 10. A refresh, or a null or empty list, starts
        // at 0.
        if (state == "loadMore" && (models?.size != 0)) start = models?.size ?: 0

        val requestModel = JsonModel.GetClientMessage(
            start = start,
            length = limit
        )
        val requestData = APIUtils.postData(requestModel)
        APIUtils.getApiService().getClientMessage(requestData)
            .enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                    // Only status 0 changes the data. Any other status leaves models untouched but
                    // still redraws and posts the state.
                    when(response.body()?.status) {
                        0 -> {
                            if (state == "refresh") {
                                // A refresh replaces the list outright, so a null decrypted result
                                // empties it.
                                models = EncryptUtil.responseDecrypt(
                                    response,
                                    JsonModel.GetClientMessageResponse::class.java
                                )?.messages
                            }
                            else if (state == "loadMore") {
                                val models = EncryptUtil.responseDecrypt(
                                    response,
                                    JsonModel.GetClientMessageResponse::class.java
                                )?.messages
                                if (models != null && models.size > 0) {
                                    // Appends onto the adapter's own list; the local models hides
                                    // the field, hence the qualified this. If the field is null,
                                    // the new page is not kept.
                                    models.forEach { this@MailboxAdapter.models?.add(it) }
                                }
                            }
                        }
                    }

                    notifyDataSetChanged()
                    // Listeners receive "refresh" or "loadMore" only after the views have been
                    // told to redraw.
                    EventBus.getDefault().post(state)
                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    EventBus.getDefault().post("onApiFailure")

                    // A failed refresh clears the list. A failed loadMore keeps the loaded items
                    // and still posts loadMore, just as success does.
                    if (state == "refresh") {
                        models = null
                        notifyDataSetChanged()
                    }
                    else if (state == "loadMore") {
                        notifyDataSetChanged()
                        EventBus.getDefault().post(state)
                    }
                }
            })
    }

    /**
     * Only the first true flag among read, bookmark and bin is acted on. With none true, the ids
     * are collected but nothing is sent.
     */
    fun setItemStatusChange(read: Boolean = false, bookmark: Boolean = false, bin: Boolean = false) {
        if (models == null) return

        var list = arrayListOf<String>()
        // Walks the indexes from last to first and keeps those found in selectionList, so ids go
        // out in descending position order. Stored positions beyond the list are never matched.
        for (index in models!!.size - 1 downTo 0) {
            if (selectionList.contains(index)) {
                list.add(models!![index].message_id)
            }
        }
        val requestModel = JsonModel.ActionClientMessage(message_id_list = list)
        val requestData = APIUtils.postData(requestModel)

        if (read) {
            APIUtils.getApiService().toggleReadClientMessage(requestData)
                .enqueue(object: Callback<JsonModel.ResponseData> {
                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        // Reloads as many items as are currently held, e.g. 30 loaded rows request
                        // start 0, length 30, so pages already fetched stay loaded. The same
                        // reload also runs on failure.
                        requestServer("refresh", models!!.size)
                    }

                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        requestServer("refresh", models!!.size)
                        EventBus.getDefault().post("onApiFailure")
                    }
                })
        }
        else if (bookmark) {
            APIUtils.getApiService().toggleBookmarkClientMessage(requestData)
                .enqueue(object: Callback<JsonModel.ResponseData> {
                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        requestServer("refresh", models!!.size)
                    }

                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        requestServer("refresh", models!!.size)
                        EventBus.getDefault().post("onApiFailure")
                    }
                })
        }
        else if (bin) {
            APIUtils.getApiService().deleteClientMessage(requestData)
                .enqueue(object: Callback<JsonModel.ResponseData> {
                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        // After a delete the reload uses the default limit of 10, so only the
                        // first page is fetched again.
                        requestServer("refresh")
                    }

                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        requestServer("refresh")
                        EventBus.getDefault().post("onApiFailure")
                    }
                })
        }
    }

    /**
     * Toggles one position. Here remove treats the Int as the element to drop, not as an index.
     * Redrawing is left to the caller, as clickItem does.
     */
    fun setSelection(position: Int) {
        if (!selectionList.contains(position)) {
            selectionList.add(position)
        } else {
            selectionList.remove(position)
        }

        EventBus.getDefault().post("update")
    }

    /**
     * True adds every index not already present, so no duplicates appear; false clears every
     * selection. Unlike setSelection, this also redraws the rows.
     */
    fun isSelectAll(state: Boolean) {
        if (models == null) return

        if (state) {
            for (index in models!!.indices) {
                if (!selectionList.contains(index)) {
                    selectionList.add(index)
                }
            }
        } else {
            selectionList.clear()
        }

        EventBus.getDefault().post("update")
        notifyDataSetChanged()
    }
    //endregion

}
