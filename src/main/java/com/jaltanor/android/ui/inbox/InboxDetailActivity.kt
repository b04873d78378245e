/*
 * Shows one newsletter whose id comes from the launch arguments. onCreate marks it read: on the
 * server when Prefs holds a non-empty token, otherwise in the locally stored id set. It then
 * requests the detail from the matching service with DetailCallback or GuestDetailCallback.
 * bindDetail fills the title, date and a vertical run of text, image and video blocks. onStart
 * reports the screen to both analytics services.
 */
package com.jaltanor.android.ui.inbox

import analytics.Analytics
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import base.BaseActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.skydoves.androidveil.VeilLayout
import com.umeng.analytics.MobclickAgent
import common.ItemBinding
import databinding.ActivityInboxDetailBinding
import databinding.ItemTextBinding
import databinding.ToolbarBinding
import handlers.TextViewAction
import inboxsupport.DetailCallback
import inboxsupport.DetailScrollTask
import inboxsupport.GuestDetailCallback
import inboxsupport.ReadCallback
import inboxsupport.VideoCoverListener
import network.ApiClient
import prefs.Prefs
import util.Bundles
import java.util.HashSet

class InboxDetailActivity : BaseActivity() {

    /**
     * Reports newsletter_content with a token and notice_content without one. A restart that
     * leaves App.currentScreen unchanged logs nothing, and a null or empty previous name is never
     * passed to onPageEnd.
     */
    override fun onStart() {
        super.onStart();

        if(!Prefs.getToken(null, 3, false).isNullOrEmpty()) {
            if(App.currentScreen != "newsletter_content") {
                if(App.currentScreen != null && App.currentScreen?.length!! > 0) {
                    MobclickAgent.onPageEnd(App.currentScreen);
                }
                App.currentScreen = "newsletter_content";

                Analytics.getInstance().logEvent(Bundles.of("screen_name", "newsletter_content", "screen_class", "newsletter_content"), "screen_view")

                MobclickAgent.onPageStart("newsletter_content");
            }
        }else{
            if(App.currentScreen != "notice_content") {
                if(App.currentScreen != null && App.currentScreen?.length!! > 0) {
                    MobclickAgent.onPageEnd(App.currentScreen);
                }
                App.currentScreen = "notice_content";
                Analytics.getInstance().logEvent(Bundles.of("screen_name", "notice_content", "screen_class", "notice_content"), "screen_view")

                MobclickAgent.onPageStart("notice_content");
            }
        }
    }

    lateinit var binding: ActivityInboxDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityInboxDetailBinding.inflate(layoutInflater)
        setContentView(binding.root as LinearLayout)

        BaseActivity.setupToolbar(this@InboxDetailActivity, binding.toolbar as ToolbarBinding, getString(R.string.inbox_newsletter_detail_title), false, 4)
        BaseActivity.setupToolbarActions(this@InboxDetailActivity, binding.toolbar as ToolbarBinding, true, true, false, false, 114)

        if(!Prefs.getToken(null, 3, false).isNullOrEmpty()) {
            val vo = JsonModel.ReqNewsletterEdit(option = "read", id = getArgs().getString("id", ""))

            ApiClient.getService().newsletterEdit(ApiClient.toBody(vo)).enqueue(
                ReadCallback())
        }else {
            // Guests keep the ids of read newsletters locally
            val unreadIds: HashSet<String>? = Prefs.readIds(null)?.toHashSet()
            unreadIds?.add(getArgs().getString("id", ""));

            Prefs.readIds(unreadIds);
        }

        (binding.veilLayout as VeilLayout).e()
        // The read mark above and this detail request are separate asynchronous calls, so their
        // responses can arrive in either order.
        val vo = JsonModel.ReqNewsletterRecordDetail(id = getArgs().getString("id", ""))

        if(Prefs.getToken(null, 3, false).isNullOrEmpty()) {
            ApiClient.getGuestService(null).newsletterDetailGuest(ApiClient.toBody(vo)).enqueue(
                GuestDetailCallback(this))
        }else{
            ApiClient.getService().newsletterDetail(ApiClient.toBody(vo)).enqueue(
                DetailCallback(this))
        }
    }

    companion object {
        val DEFAULT_VALUE = 0;

        /**
         * Fills the screen from one detail object, and needs binding to have been set by onCreate.
         * Blocks are added in the order of detail.items. Types other than text, image and video
         * add nothing, and null items leave the container empty.
         */
        @JvmStatic
        fun bindDetail(activity: InboxDetailActivity, detail: JsonModel.NewsletterRecordDetail) {

            with(activity.binding) {
                (tvTitle as TextView).text =
                    detail.title;

                (tvDate as TextView).text =
                    detail.display_datetime;

                val container = contentContainer as LinearLayout
                // Clearing first lets a second call replace the blocks instead of adding
                // duplicates.
                container.removeAllViews()

                detail.items?.forEach{
                    when (it.type) {
                        "text" -> {
                            val binding = ItemTextBinding.bind(View.inflate(activity, R.layout.item_inbox_detail_text, null))

                            var span = it.content;
                            val textView = binding.text as TextView
                            textView.text = span
                            com.bumptech.glide.d_2.J(textView)
                            com.bumptech.glide.d_2.C(textView, TextViewAction(activity, 3))

                            container.addView(binding.root as LinearLayout)
                        }
                        "image" -> {
                            var binding2 = ItemBinding.bindImage(View.inflate(activity, R.layout.item_inbox_detail_image, null))
                            // A failure thrown while starting the load is ignored, so one bad
                            // image does not stop the remaining blocks. The caption row is hidden
                            // when its text is null or empty.
                            try {
                                Glide.with(activity).load(it.image)
                                    .into(binding2.media as AppCompatImageView)
                            } catch (e: Exception) {
                            }

                            val desc = binding2.detail as TextView
                            if (it.image_desc.isNullOrEmpty()) {
                                desc.visibility = View.GONE
                            } else {
                                desc.visibility = View.VISIBLE
                                desc.text = it.image_desc
                            }
                            container.addView(binding2.root as LinearLayout)
                        }
                        "video" -> {
                            var binding3 = ItemBinding.bindVideo(View.inflate(activity, R.layout.item_inbox_detail_video, null))
                            val cover = binding3.media as ImageView
                            val mediaController = MediaController(activity)
                            val vv = binding3.detail as VideoView
                            vv.setMediaController(mediaController)
                            // A null video string gives a null URI rather than an exception.
                            vv.setVideoURI(it.video?.let(Uri::parse))

                            try {
                                // The cover is a thumbnail taken from the video itself
                                (Glide.with(activity).load("")
                                    .thumbnail(
                                        Glide.with(activity).`as`(Drawable::class.java)
                                            .load(it.video?.let(Uri::parse))
                                    )
                                    .g() as RequestBuilder<*>)
                                    .into(cover)
                            } catch (e: Exception) {

                            }

                            com.bumptech.glide.d_2.m(cover, VideoCoverListener(binding3, 0))
                            container.addView(binding3.root as RelativeLayout)
                        }
                    }
                }

                val scrollNV = (scrollView as NestedScrollView)
                // Inside with, this is the binding rather than the activity. post defers
                // DetailScrollTask to a later turn of the main thread, after this binding work has
                // finished.
                scrollNV.post(DetailScrollTask(this, 0))
            }
        }
    }
}
