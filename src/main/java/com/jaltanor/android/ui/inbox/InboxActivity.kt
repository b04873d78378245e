/*
 * Sets up the inbox screen as a ViewPager2 of InboxFragment pages. With a non-empty token from
 * Prefs it shows four tabs (all, importance, unread, read); otherwise it shows one page with no
 * tab bar and no floating buttons. onStart reports the visible page as a screen view, and
 * editSelected sends selectedIds as one batch edit. onCreate resets the companion state and sets
 * the lateinit binding, so it must run before either method.
 */
package com.jaltanor.android.ui.inbox

import analytics.Analytics
import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import base.BaseActivity
import base.ViewPagerAdapter
import clicks.ClickHandler
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent
import common.TabTitleConfigurer
import databinding.ActivityInboxBinding
import databinding.ToolbarBinding
import inboxsupport.EditCallback
import inboxsupport.FabActions
import inboxsupport.InboxFragment
import listeners.TabSwitchListener
import loading.LoadingDialogHolder
import network.ApiClient
import prefs.Prefs
import util.Bundles
import java.util.ArrayList

class InboxActivity : BaseActivity() {

    lateinit var binding: ActivityInboxBinding

    var initialized = false

    /**
     * Holds the pager's pages in the order addFragment was called. That order sets the positions
     * onStart maps to names: 0 all, 1 importance, 2 unread, 3 read.
     */
    var adapter: ViewPagerAdapter? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        instance = this
        // Edit state lives on the class, so it is reset on each creation. Without this, a
        // selection left by an earlier instance would be sent by editSelected.
        InboxActivity.editMode = false
        selectedIds = ArrayList<String>();

        binding = ActivityInboxBinding.inflate(layoutInflater)
        setContentView(binding.root)

        BaseActivity.setupToolbar(this, binding.toolbar as ToolbarBinding,
            if (!Prefs.getToken(null, 3, false).isNullOrEmpty()) getString(R.string.inbox_title) else getString(R.string.notice_title), false, 4)
        BaseActivity.setupToolbarActions(this, binding.toolbar as ToolbarBinding, true, true, false, false, 114)

        var fabUnreadAll = binding.fabUnreadAll as FloatingActionButton
        var fabReadAll = binding.fabReadAll as FloatingActionButton
        var fabMarkAsRead = binding.fabMarkAsRead as FloatingActionButton

        fabReadAll.visibility = View.GONE
        // Before layout the view has no size, so an UNSPECIFIED measure supplies measuredHeight. A
        // button measuring 150 pixels starts 150 pixels below its place, fully transparent and
        // gone.
        fabReadAll.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        fabReadAll.translationY = fabReadAll.measuredHeight.toFloat()
        fabReadAll.alpha = 0.0f

        fabMarkAsRead.visibility = View.GONE
        fabMarkAsRead.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        fabMarkAsRead.translationY = fabMarkAsRead.measuredHeight.toFloat()
        fabMarkAsRead.alpha = 0.0f

        val toggleAction = FabActions(this, binding)
        fabUnreadAll.setTag(1123461123, 0L)
        fabUnreadAll.setOnClickListener(ClickHandler(2, fabUnreadAll, toggleAction))

        com.bumptech.glide.d_2.m(fabReadAll, FabActions(binding, this, 1))
        com.bumptech.glide.d_2.m(fabMarkAsRead, FabActions(binding, this, 2))

        adapter = ViewPagerAdapter(supportFragmentManager, lifecycle)

        adapter?.addFragment(InboxFragment("all"), getString(R.string.inbox_tab_all));
        val tabLayout = binding.tabLayout as TabLayout
        // The filtered tabs and the edit buttons are only for signed-in users
        if(!Prefs.getToken(null, 3, false).isNullOrEmpty()) {
            adapter?.addFragment(InboxFragment("importance"), getString(R.string.inbox_tab_important));
            adapter?.addFragment(InboxFragment("unread"), getString(R.string.inbox_tab_unread));
            adapter?.addFragment(InboxFragment("read"), getString(R.string.inbox_tab_read));
        }else{
            tabLayout.visibility = View.GONE
            fabUnreadAll.visibility = View.GONE
            fabReadAll.visibility = View.GONE
            fabMarkAsRead.visibility = View.GONE
        }

        val viewPager = binding.viewPager as ViewPager2
        viewPager.apply {
            // Inside apply, a bare adapter would name the pager's own property, so the activity's
            // field is reached through this@InboxActivity.
            adapter = this@InboxActivity.adapter
            currentItem = 0

            // Turn off the overscroll effect of the pager's inner view
            getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
        }

        io.noties.markwon.image.d_2(tabLayout, viewPager, TabTitleConfigurer(this, 12)).a()

        tabLayout.h()
        tabLayout.addOnTabSelectedListener(TabSwitchListener(2, this, binding))
    }

    /**
     * For the page now shown, this reports a change only when App.currentScreen holds a different
     * name. It ends the old MobclickAgent page, stores the new name, logs screen_view and starts
     * the new page. Coming back from the detail screen, which sets newsletter_content, to page 2
     * logs newsletter_unread again. A restart on the same page logs nothing.
     */
    override fun onStart() {
        super.onStart()
        // Positions 1 to 3 exist only for token holders. A guest has one page, so only case 0 can
        // match, and it splits into newsletter_all and notice.
        when ((binding.viewPager as ViewPager2).currentItem) {
            0 -> {
                if (!Prefs.getToken(null, 3, false).isNullOrEmpty()) {
                    if (App.currentScreen != "newsletter_all") {
                        if (App.currentScreen != null && App.currentScreen?.length!! > 0) {
                            MobclickAgent.onPageEnd(App.currentScreen)
                        }
                        App.currentScreen = "newsletter_all"
                        Analytics.getInstance().logEvent(Bundles.of("screen_name", "newsletter_all", "screen_class", "newsletter_all"), "screen_view")
                        MobclickAgent.onPageStart("newsletter_all")
                    }
                } else if (App.currentScreen != "notice") {
                    if (App.currentScreen != null && App.currentScreen?.length!! > 0) {
                        MobclickAgent.onPageEnd(App.currentScreen)
                    }
                    App.currentScreen = "notice"
                    Analytics.getInstance().logEvent(Bundles.of("screen_name", "notice", "screen_class", "notice"), "screen_view")
                    MobclickAgent.onPageStart("notice")
                }
            }
            1 -> {
                if (App.currentScreen != "newsletter_important") {
                    if (App.currentScreen != null && App.currentScreen?.length!! > 0) {
                        MobclickAgent.onPageEnd(App.currentScreen)
                    }
                    App.currentScreen = "newsletter_important"
                    Analytics.getInstance().logEvent(Bundles.of("screen_name", "newsletter_important", "screen_class", "newsletter_important"), "screen_view")
                    MobclickAgent.onPageStart("newsletter_important")
                }
            }
            2 -> {
                if (App.currentScreen != "newsletter_unread") {
                    if (App.currentScreen != null && App.currentScreen?.length!! > 0) {
                        MobclickAgent.onPageEnd(App.currentScreen)
                    }
                    App.currentScreen = "newsletter_unread"
                    Analytics.getInstance().logEvent(Bundles.of("screen_name", "newsletter_unread", "screen_class", "newsletter_unread"), "screen_view")
                    MobclickAgent.onPageStart("newsletter_unread")
                }
            }
            3 -> {
                if (App.currentScreen != "newsletter_read") {
                    if (App.currentScreen != null && App.currentScreen?.length!! > 0) {
                        MobclickAgent.onPageEnd(App.currentScreen)
                    }
                    App.currentScreen = "newsletter_read"
                    Analytics.getInstance().logEvent(Bundles.of("screen_name", "newsletter_read", "screen_class", "newsletter_read"), "screen_view")
                    MobclickAgent.onPageStart("newsletter_read")
                }
            }
        }
    }

    /**
     * Sends one edit request with the given option for all selected ids. With nothing selected it
     * returns before any dialog or server call. The ids are joined by commas, so 12 and 40 are
     * sent as "12,40". EditCallback receives this activity when the asynchronous call completes.
     */
    fun editSelected(action: String) {
        if(selectedIds.size == 0){
            return;
        }

        val app = App.instance
        // The holder keeps one dialog, so the old one is dismissed before its reference is
        // replaced and is not left showing unreachable.
        LoadingDialogHolder.getInstance().dialog?.dismiss();
        LoadingDialogHolder.getInstance().dialog = LoadingView(this).also {
            it.show();
        };

        val vo = JsonModel.ReqNewsletterEdit(option = action, id = selectedIds.joinToString(","))

        var request = ApiClient.getService().newsletterEdit(ApiClient.toBody(vo))
        request.enqueue(EditCallback(this))
    }
    /**
     * These values live on the class, so code without a reference to the activity can read them.
     * They persist between instances until onCreate resets them.
     */
    companion object {
        var instance: InboxActivity? = null
        var editMode: Boolean = false;
        var selectedIds = ArrayList<String>();
    }
}
