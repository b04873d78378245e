/*
 * Drives the analysis tab of the main screen against the stub server, as a member or a guest, and
 * checks what its lists show and open. Each test signs in with AppDriver, opens the tab with
 * AnalysisScreen, and finds a page's views through its fragment's root view. The tests then pull
 * the lists, wait for the adapter count, tap rows, and read the next started intent or the texts
 * on screen. The flash news list loads at once, while each article list stays empty until its tab
 * is tapped. The live page's accept button works only after its countdown.
 */
package com.jaltanor.android.controller.fragment.analysis

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LiveActivity
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.activity.utils.DetailWebActivity
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.count
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.page
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.passTime
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.row
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.rows
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.selectTab
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.texts
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.widget.PopupDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * BackendTest starts the stub server once for this class and resets the app's static state after
 * every test.
 */
class AnalysisFragmentTest : BackendTest() {

    /**
     * Looks up the list inside one fragment's root, so pages with the same view id don't clash.
     */
    private fun list(page: View) = page.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Waits for an exact count: a list that grows past n never passes and fails after the default
     * timeout.
     */
    private fun awaitRows(page: View, n: Int) = AppDriver.waitUntil("$n rows") { count(list(page)) == n }

    /** The user pulls the list down (refresh) or up (load more). */
    private fun pull(page: View, down: Boolean) {
        // Starts the same animation and listener that a drag would.
        page.findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply { if (down) autoRefresh() else autoLoadMore() }
        // Advancing the looper clock lets the animation finish and the request go out; the reply
        // still arrives later, so callers wait for rows afterwards.
        passTime(1000)
    }

    /** The text that the share button of [detail] sends. */
    private fun shareText(detail: Activity): String {
        // The share button starts a chooser whose wrapped intent carries the text.
        detail.findViewById<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // A missing wrapped intent or text fails the test here with a null-pointer error.
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Gives null when the page's WebView loaded nothing.
     */
    private fun loadedUrl(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun rapidNewsShowsTheDayLoadsTenMoreAndOpensALongItem() {
        val main = AppDriver.startSignedIn()
        val news = AnalysisScreen.open(main).page<AnalysisRapidNewsFragment>().requireView()
        awaitRows(news, 10)
        // The expected day is taken three minutes before now in the default time zone, so just
        // after midnight it is the previous day.
        val day = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 3 * 60000))
        assertTrue(news.findViewById<TextView>(R.id.tv_date).text.startsWith("$day 星期"))
        // containsAll checks that the texts are present in row 1 but not their order.
        assertTrue(texts(row(list(news), 1)).containsAll(listOf("美国 初请失业金人数", "：21.8万", "：21.5万", "：20.9万", "美元", "黄金")))

        // Loading more once adds four rows: 10 becomes 14, so index 13 is the last row.
        pull(news, down = false)
        awaitRows(news, 14)
        assertEquals("德国 ZEW经济景气指数", texts(row(list(news), 13))[1])
        // The scroll to the top takes a short while, hence the 100 ms before reading the first
        // visible position.
        news.findViewById<View>(R.id.iv_backToTop).performClick()
        passTime(100)
        assertEquals(0, (list(news).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        // Row 0 has a more link, so a tap on it opens the web detail.
        row(list(news), 0).performClick()
        val detail = AppDriver.next(main)
        assertTrue(detail is DetailWebActivity)
        assertTrue(AppDriver.visibleTexts(detail).contains("快讯解读"))
        assertEquals("https://localhost:8443/page/rapid_news/r1?lang=sc", loadedUrl(detail))
        assertEquals("美联储维持利率不变\nhttps://localhost:8443/page/rapid_news/r1?lang=sc", shareText(detail))
    }

    @Test
    fun rapidNewsPagesByTenAndOnlyLongItemsOpen() {
        // A null client id takes the guest-mode button on the login screen.
        val main = AppDriver.startSignedIn(null)
        val news = AnalysisScreen.open(main).page<AnalysisRapidNewsFragment>().requireView()
        awaitRows(news, 10)
        pull(news, down = false)
        awaitRows(news, 14)
        // A second load more is expected to add nothing, so this waits a fixed time rather than
        // for a count.
        pull(news, down = false)
        AppDriver.settle()
        val titles = rows(list(news)).map { it[1] }
        // Fourteen distinct titles show that the first load more added new rows and did not repeat
        // the first page.
        assertEquals(14, titles.toSet().size)
        assertEquals("美联储维持利率不变", titles[0])

        // Refreshing goes back to the first page of 10 rows.
        pull(news, down = true)
        awaitRows(news, 10)
        // A short item (no "more" link) opens nothing.
        assertTrue("查看更多" !in texts(row(list(news), 2)))
        row(list(news), 2).performClick()
        AppDriver.settle()
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun eachArticleListLoadsWhenItsTabIsSelectedAndOpensTheArticle() {
        val main = AppDriver.startSignedIn()
        val analysis = AnalysisScreen.open(main)
        val strategy = analysis.page<AnalysisArticleStrategyFragment>().requireView()
        // The strategy fragment already exists before its tab is chosen, but its list has no rows
        // yet.
        assertEquals(0, count(list(strategy)))

        // Tab 1 holds the strategy page; tab 2 is the live page and tabs 3 and 5 are article
        // pages.
        analysis.selectTab(1)
        awaitRows(strategy, 10)
        assertTrue(texts(row(list(strategy), 0)).containsAll(listOf("分析师 市场部", "黄金日内策略", "关注2030支撑")))
        row(list(strategy), 0).performClick()
        val detail = AppDriver.next(main)
        assertTrue(AppDriver.visibleTexts(detail).contains("财经策略"))
        assertEquals("https://localhost:8443/page/article_strategy/s1?lang=sc", loadedUrl(detail))
        assertEquals("黄金日内策略\nhttps://localhost:8443/page/article_strategy/s1?lang=sc", shareText(detail))

        // Each triple gives a tab index, its page fragment and the title that its detail screen
        // shows.
        for ((tab, page, title) in listOf(Triple(3, analysis.page<AnalysisArticleTopicFragment>(), "专题研究"),
                Triple(5, analysis.page<AnalysisArticleExpertFragment>(), "专家文章"))) {
            assertEquals(0, count(list(page.requireView())))
            analysis.selectTab(tab)
            awaitRows(page.requireView(), 10)
            row(list(page.requireView()), 0).performClick()
            // AppDriver.next takes the started intent, so each pass reads only its own screen.
            assertTrue(AppDriver.visibleTexts(AppDriver.next(main)).contains(title))
        }
    }

    @Test
    fun articleListsPageByTen() {
        val main = AppDriver.startSignedIn(null)
        val analysis = AnalysisScreen.open(main)
        val strategy = analysis.page<AnalysisArticleStrategyFragment>().requireView()
        analysis.selectTab(1)
        awaitRows(strategy, 10)
        pull(strategy, down = false)
        // One load more brings the strategy list from 10 rows to 11.
        awaitRows(strategy, 11)
        // The third text of each row differs in all 11 rows, so no row is repeated.
        assertEquals(11, rows(list(strategy)).map { it[2] }.toSet().size)

        val expert = analysis.page<AnalysisArticleExpertFragment>().requireView()
        analysis.selectTab(5)
        awaitRows(expert, 10)
        pull(expert, down = false)
        AppDriver.settle()
        // Loading more on the expert list adds nothing.
        assertEquals(10, count(list(expert)))
        // The strategy list keeps its rows while the expert list loads.
        assertEquals(11, count(list(strategy)))
    }

    /**
     * Opens the analysis tab afresh and returns the accept button of the live page at tab 2.
     */
    private fun liveAccept(main: Activity): Button {
        val analysis = AnalysisScreen.open(main)
        analysis.selectTab(2)
        return analysis.page<AnalysisLiveFragment>().requireView().findViewById(R.id.btn_accept)
    }

    @Test
    fun guestWatchesTheLiveStreamAfterTheCountdown() {
        val main = AppDriver.startSignedIn(null)
        val accept = liveAccept(main)
        assertEquals("同意并接受（5秒）", accept.text.toString())
        // A tap during the countdown is checked below to start nothing.
        accept.performClick()
        // After 4 of the 5 seconds, the label counts 1 second.
        passTime(4000)
        assertEquals("同意并接受（1秒）", accept.text.toString())
        assertNull(shadowOf(main).nextStartedActivity)

        passTime(1000)
        assertEquals("同意并接受", accept.text.toString())
        AppDriver.settle(600) // the button takes one tap in 600 ms
        accept.performClick()
        val live = AppDriver.next(main)
        assertTrue(live is LiveActivity)
        assertTrue(AppDriver.visibleTexts(live).contains("即时直播"))
        // A guest watches as viewer guest with a 24-character token.
        assertTrue(loadedUrl(live)!!.matches(Regex("https://localhost:8443/live/\\?viewer=guest&token=\\w{24}&lang=sc")))
    }

    @Test
    fun memberWithALiveNicknameWatchesWithTheirToken() {
        val main = AppDriver.startSignedIn()
        val accept = liveAccept(main)
        // Here the button has not been tapped before, so only the countdown has to pass.
        passTime(5000)
        accept.performClick()
        val live = AppDriver.next(main)
        // The viewer is the default member id that startSignedIn signs in with.
        assertTrue(loadedUrl(live)!!.matches(Regex("https://localhost:8443/live/\\?viewer=800001&token=\\w{24}&lang=sc")))
    }

    @Test
    fun memberWithoutALiveNicknameIsSentToEditTheirInformation() {
        // This member has no live nickname, so the tap brings a prompt instead of the stream.
        val main = AppDriver.startSignedIn("800002", "Abc12345")
        val accept = liveAccept(main)
        passTime(5000)
        accept.performClick()
        AppDriver.waitUntil("the nickname prompt") { ShadowDialog.getLatestDialog() is PopupDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains("观看直播前，请先完善个人资料。"))
        dialog.findViewById<View>(R.id.btn_ok).performClick()

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(InformationActivity::class.java.name, intent.component!!.className)
        // The edit screen receives its mode inside a bundle under the intent_data key.
        assertEquals("information_edit", intent.getBundleExtra("intent_data")!!.getString("editMode"))
    }
}
