/*
 * Backs a RecyclerView of rapid news. items holds the loaded pages, each row is drawn by
 * RapidNewsViewHolder, and requestNews fetches the next batch from the API and hands the reply to
 * RapidNewsCallback.
 */
package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import client.ApiClient
import com.jaltanor.android.model.JsonModel
import feed.RapidNewsCallback
import feed.RapidNewsViewHolder
import prefs.AppPrefs

/**
 * 快讯 适配器
 */
class QuotesFeedRapidNewsAdapter(val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var currentType = ""
    var items: ArrayList<JsonModel.FeedItem>? = null // 分页 数据列表
    /**
     * Passed to ApiClient.create on every request; nothing in this class assigns it.
     */
    var latestTimestamp: Long? = null // 最新 时间戳

    override fun getItemCount() = items?.size ?: 0 // 返回 列表 数据总量

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 获取 item 布局
        return RapidNewsViewHolder(this, parent)
    }

    /**
     * A failure while binding hides that row instead of crashing the list. Visibility is reset
     * first because holders are reused.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 获取 item 布局的 页面实例
        val viewHolder: RapidNewsViewHolder = holder as RapidNewsViewHolder
        try {
            // 布局显示 控制
            viewHolder.itemView.visibility = View.VISIBLE
            // ViewHolder 数据渲染
            viewHolder.bind(position)
        } catch (e: Exception) {
            e.printStackTrace()
            viewHolder.itemView.visibility = View.GONE
        }
    }

    /**
     * 刷新 快讯 请求
     * @param actionType 刷新方式
     */
    fun requestNews(actionType: String) {
        // 数据加载位置
        val index = if (actionType.contains("refresh")) 0 else items?.size ?: 0
        // 请求数据
        val resourceObservations =
            ApiClient.create(latestTimestamp = latestTimestamp).getRapidNews(
                start = index,
                count = 10,
                accessToken = AppPrefs.getAccessToken(null)
            )
        // A refresh starts at 0, and any other action continues after the loaded items: with 20
        // items, loadMore asks for start 20, count 10.
        resourceObservations.enqueue(RapidNewsCallback(this, actionType))
    }
}
