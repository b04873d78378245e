package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import client.ApiClient
import com.jaltanor.android.App
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.main.MainActivity
import events.EventBusHelper
import feed.TopicExpertCallback
import feed.TopicExpertViewHolder
import json.JsonHelper
import network.ApiResponse
import prefs.AppPrefs

/**
 * Feed 专题 Adapter
 */
class QuotesFeedTopicExpertAdapter(val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: ArrayList<JsonModel.FeedItem>? = null // 分页 数据列表
    var feedType = "" // 当前加载的 Feed 流类型, 机构 或 专栏
    val banners = LinkedHashMap<Int, JsonModel.AppBannerItem?>() // banner 列表
    var bannerCursor = 0 // banner index(banner 在 banner列表中 的索引, 循环累加, 有最大值 和 最小值)
    var latestTimestamp: Long? = null // 最新 时间戳

    override fun getItemCount() = items?.size ?: 0 // 返回 列表 数据总量

    val bannerPosition: Int by lazy { // banner 起始位置
        var position = 0
        try {
            // 根据 当前 Feed 的 类型, 确定 banner 起始位置
            when (feedType) {
                "feed_topic" // 专栏 feed
                -> {
                    // An empty or missing banner list makes random() throw. The exception is
                    // caught and the start position stays 0.
                    position =
                        (0 until (MainActivity.feedBanner?.topic?.size ?: 0)).random() // 根据 专题 banner 的 总数量 生成 随机起始位置
                }
                "feed_expert" // 机构 feed
                -> {
                    position =
                        (0 until (MainActivity.feedBanner?.expert?.size ?: 0)).random() // 根据 机构 banner 的 总数量 生成 随机起始位置
                }
                else -> {
                    position = 0 // banner 默认位置
                }
            }
        } catch (ignore: Exception) {
        }
        position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 获取 item 布局
        return TopicExpertViewHolder(this, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 获取 item 布局的 页面实例
        val viewHolder: TopicExpertViewHolder = holder as TopicExpertViewHolder
        // A failing bind hides the row. VISIBLE is restored first because recycled holders may
        // have been hidden earlier.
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
     * 刷新 专栏/机构 请求
     * @param actionType 刷新方式
     * @param type 文章所在的 刷新类型, eg: feed_topic, feed_expert
     * @param authorId 文章的 关联的 专栏的ID/关联机构ID
     */
    fun loadArticles(actionType: String, type: String, authorId: String) {
        // feedType is stored before the request so that handleFeedResponse picks the matching
        // banner map. Types other than feed_topic and feed_expert set feedType but send nothing.
        this.feedType = type
        if (type == "feed_topic") {
            // 专题 feed
            // 数据加载位置
            val index = if (actionType.contains("refresh")) 0 else items?.size ?: 0
            // 请求数据
            val resourceObservations =
                ApiClient.create(latestTimestamp = latestTimestamp).getArticleTopic(
                    start = index,
                    count = 10,
                    accessToken = AppPrefs.getAccessToken(null),
                    topicId = authorId
                )
            // This branch differs from the expert branch only in the endpoint, the id parameter
            // and the last argument, 0 here and 1 there.
            resourceObservations.enqueue(TopicExpertCallback(this, actionType, 0))
        } else if (type == "feed_expert") {
            // 机构 feed
            // 数据加载位置
            val index = if (actionType.contains("refresh")) 0 else items?.size ?: 0
            // 请求数据
            val resourceObservations =
                ApiClient.create(latestTimestamp = latestTimestamp).getArticleExpert(
                    start = index,
                    count = 10,
                    accessToken = AppPrefs.getAccessToken(null),
                    expertId = authorId
                )
            resourceObservations.enqueue(TopicExpertCallback(this, actionType, 1))
        }
    }

    companion object {
        /**
         * If the body does not parse to a Feed, items, counts and banners are left unchanged. The
         * list is still notified and actionType is still posted.
         */
        @JvmStatic
        fun handleFeedResponse(
            adapter: QuotesFeedTopicExpertAdapter,
            response: ApiResponse,
            actionType: String
        ) {
            // 从 JsonString 中获取 Feed 实例
            val feed = JsonHelper.fromJson(response.body as String, JsonModel.Feed::class.java, null)
            feed?.let {
                App.feedNotice = ""
                App.feedCount = it.count ?: 0 // 更新最新文章计数
                // Refresh replaces the list and resets latestTimestamp. loadMore appends, but it
                // does nothing while items is null. An actionType containing neither word leaves
                // items as they are, but banners are still recomputed.
                when {
                    // refresh
                    actionType.contains("refresh") -> {
                        // 更新时间戳, 用于分页
                        adapter.latestTimestamp = it.latest_timestamp
                        // 重新初始化 feed 列表
                        adapter.items = ArrayList()
                        // 将两个列表合并
                        adapter.items?.addAll(it.articles?.values ?: ArrayList())
                    }
                    // loadMore
                    actionType.contains("loadMore") -> {
                        // 更新原 feed 列表
                        adapter.items?.addAll(it.articles?.values ?: ArrayList())
                    }
                }
                // 根据 banner 起始位置, 逐步推进到固定位置
                adapter.bannerCursor = adapter.bannerPosition
                // 获取 feed banner 列表
                var feedBannerForTypes: LinkedHashMap<String, JsonModel.AppBannerItem>? = null
                // 根据 Feed 类型 获取 banner 列表
                when (adapter.feedType) {
                    "feed_topic" -> {
                        feedBannerForTypes = MainActivity.feedBanner?.topic
                    }
                    "feed_expert" -> {
                        feedBannerForTypes = MainActivity.feedBanner?.expert
                    }
                }

                // 处理 banner 数据, 插入到 指定位置
                adapter.items?.forEachIndexed { index, feedItem ->
                    // 每隔5个插入一个banner
                    if (index % 5 == 4) {
                        // A banner slot falls at every fifth item, at indices 4, 9, 14 and so on.
                        // The cursor restarts from bannerPosition on each response, so the whole
                        // map is rebuilt the same way each time. A key missing from the banner map
                        // stores null.
                        adapter.banners[index] =
                            feedBannerForTypes?.get(adapter.bannerCursor.toString())

                    }
                    // The cursor advances once per item, not once per banner, and wraps at the map
                    // size. E.g. with 3 banners and bannerPosition 1, index 4 gets key "2" and
                    // index 9 gets key "1". With no banner map the cursor only increments.
                    if (feedBannerForTypes != null && adapter.bannerCursor + 1 == feedBannerForTypes.size) {
                        // 循环推进 banner index 到 0
                        adapter.bannerCursor = 0
                    } else {
                        // index 自增
                        adapter.bannerCursor++
                    }
                }
            }
            // 通知 适配器 刷新列表
            adapter.notifyDataSetChanged()
            // 发送 actionType 事件
            EventBusHelper.getDefault().post(actionType)
        }
    }
}
