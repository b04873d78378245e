/*
 * Robolectric tests of the inbox: paged notices, a guest's reads and the red dot they drive, the
 * member mailbox's edit mode, a message's detail screen, a failed load, and a rebuilt inbox. Each
 * test starts from the seed's messages and signs in through the splash with startMain. It then
 * opens the inbox over the main screen and moves every screen through its ActivityController by
 * hand, so the screen below stops and resumes as on a device. Every covering screen is added to
 * screens, and the @After destroys those still alive, topmost first. Server effects are read from
 * StubServer.store, and the UI through helpers that find a tab page, its list, a bound row or a
 * shown ProgressBar.
 */
package com.jaltanor.android.controller.activity.inbox

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.SplashActivity
import com.jaltanor.android.controller.activity.utils.DetailWebActivity
import com.jaltanor.android.controller.fragment.inbox.MailboxFragment
import com.jaltanor.android.controller.fragment.inbox.NoticeFragment
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.server.Store
import stub.server.StubServer

class InboxTest : BackendTest() {

    /** The tests change the mailbox: each starts from the seed's messages. */
    @Before fun seedMessages() {
        // A fresh Store read from the seed files supplies the messages. Only the messages list is
        // swapped, in place and under the store's lock, so the rest of the server's state stays as
        // it is.
        val seed = Store(File("stubs/server/seed.json"), File("src/main/res/raw")).messages
        synchronized(StubServer.store) { StubServer.store.messages.apply { clear(); addAll(seed) } }
    }

    /** Screens this test opened: closed after it, so none is left listening to the app's events. */
    private val screens = ArrayList<ActivityController<Activity>>()

    /**
     * Only screens not yet destroyed are closed, in reverse so the last opened closes first.
     * Failures of pause and stop are ignored so that destroy still runs for each screen.
     */
    @After fun closeScreens() = screens.filter { !it.get().isDestroyed }.reversed().forEach { c ->
        runCatching { c.pause() }
        runCatching { c.stop() }
        c.destroy()
    }

    @Test
    fun noticesPageByTenAndAMemberTapMarksTheNoticeReadOnTheServer() {
        val inbox = openInbox(startMain())
        val list = list(inbox.get(), notices = true)
        // The first page holds ten notices. Loading more brings the total to 12, so the second
        // page has two.
        AppDriver.waitUntil("the notices") { list.adapter!!.itemCount == 10 }
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.iv_unread).visibility)

        page(inbox.get(), notices = true).findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore()
        AppDriver.waitUntil("the second page") { list.adapter!!.itemCount == 12 }

        // Row 0 is notice n1, as the loaded page's path shows.
        row(list, 0).performClick()
        val detail = cover(inbox.get(), inbox)
        assertTrue(detail.get() is DetailWebActivity)
        assertTrue(AppDriver.visibleTexts(detail.get()).contains(detail.get().getString(R.string.notice)))
        assertTrue(shadowOf(detail.get().findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/page/notice/n1?lang=sc"))
        // The set must be exactly {n1}, so opening one notice marks only that notice read on the
        // server.
        AppDriver.waitUntil("the server to mark n1 read") { StubServer.store.clients["800001"]!!.readNotices == setOf("n1") }

        back(detail, inbox)
        // A read dot is INVISIBLE, not GONE. Row 1 is still unread.
        AppDriver.waitUntil("n1's dot to go") { row(list, 0).findViewById<View>(R.id.iv_unread).visibility == View.INVISIBLE }
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.iv_unread).visibility)
    }

    @Test
    fun aGuestReadsNoticesLocallyTheBadgeCountsEachNoticeOnceAndTheMailboxIsRefused() {
        val main = startMain(null)
        val inbox = openInbox(main)
        val list = list(inbox.get(), notices = true)
        AppDriver.waitUntil("the notices") { list.adapter!!.itemCount == 10 }

        // Tab 1 is the mailbox. For a guest it is refused with the member prompt, and the pager
        // stays on the notices at 0.
        inbox.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        AppDriver.settle()
        assertTrue(AppDriver.visibleTexts(inbox.get()).contains(inbox.get().getString(R.string.txt_need_plotio_member)))
        assertEquals(0, inbox.get().findViewById<ViewPager>(R.id.viewPager).currentItem)

        // Nine notices read, the first of them twice: one is still unread.
        for (i in (0..8) + 0) {
            // (0..8) + 0 is the list 0 to 8 followed by 0 again, so there are ten taps on nine
            // notices. Each tap opens the detail over the inbox and backs out of it.
            row(list, i).performClick()
            back(cover(inbox.get(), inbox), inbox)
        }
        AppDriver.waitUntil("the read dots") { row(list, 8).findViewById<View>(R.id.iv_unread).visibility == View.INVISIBLE }
        assertEquals(View.VISIBLE, row(list, 9).findViewById<View>(R.id.iv_unread).visibility)
        back(inbox, main)
        // Back on main, the one unread notice (row 9) keeps the dot shown.
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.iv_inbox_red_dot).visibility)

        val again = openInbox(main)
        val list2 = list(again.get(), notices = true)
        AppDriver.waitUntil("the notices") { list2.adapter!!.itemCount == 10 }
        // Row 9 is the last unread notice. Reading it clears the dot, which gives ten distinct
        // reads for ten notices with the repeat of 0 counted once.
        row(list2, 9).performClick()
        back(cover(again.get(), again), again)
        back(again, main)
        assertEquals(View.GONE, main.get().findViewById<View>(R.id.iv_inbox_red_dot).visibility)
    }

    @Test
    fun mailboxEditModeBookmarksMarksReadAndDeletesTheSelection() {
        val inbox = memberMailbox()
        val mailbox = page(inbox.get(), notices = false)
        val list = list(inbox.get(), notices = false)
        // The seed gives 800001 four messages. view_hint shows on row 0 but not on row 2.
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.view_hint).visibility)
        assertEquals(View.INVISIBLE, row(list, 2).findViewById<View>(R.id.view_hint).visibility)

        // nav_item_right enters edit mode and shows the checkboxes. Tapping a row then selects it,
        // and the title counts the selection.
        mailbox.findViewById<View>(R.id.nav_item_right).performClick()
        assertEquals(View.VISIBLE, row(list, 3).findViewById<View>(R.id.checkbox).visibility)
        row(list, 2).performClick()
        assertTrue(row(list, 2).findViewById<CheckBox>(R.id.checkbox).isChecked)
        assertEquals("已选择1条", mailbox.findViewById<TextView>(R.id.nav_item_title).text.toString())
        // nav_item_tag bookmarks the selection, and row 2 is message 1003. Edit mode then ends,
        // which hides the checkboxes, and row 2's hint appears.
        mailbox.findViewById<View>(R.id.nav_item_tag).performClick()
        AppDriver.waitUntil("the bookmark") { message("1003").bookmark }
        assertEquals(View.GONE, row(list, 2).findViewById<View>(R.id.checkbox).visibility)
        AppDriver.waitUntil("the bookmark hint") { row(list, 2).findViewById<View>(R.id.view_hint).visibility == View.VISIBLE }

        mailbox.findViewById<View>(R.id.nav_item_right).performClick()
        // nav_item_left selects all four rows.
        mailbox.findViewById<View>(R.id.nav_item_left).performClick()
        assertEquals("已选择4条", mailbox.findViewById<TextView>(R.id.nav_item_title).text.toString())
        // The selection includes unread messages, so the button reads txt_read. Pressing it marks
        // every one of 800001's messages read.
        assertEquals(inbox.get().getString(R.string.txt_read), mailbox.findViewById<TextView>(R.id.tv_nav_read).text.toString())
        mailbox.findViewById<View>(R.id.nav_item_unread).performClick()
        AppDriver.waitUntil("all read") { StubServer.store.messages.filter { it.clientId == "800001" }.all { it.read } }
        AppDriver.waitUntil("row 0 read") { row(list, 0).findViewById<View>(R.id.view_hint).visibility == View.INVISIBLE }

        mailbox.findViewById<View>(R.id.nav_item_right).performClick()
        // Row 3 is 1004. Deleting it leaves 3 rows.
        row(list, 3).performClick()
        mailbox.findViewById<View>(R.id.nav_item_bin).performClick()
        AppDriver.waitUntil("the list without 1004") { message("1004").deleted && list.adapter!!.itemCount == 3 }
    }

    @Test
    fun selectionRules() {
        val inbox = memberMailbox()
        val mailbox = page(inbox.get(), notices = false)
        val list = list(inbox.get(), notices = false)
        val title = mailbox.findViewById<TextView>(R.id.nav_item_title)
        mailbox.findViewById<View>(R.id.nav_item_right).performClick()

        // Nothing selected: the prompt, and no request.
        mailbox.findViewById<View>(R.id.nav_item_unread).performClick()
        // The prompt shows and no state changes.
        assertTrue(AppDriver.visibleTexts(inbox.get()).contains(inbox.get().getString(R.string.txt_mailbox_not_select)))

        // Select all twice clears the selection.
        mailbox.findViewById<View>(R.id.nav_item_left).performClick()
        // After select-all, the same button's label switches to txt_select_cancel, and a second
        // press clears the selection to 0.
        assertEquals(inbox.get().getString(R.string.txt_select_cancel), mailbox.findViewById<TextView>(R.id.nav_item_left).text.toString())
        mailbox.findViewById<View>(R.id.nav_item_left).performClick()
        assertEquals("已选择0条", title.text.toString())

        // Cancelling edit mode hides the checkboxes and drops the selection.
        row(list, 0).performClick()
        mailbox.findViewById<View>(R.id.nav_item_right).performClick()
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.checkbox).visibility)
        mailbox.findViewById<View>(R.id.nav_item_right).performClick()
        assertFalse(row(list, 0).findViewById<CheckBox>(R.id.checkbox).isChecked)
        assertEquals("已选择0条", title.text.toString())

        // Only read messages selected: the button marks them unread.
        row(list, 2).performClick()
        // Row 2 (1003, already read) alone in the selection makes the button read txt_unread.
        assertEquals(inbox.get().getString(R.string.txt_unread), mailbox.findViewById<TextView>(R.id.tv_nav_read).text.toString())
        AppDriver.settle(650)
        mailbox.findViewById<View>(R.id.nav_item_unread).performClick()
        AppDriver.waitUntil("1003 unread") { !message("1003").read }
        // Only the selection changed: 1001 stays unread and not deleted, and 1004 stays read.
        assertTrue(message("1001").let { !it.read && !it.deleted } && message("1004").read)
    }

    @Test
    fun aMessageOpensWithItsContentAndItsButtonsChangeIt() {
        val inbox = memberMailbox()
        val list = list(inbox.get(), notices = false)
        // The row's date is read here, and the detail must show the same text.
        val date = row(list, 0).findViewById<TextView>(R.id.tv_datetime).text.toString()
        row(list, 0).performClick()
        val detail = cover(inbox.get(), inbox)
        val web = detail.get().findViewById<WebView>(R.id.webView)
        // The message body is loaded as data through loadData, not from a URL, so the test polls
        // lastLoadData.
        AppDriver.waitUntil("the content") { shadowOf(web).lastLoadData != null }
        assertTrue(shadowOf(web).lastLoadData.data.contains("您的入金 USD 1,000.00 已到账。"))
        shadowOf(web).webViewClient.onPageFinished(web, null) // the web engine has shown it
        assertFalse(spinning(detail.get()))
        assertTrue(AppDriver.visibleTexts(detail.get()).contains(date))
        // Opening the message marks 1001 read on the server.
        AppDriver.waitUntil("opening marks it read") { message("1001").read }

        // iv_unread marks the message unread again, and view_hint shows. Each action is awaited
        // until the loader is gone too.
        detail.get().findViewById<View>(R.id.iv_unread).performClick()
        AppDriver.waitUntil("unread again") { !message("1001").read && !spinning(detail.get()) }
        assertEquals(View.VISIBLE, detail.get().findViewById<View>(R.id.view_hint).visibility)
        detail.get().findViewById<View>(R.id.iv_tag).performClick()
        AppDriver.waitUntil("the bookmark") { message("1001").bookmark && !spinning(detail.get()) }
        detail.get().findViewById<View>(R.id.iv_bin).performClick()
        // Deleting finishes the detail on its own, so back below skips the iv_back tap.
        AppDriver.waitUntil("the delete") { message("1001").deleted && detail.get().isFinishing }

        back(detail, inbox)
        // The deleted message's row and title leave the list.
        AppDriver.waitUntil("the list without it") { list.adapter!!.itemCount == 3 }
        assertFalse(AppDriver.visibleTexts(inbox.get()).contains("入金到账通知"))
    }

    @Test
    fun aMessageThatFailsToLoadTakesTheLoaderDown() {
        val inbox = memberMailbox()
        // The session is removed, so the detail's load fails.
        synchronized(StubServer.store) { StubServer.store.sessions.remove("800001") } // signed in elsewhere: refused here
        row(list(inbox.get(), notices = false), 0).performClick()
        val detail = cover(inbox.get(), inbox)
        // Even after the failure, the loader must go.
        AppDriver.waitUntil("the loader to go") { !spinning(detail.get()) }
    }

    @Test
    fun anInboxBuiltAgainShowsItsMessagesAndNotices() {
        val inbox = memberMailbox()
        // Rebuilt, the inbox must load 4 messages on tab 1 and 10 notices on tab 0 again.
        inbox.recreate()
        AppDriver.waitUntil("the messages again") { list(inbox.get(), notices = false).adapter?.itemCount == 4 }
        inbox.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        AppDriver.waitUntil("the notices again") { list(inbox.get(), notices = true).adapter?.itemCount == 10 }
    }

    /**
     * Opens the inbox as 800001 and switches to tab 1. It returns once the four seeded messages
     * are listed.
     */
    private fun memberMailbox(): ActivityController<Activity> {
        val inbox = openInbox(startMain())
        inbox.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        AppDriver.waitUntil("the messages") { list(inbox.get(), notices = false).adapter!!.itemCount == 4 }
        return inbox
    }

    /**
     * first throws if no message in the store has this id.
     */
    private fun message(id: String) = StubServer.store.messages.first { it.id == id }

    /**
     * AppDriver.startSignedIn(clientId), keeping the main screen's controller: it stops behind the inbox
     * (its socket events no longer reach it) and resumes when the inbox closes, as on a device.
     */
    private fun startMain(clientId: String? = "800001"): ActivityController<Activity> {
        // For a member, the id, password and save_password are stored for auto-login. For null,
        // only the language and flags are stored, so the splash leads to login.
        AppDriver.storeUserData {
            lang = "sc"; introShow = true; showPrivatePolicy = true
            if (clientId != null) { client_id = clientId; client_password = "Test1234"; save_password = true }
        }
        var from: Activity = AppDriver.launch(SplashActivity::class.java).also { AppDriver.finishSplashVideo(it) }
        // For a guest, the splash's next screen is login, where guest mode is tapped. That login
        // screen is also added to screens.
        if (clientId == null) from = cover(from).get().also { it.findViewById<View>(R.id.btn_guest_mode).performClick() }
        return cover(from).also { AppDriver.settle() }
    }

    private fun openInbox(main: ActivityController<Activity>): ActivityController<Activity> {
        main.get().findViewById<View>(R.id.iv_inbox).performClick()
        // The inbox is covered over main, so main stops while the inbox shows.
        return cover(main.get(), main)
    }

    /** The screen [from] started, covering [below] (AppDriver.cover); closed after the test. */
    private fun cover(from: Activity, below: ActivityController<*>? = null) = AppDriver.cover(from, below).also { screens += it }

    /** The user leaves [top] (unless it closed itself) and [below] shows again. */
    private fun back(top: ActivityController<*>, below: ActivityController<*>) {
        // A screen that finished itself, such as a deleted message's detail, is not tapped back.
        if (!top.get().isFinishing) top.get().findViewById<View>(R.id.iv_back).performClick()
        // Both controllers' lifecycles are stepped by hand. Robolectric does not move the screen
        // below on its own.
        top.pause().stop().destroy()
        below.restart().resume()
        AppDriver.settle()
    }

    /**
     * Returns the first fragment of the asked type. requireView throws if that fragment has no
     * view yet.
     */
    private fun page(inbox: Activity, notices: Boolean): View = (inbox as FragmentActivity).supportFragmentManager.fragments
        .first { if (notices) it is NoticeFragment else it is MailboxFragment }.requireView()

    private fun list(inbox: Activity, notices: Boolean): RecyclerView = page(inbox, notices).findViewById(R.id.recyclerView)

    private fun row(list: RecyclerView, position: Int): View {
        // The list scrolls and settles so the row gets bound. findViewHolderForAdapterPosition
        // returns null for an unbound row, and !! then fails.
        list.scrollToPosition(position)
        AppDriver.settle(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun spinning(activity: Activity): Boolean {
        // isShown is false when the view or any ancestor is hidden, so a ProgressBar in a hidden
        // branch does not count. The walk stops at the first shown one.
        fun walk(v: View): Boolean = v.isShown && (v is ProgressBar || v is ViewGroup && (0 until v.childCount).any { walk(v.getChildAt(it)) })
        return walk(activity.window.decorView)
    }
}
