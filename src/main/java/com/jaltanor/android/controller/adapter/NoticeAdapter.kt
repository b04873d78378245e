package com.jaltanor.android.controller.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.DetailWebActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setHtml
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
import java.util.LinkedHashMap

class NoticeAdapter(val context: Context): RecyclerView.Adapter<NoticeAdapter.ViewHolder>() {
    var models: LinkedHashMap<Int, JsonModel.DataItem>? = null
    var unreadList: ArrayList<String>? = null
    var activity = ""

    fun requestServer(state: String) {

        // The offset is the number of rows already loaded, so with 20 rows the next page asks for
        // 20 onward, 10 at a time. Any other state starts from 0.
        val offset: Int = when(state) {
            "loadMore" -> models?.let { if (it.size == 0) 0 else it.size } ?: 0
            else -> 0
        }
        APIUtils.getCmsService().getNotice(offset, 10, UserDataUtils.model().lang).enqueue(object: Callback<LinkedHashMap<Int, JsonModel.DataItem>> {
            override fun onFailure(call: Call<LinkedHashMap<Int, JsonModel.DataItem>>, t: Throwable) {
                EventBus.getDefault().post("onApiFailure")
                // A failed refresh clears the list and posts only "onApiFailure". A failed
                // loadMore keeps the loaded rows and still posts its state.
                when(state) {
                    "refresh" -> {
                        models = null
                        notifyDataSetChanged()
                    }
                    "loadMore" -> {
                        notifyDataSetChanged()
                        EventBus.getDefault().post(state)
                    }
                }
            }

            override fun onResponse(call: Call<LinkedHashMap<Int, JsonModel.DataItem>>, response: Response<LinkedHashMap<Int, JsonModel.DataItem>>) {
                when(state) {
                    "refresh" -> {
                        models = response.body()
                        //提供游客用的
                        App.Message.guestSize = models?.size ?: 0
                        // Members return here, and the redraw and state event come from
                        // getClientNoticeStatus once unread ids arrive, on success or failure.
                        if (!UserDataUtils.isGuest()) {
                            getClientNoticeStatus(state)
                            return
                        }
                    }
                    "loadMore" -> {
                        val loaded = models ?: LinkedHashMap<Int, JsonModel.DataItem>().also { models = it }
                        response.body()?.forEach {
                            // Appends under the key equal to the current count, so keys stay
                            // 0..n-1 and onBindViewHolder can look rows up by position. With 10
                            // rows (keys 0-9), the next page gets keys 10-19.
                            loaded[loaded.size] = it!!.value
                        }
                    }
                }
                notifyDataSetChanged()
                EventBus.getDefault().post(state)
            }
        })
    }

    private fun getClientNoticeStatus(requestType: String) {
        APIUtils.getApiService().getClientNoticeStatus(APIUtils.postData(JsonModel.Request())).enqueue(object: Callback<JsonModel.ResponseData> {
            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                notifyDataSetChanged()
                EventBus.getDefault().post(requestType)
                EventBus.getDefault().post("onApiFailure")
            }

            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                val responseData = response.body()
                // Only a status of 0 is decrypted. Otherwise unreadList keeps its previous value.
                if (responseData != null && responseData.status == 0) {
                    val responseData = EncryptUtil.responseDecrypt(response, JsonModel.ClientNoticeStatus::class.java)
                    unreadList = responseData?.unread_notice_list
                }
                notifyDataSetChanged()
                EventBus.getDefault().post(requestType)
            }
        })
    }

    override fun getItemCount(): Int {
        return models?.let { it.size } ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_notice_1, parent, false))
    }

    override fun onBindViewHolder(holder: NoticeAdapter.ViewHolder, position: Int) {
        // Any failure while binding, such as a missing key, hides the row instead of crashing.
        try {
            holder.itemView.visibility = View.VISIBLE
            holder.bind(models!![position]!!)
        } catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so a holder is never reused at another position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val iv_unread = itemView.findViewById<CircleImageView>(R.id.iv_unread)
        private val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
        private val tv_content = itemView.findViewById<TextView>(R.id.tv_content)
        private val tv_date = itemView.findViewById<TextView>(R.id.tv_date)

        fun  bind(model: JsonModel.DataItem) {
            // Even layout positions get the _sel background, odd ones the normal one.
            itemView.background = when(layoutPosition % 2) {
                0 -> ContextCompat.getDrawable(context, R.color.color_normal_bg_sel)
                else -> ContextCompat.getDrawable(context, R.color.color_normal_bg)
            }
            if (UserDataUtils.isGuest()) {
                iv_unread?.visibility = if (App.Message.guestReadList.contains(model.id)) View.INVISIBLE else View.VISIBLE
            } else {
                // While unreadList is null, contains() yields null rather than false, so every dot
                // shows until the list loads.
                iv_unread?.visibility = if (unreadList?.contains(model.id) == false) View.INVISIBLE else View.VISIBLE
            }
            tv_title?.text = model.title
            tv_title?.setHtml()
            tv_content?.text = model.subtitle
            tv_content?.setHtml()
            tv_date?.text = model.publish_datetime

            itemView.clickWithTrigger {
                // Guests mark a notice read only in memory. Members report it to the server.
                // Nothing is redrawn here, so the dot changes on the next bind.
                if (UserDataUtils.isGuest()) {
                    if (!App.Message.guestReadList.contains(model.id)) App.Message.guestReadList.add(model.id)
                } else {
                    val updateClientNotice = JsonModel.UpdateClientNotice(id = model.id)
                    APIUtils.getApiService().updateClientNotice(APIUtils.postData(updateClientNotice)).enqueue(object: Callback<JsonModel.ResponseData> {
                        override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                            EventBus.getDefault().post("onApiFailure")
                        }

                        override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        }
                    })
                }
                // The "login" screen logs its own event with false as the third argument. Other
                // screens log by guest or member.
                if (activity == "login") {
                    AnalyticsUtils.onEvent("login_notice_detail", bundleOf("detail" to model.content), false)
                } else {
                    AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "notice_detail_visitor" else "notice_detail_member", bundleOf("detail" to model.content))
                }
                val intent = Intent(context, DetailWebActivity::class.java)
                val bundle = Bundle()
                bundle.putString("intent_title", context.resources.getString(R.string.notice))
                bundle.putString("intent_content", model.content)
                intent.putExtra("intent_data", bundle)
                context.startActivity(intent)
            }
        }
    }
}
