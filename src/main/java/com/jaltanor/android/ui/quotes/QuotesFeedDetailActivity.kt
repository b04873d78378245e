/*
 * Shows one feed article. onCreate sets up the toolbar, reports a screen view for the article
 * type, then either requests the content from the API or falls back to App.feedDetail.
 * renderDetail turns the detail's items into inflated text, image or video rows inside
 * contentContainer. The analytics steps share App.currentPageName as the name of the open page, so
 * each page start is paired with an end for the previous page.
 */
package com.jaltanor.android.ui.quotes

import base.BaseActivity
import bindings.ActivityBinding
import client.ApiClient
import common.ScrollToTopRunnable
import common.VideoPlayClickListener
import databinding.QuotesFeedDetailBinding
import databinding.ResponseCallback
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.umeng.analytics.MobclickAgent
import feed.ArticleContentCallback
import params.EventParams
import prefs.AppPrefs
import tracking.AnalyticsTracker

/**
 * The binding is created in onCreate and must exist before renderDetail runs, because renderDetail
 * writes into its toolbar, title, author, contentContainer and scrollView.
 */
class QuotesFeedDetailActivity : BaseActivity() {
    //region: Views
    lateinit var binding: QuotesFeedDetailBinding
    //endregion

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * The binding is inflated and set as content before the toolbar helpers or any rendering touch
     * it, and analytics are reported before content is fetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = QuotesFeedDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(
            activity = this,
            toolbar =  binding.toolbar,
            title = getString(R.string.newsFunctionTwoLine),
        )
        configureToolbar(
            activity = this,
            toolbar =  binding.toolbar,
            showBack = true,
            elationDis = false
        )

        binding.veil.e()

        // 获取 type 和 id
        val type = bundle.getString("type", "")
        // Both lookups default to an empty string, so a missing key matches no analytics case and
        // leads to the fallback branch instead of a network request.
        val id = bundle.getString("id", "")

        // 友盟事件上报
        when (type) {
            "fx678" -> {
                // If fx678_article is already the current page, nothing is reported; coming from
                // topic_article ends that page, then starts fx678_article. A type that matches no
                // case leaves currentPageName unchanged.
                if (App.currentPageName != "fx678_article") {
                    if (!App.currentPageName.isNullOrEmpty()) {
                        // Skipped when no page name is recorded yet (null or empty), so only a
                        // real previous page is closed.
                        MobclickAgent.onPageEnd(App.currentPageName)
                    }
                    App.currentPageName = "fx678_article"
                    AnalyticsTracker.instance().track(
                        EventParams.of(
                            "screen_name",
                            "fx678_article",
                            "screen_class",
                            "fx678_article",
                        ),
                        "screen_view"
                    )
                    MobclickAgent.onPageStart("fx678_article")
                }
            }
            "topic_fx678", "topic" -> {
                // topic_fx678 and topic share one page name, so moving between them reports
                // nothing.
                if (App.currentPageName != "topic_article") {
                    if (!App.currentPageName.isNullOrEmpty()) {
                        MobclickAgent.onPageEnd(App.currentPageName)
                    }
                    App.currentPageName = "topic_article"
                    AnalyticsTracker.instance().track(
                        EventParams.of(
                            "screen_name",
                            "topic_article",
                            "screen_class",
                            "topic_article",
                        ),
                        "screen_view"
                    )
                    MobclickAgent.onPageStart("topic_article")
                }
            }
            "strategy_fx678", "strategy" -> {
                // As above, strategy_fx678 and strategy count as the same page.
                if (App.currentPageName != "strategy_article") {
                    if (!App.currentPageName.isNullOrEmpty()) {
                        MobclickAgent.onPageEnd(App.currentPageName)
                    }
                    App.currentPageName = "strategy_article"
                    AnalyticsTracker.instance().track(
                        EventParams.of(
                            "screen_name",
                            "strategy_article",
                            "screen_class",
                            "strategy_article",
                        ),
                        "screen_view"
                    )
                    MobclickAgent.onPageStart("strategy_article")
                }
            }
            "expert" -> {
                if (App.currentPageName != "expert_article") {
                    if (!App.currentPageName.isNullOrEmpty()) {
                        MobclickAgent.onPageEnd(App.currentPageName)
                    }
                    App.currentPageName = "expert_article"
                    AnalyticsTracker.instance().track(
                        EventParams.of(
                            "screen_name",
                            "expert_article",
                            "screen_class",
                            "expert_article",
                        ),
                        "screen_view"
                    )
                    MobclickAgent.onPageStart("expert_article")
                }
            }
        }

        // 获取 内容
        if (type!!.isNotEmpty() && id!!.isNotEmpty()) {
            // Requires both type and id to be non-empty; the AppPrefs access token is sent with
            // them.
            val resourceObservations = ApiClient.create().getArticleContent(type, id, AppPrefs.getAccessToken(null))
            // The call runs asynchronously. ArticleContentCallback receives type, id and this
            // activity, so any handling of the result happens there after onCreate returns.
            resourceObservations.enqueue(ArticleContentCallback(type, id, this))
        } else {
            // If App.feedDetail is null, nothing is rendered and only the toolbar is set up.
            App.feedDetail?.let {
                renderDetail(it)
            }
        }
    }

    /**
     * Safe to call again, because the container is emptied first and rows are replaced, not
     * duplicated. Items are walked in detail.items iteration order, and a null or unrecognized
     * type adds no row. At the end a ScrollToTopRunnable is posted, so it runs on the main thread
     * after this method returns.
     */
    fun renderDetail(detail: JsonModel.FeedDetail) {
        // 显示 back 按钮 并设置点击事件
        binding.toolbar.backButton.apply {
            visibility = View.VISIBLE
        }
        d_2.m(binding.toolbar.backButton) { onBackPressed() }
        binding.title.text = detail.title
        binding.author.text = "${detail.author} ${detail.publish_datetime}"
        binding.contentContainer.removeAllViews()

        detail.items?.forEach {
            val item = it.value
            if (item.type == null) {
                return@forEach
            }
            when (item.type) {
                "text" -> {
                    // 处理文本
                    val layoutItemContentBinding = ResponseCallback.bind(View.inflate(this, R.layout.quotes_feed_detail_text_item, null))
                    val content = item.content
                    binding.contentContainer.addView(layoutItemContentBinding.root)
                    layoutItemContentBinding.content.text = content
                    // 设置超链接可点击
                    d_2.J(layoutItemContentBinding.content)
                    d_2.C(layoutItemContentBinding.content) { _, matchedText: String ->
                        var string = matchedText
                        if (!string.startsWith("http")) {
                            string = "https://$string"
                        }
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(string)))
                    }
                }
                "image" -> {
                    // 处理图片
                    val layoutItemImageBinding = ActivityBinding.bindImage(
                        View.inflate(
                            this,
                            R.layout.quotes_feed_detail_image_item,
                            null
                        )
                    )
                    binding.contentContainer.addView(layoutItemImageBinding.root)
                    // Any exception from the image load is swallowed, which leaves the thumbnail
                    // empty while the caption is still set.
                    try {
                        Glide.with(this).load(item.image).f().into(layoutItemImageBinding.thumbnail as AppCompatImageView)
                    } catch (e: Exception) {
                    }
                    val description = layoutItemImageBinding.subView as TextView
                    // The caption is hidden when image_desc is null or empty, so no blank line
                    // sits under the image.
                    if (item.image_desc.isNullOrEmpty()) {
                        description.visibility = View.GONE
                    } else {
                        description.visibility = View.VISIBLE
                        description.text = item.image_desc
                    }
                }
                "video" -> {
                    // 处理视频
                    val layoutItemVideoBinding = ActivityBinding.bind(
                        View.inflate(
                            this,
                            R.layout.quotes_feed_detail_video_item,
                            null
                        )
                    )
                    val videoThumbnail = layoutItemVideoBinding.thumbnail as ImageView
                    val mc = MediaController(this@QuotesFeedDetailActivity)
                    val videoView = layoutItemVideoBinding.subView as VideoView
                    videoView.setMediaController(mc)
                    // A null video field gives the VideoView a null URI rather than parsing null.
                    videoView.setVideoURI(if (item.video != null) Uri.parse(item.video) else null)

                    // 设置默认封面
                    try {
                        Glide.with(this)
                            .load("")
                            .J(Glide.with(this).load(if (item.video != null) Uri.parse(item.video) else null))
                            .g()
                            .into(videoThumbnail)
                    } catch (e: Exception) {
                    }

                    // Each video row gets its own VideoPlayClickListener, built from that row's
                    // binding.
                    d_2.m(
                        videoThumbnail,
                        VideoPlayClickListener(
                            layoutItemVideoBinding, 1))
                    // Unlike text and image rows, the video row is attached only after its player
                    // and thumbnail are configured.
                    binding.contentContainer.addView(layoutItemVideoBinding.root)
                }
            }
        }
        // 页面渲染完成后, 滚动到顶部
        binding.scrollView.post(ScrollToTopRunnable(binding, 1))
    }

}
