package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import client.ApiClient
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.main.MainActivity
import feed.StrategyCallback
import feed.StrategyViewHolder
import prefs.AppPrefs

/**
 * Feed 策略 Adapter
 */
class QuotesFeedStrategyAdapter(val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: ArrayList<JsonModel.FeedItem>? = null // 分页 数据列表
    val bannerItems = LinkedHashMap<Int, JsonModel.AppBannerItem?>() // banner 列表
    val bannerPosition: Int // banner 起始位置
    var nextBannerIndex = 0 // banner 适配
    var latestTimestamp: Long? = null // 最新 时间戳

    override fun getItemCount() = items?.size ?: 0 // 返回 列表 数据总量

    init {
        var position = 0
        try {
            // The start is random in [0, banner count), e.g. 4 banners give 0..3. With no banners
            // the range is empty and random() throws NoSuchElementException, which is caught,
            // leaving 0.
            position = (0 until (MainActivity.feedBanner?.strategy?.size ?: 0)).random() // 根据 策略 banner 的 总数量 生成 随机起始位置
        } catch (ignore: Exception) {
        }
        bannerPosition = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 获取 item 布局
        return StrategyViewHolder(this, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 获取 item 布局的 页面实例
        val viewHolder: StrategyViewHolder = holder as StrategyViewHolder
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
     * 刷新 策略 请求
     * @param actionType 刷新方式
     * @param authorId 文章 关联的 作者ID
     */
    fun requestArticles(actionType: String, authorId: String) {
        // 数据加载位置
        val index = if (actionType.contains("refresh")) 0 else items?.size ?: 0
        // 请求数据
        val resourceObservations =
            ApiClient.create(latestTimestamp = latestTimestamp).getArticleStrategy(
                start = index,
                count = 10,
                accessToken = AppPrefs.getAccessToken(null),
                articleType = authorId
            )
        // Paging works the same way as in the rapid-news adapter: offset 0 on refresh, otherwise
        // the item count, in pages of 10. authorId is sent as articleType.
        resourceObservations.enqueue(StrategyCallback(this, actionType))
    }

}
