/*
 * Shows the inbox as two swipeable tabs, a notice page and a mailbox page, and logs an analytics
 * event whenever a tab is selected. Guests may not stay on the mailbox tab. Choosing it logs the
 * visitor event, opens the guest dialog and sends the pager back to the first tab. A flag stops
 * that forced return from being logged as a notice click.
 */
package com.jaltanor.android.controller.activity.inbox

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.TabPagerAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.controller.fragment.inbox.MailboxFragment
import com.jaltanor.android.controller.fragment.inbox.NoticeFragment
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.UserDataUtils
import kotlinx.android.synthetic.main.activity_inbox.*

class InboxActivity : BaseActivity() {
    // Set only just before a guest is forced back to page 0, and cleared by the page-0 selection
    // that follows, so it suppresses exactly one notice event.
    private var disableEvent: Boolean = false

    override fun getLayoutResId(): Int? {
        return R.layout.activity_inbox
    }

    override fun initContent(savedInstanceState: Bundle?) {

        // Nav bar
        initNavBarStatus(true, false, true)

        // The fragment list and the title list are matched by index, so page 0 is the notice
        // fragment and page 1 is the mailbox fragment; the `when` in the listener below relies on
        // this order.
        viewPager.adapter =
            TabPagerAdapter(
                supportFragmentManager,
                arrayListOf<BaseFragment>(NoticeFragment(), MailboxFragment()),
                arrayListOf(
                    resources.getString(R.string.notice),
                    resources.getString(R.string.mailbox)))

        // Tabs take their labels from the adapter's titles, and tapping a tab switches pages, so
        // tab taps and swipes both reach onPageSelected.
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.tabMode = TabLayout.MODE_FIXED
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        // Only page selection matters here; the scroll callbacks are left empty because the
        // interface requires them.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        // Skip the event caused by sending a guest back to the first page
                        if (disableEvent) {
                            // Example: a guest taps mailbox, which logs
                            // "notice_mailbox_click_visitor" and sets the flag; the jump to page 0
                            // lands here, the flag is cleared, and no notice event is logged.
                            disableEvent = false

                        } else {
                            // Analytics
                            val clickEvent = if (UserDataUtils.isGuest()) {
                                "notice_page_click_visitor"
                            } else {
                                "notice_page_click_member"
                            }
                            AnalyticsUtils.onEvent(clickEvent)
                        }
                    }

                    1 -> {
                        // Analytics
                        val clickEvent = if (UserDataUtils.isGuest()) {
                            "notice_mailbox_click_visitor"
                        } else {
                            "notice_mailbox_click_member"
                        }
                        AnalyticsUtils.onEvent(clickEvent)

                        // Guest
                        if (UserDataUtils.isGuest()) {
                            DialogUtils.guestDialog(this@InboxActivity)
                            // The flag must be set before changing currentItem, because that
                            // change re-enters onPageSelected with position 0.
                            disableEvent = true
                            viewPager.currentItem = 0
                        }
                    }
                }
            }
        })
    }
}
