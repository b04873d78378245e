/*
 * Robolectric tests of the main screen against the stub backend: its bottom tabs and their back
 * history, a guest refused the deposit tab, the network-error bar, the pop-up banner, the inbox
 * red dot and a rebuilt screen. Each test starts the app through AppDriver, clicks views, and then
 * lets queued work run with AppDriver.settle or polls with AppDriver.waitUntil before it asserts.
 * The private helpers read which tab page shows, switch the shadowed network, and open a covering
 * screen. StubServer.store is shared by all tests, and the direct edits to its lists here are made
 * while holding its lock.
 */
package com.jaltanor.android.controller.activity

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jaltanor.android.R
import com.jaltanor.android.controller.fragment.AnalysisFragment
import com.jaltanor.android.controller.fragment.DepositFragment
import com.jaltanor.android.controller.fragment.MineFragment
import com.jaltanor.android.controller.fragment.QuotesFragment
import com.jaltanor.android.controller.fragment.TradingFragment
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.widget.PopupBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import stub.server.tr

class MainActivityTest : BackendTest() {

    @Test
    fun theTabsSwitchAndBackStepsThroughTheTabHistory() {
        val main = AppDriver.startSignedIn()
        // The clicks go to fx, jy, ck, wd and then fx again. The back presses below show that
        // these open Analysis, Trading, Deposit and Mine. The history is therefore Quotes,
        // Analysis, Trading, Deposit, Mine, Analysis, and the repeated Analysis is kept.
        val tabs = listOf(R.id.navigation_fx, R.id.navigation_jy, R.id.navigation_ck, R.id.navigation_wd, R.id.navigation_fx)
        // settle(50) after each click lets that click's queued work run before the next tab is
        // chosen.
        tabs.forEach { main.findViewById<View>(it).performClick(); AppDriver.settle(50) }
        assertEquals(AnalysisFragment::class.java, shownTab(main))

        // Each press pops one tab change, giving Mine, Deposit, Trading, Analysis and then Quotes,
        // the start tab. After the fifth press the screen still has not finished.
        val back = (1..5).map { main.onBackPressed(); AppDriver.settle(50); shownTab(main) }
        assertEquals(listOf(MineFragment::class.java, DepositFragment::class.java, TradingFragment::class.java,
            AnalysisFragment::class.java, QuotesFragment::class.java), back)
        // The bottom bar's selection follows the history back to hq, as well as the shown page.
        assertEquals(R.id.navigation_hq, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertFalse(main.isFinishing)
    }

    @Test
    fun aGuestIsRefusedTheDepositTabWhichStaysOutOfTheHistory() {
        // null starts the app with no member signed in, as a guest.
        val main = AppDriver.startSignedIn(null)
        main.findViewById<View>(R.id.navigation_fx).performClick()
        // The deposit tab is refused. The member prompt shows, Analysis stays shown and fx stays
        // selected.
        main.findViewById<View>(R.id.navigation_ck).performClick()
        AppDriver.settle(50)
        assertTrue(AppDriver.visibleTexts(main).contains(main.getString(R.string.txt_need_plotio_member)))
        assertEquals(AnalysisFragment::class.java, shownTab(main))
        assertEquals(R.id.navigation_fx, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)

        // One back press lands on Quotes, so the refused tab left no entry in the history.
        main.onBackPressed()
        AppDriver.settle(50)
        assertEquals(QuotesFragment::class.java, shownTab(main))
    }

    @Test
    fun theNetworkBarShowsWhileTheConnectionIsDown() {
        val main = AppDriver.startSignedIn()
        val bar = main.findViewById<View>(R.id.view_network_error)
        // The starting network info is kept so that it can be restored later in the test.
        val network = main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        assertEquals(View.GONE, bar.visibility)

        // null means there is no active network, and the bar and its error text must appear.
        connectivity(main, null)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(AppDriver.visibleTexts(main).contains(main.getString(R.string.lbl_network_error)))
        // Restoring the original info must hide the bar again.
        connectivity(main, network)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun theBannerPopsUpOverTheMainScreenAndOpensItsLink() {
        val main = AppDriver.startSignedIn()
        // Once the signed-in main screen is up, the latest dialog must be the banner, and it is
        // already showing without any tap.
        val banner = ShadowDialog.getLatestDialog()
        assertTrue(banner is PopupBanner && banner.isShowing)
        // The test waits for the image fetched from the stub server before it taps the image.
        AppDriver.waitUntil("the server's banner image") { banner.findViewById<ImageView>(R.id.iv_banner).drawable != null }

        banner.findViewById<View>(R.id.iv_banner).performClick()
        // The tap starts an ACTION_VIEW intent for the server's banner page with lang=sc, taken
        // from the shadow's queue of started activities.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://localhost:8443/page/banner/0?lang=sc", intent.dataString)
        // view_close_2 dismisses the banner.
        banner.findViewById<View>(R.id.view_close_2).performClick()
        assertFalse(banner.isShowing)
    }

    @Test
    fun theInboxDotFollowsTheServersMessageBadge() {
        val store = StubServer.store
        val client = store.clients["800001"]!!
        // Before the start, all messages are marked read and every notice id is added to 800001's
        // readNotices. The dot therefore starts hidden, and only the pushed message can show it.
        synchronized(store) { store.messages.forEach { it.read = true }; client.readNotices += store.noticeIds() }
        val main = AppDriver.startSignedIn()
        val dot = main.findViewById<View>(R.id.iv_inbox_red_dot)
        assertEquals(View.GONE, dot.visibility)
        // The push channel name ends with the session's apiSecret. The test waits for the app to
        // subscribe before sendMessage pushes anything.
        val channel = "private-appEvent." + store.sessions["800001"]!!.apiSecret
        AppDriver.waitUntil("the message channel") { StubServer.socket.subscribed(channel) }

        store.sendMessage("800001", "出金到账通知", "<p>您的出金已到账。</p>")
        AppDriver.waitUntil("the red dot") { dot.visibility == View.VISIBLE }
        // Read on another device.
        synchronized(store) { store.watchBadge(client) { store.messages.forEach { it.read = true } } }
        // The dot goes without the app reading anything, so it follows the server's badge.
        AppDriver.waitUntil("the red dot to go") { dot.visibility == View.GONE }
    }

    @Test
    fun aGuestFollowsTheNoticeBarAndBackOnTheMainScreenTheDotShowsTheUnreadNotices() {
        // introShow is set, which keeps the intro slides out; the intro test leaves it unset to
        // get them.
        AppDriver.storeUserData { lang = "sc"; introShow = true; showPrivatePolicy = true }
        val splash = AppDriver.launch(SplashActivity::class.java).also { AppDriver.finishSplashVideo(it) }
        val login = AppDriver.next(splash).also { it.findViewById<View>(R.id.btn_guest_mode).performClick() }
        val main = cover(login)
        // A guest who has opened nothing starts with the dot hidden.
        val dot = main.get().findViewById<View>(R.id.iv_inbox_red_dot)
        assertEquals(View.GONE, dot.visibility)

        // Tapping the notice bar hides the bar and opens the inbox over the main screen.
        main.get().findViewById<View>(R.id.btn_notice).performClick()
        assertEquals(View.GONE, main.get().findViewById<View>(R.id.btn_notice).visibility)
        val inbox = cover(main.get(), main)
        // The newest notice is the one with the smallest hours_ago. Its title, taken through
        // tr("sc"), is what the list must show.
        val title = StubServer.store.cms.get("notice").asJsonArray.minByOrNull { it.asJsonObject.get("hours_ago").asDouble }!!
            .asJsonObject.get("title").tr("sc")
        AppDriver.waitUntil("the notices") { AppDriver.visibleTexts(inbox.get()).contains(title) }
        // The inbox is closed and main is resumed by hand. The guest opened no notice, so the dot
        // now shows the notices that are still unread.
        inbox.pause().stop().destroy()
        main.start().resume()
        assertEquals(View.VISIBLE, dot.visibility)
    }

    @Test
    fun aMainScreenBuiltAgainKeepsItsTabAndOneFragmentPerTab() {
        AppDriver.startSignedIn()
        // A second main screen is built directly by Robolectric, after startSignedIn has run the
        // sign-in.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.navigation_fx).performClick()
        AppDriver.settle(50)
        // recreate destroys the activity and builds it again from its saved state.
        screen.recreate()
        AppDriver.settle()

        val main = screen.get()
        assertEquals(AnalysisFragment::class.java, shownTab(main))
        // Only fragments in the tab container are counted. A repeated class would mean a tab's
        // page was added twice after the rebuild.
        val tabs = main.supportFragmentManager.fragments.filter { it.id == R.id.fragment_content }.map { it.javaClass }
        assertEquals(tabs.distinct(), tabs)
    }

    /** The class of the main screen's tab page that shows. */
    private fun shownTab(main: Activity) = (main as FragmentActivity).supportFragmentManager.fragments.single { it.isVisible }.javaClass

    /** The system changes the active network to [info] (null: none) and tells the app. */
    private fun connectivity(main: Activity, info: NetworkInfo?) {
        // This changes only the shadow's network info. The broadcast below is what reaches the
        // app.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
        // The annotation covers the deprecated CONNECTIVITY_ACTION constant.
        @Suppress("DEPRECATION")
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        AppDriver.settle(50)
    }

    /** The screen [from] started, covering [below] (AppDriver.cover), once it has settled. */
    private fun cover(from: Activity, below: ActivityController<*>? = null) = AppDriver.cover(from, below).also { AppDriver.settle() }
}
