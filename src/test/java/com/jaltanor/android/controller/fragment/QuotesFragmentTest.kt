/*
 * Checks the quotes tab: its category tabs, the per-symbol rows that follow the live price feed,
 * and the closed overlay driven by the symbol status in StubServer.store. row finds a symbol's row
 * by walking the view tree. shown reads a field only when it is visible and not empty. Because the
 * feed runs across tests, waits compare against the price already on screen. The @After hook
 * reopens EURUSD, so a test that fails while the symbol is closed leaves it open for the next
 * test.
 */
package com.jaltanor.android.controller.fragment

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stub.server.StubServer

class QuotesFragmentTest : BackendTest() {

    /**
     * Runs after every test, including one that failed between closing and reopening the symbol.
     */
    @After fun reopen() = StubServer.store.setSymbolStatus("EURUSD", 1)

    @Test
    fun eachCategoryIsATabAndItsRowsFollowTheLivePrices() {
        val main = AppDriver.startSignedIn()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("外汇", "贵金属", "商品", "指数"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Index 3 is the fourth category; settle lets the pager follow the selected tab.
        tabs.getTabAt(3)!!.select()
        AppDriver.settle(50)
        assertEquals(3, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("恒生指数", shown(row(main, "HK50"), R.id.tv_symbol_name))
        // The HK50 row shows only the closed label, with no prices.
        assertClosed(row(main, "HK50"))

        // First waits for a new price, then for the loader to go, then for another new price, so
        // the row is read after the screen's loading has finished.
        awaitNewPrice(main, "US30")
        AppDriver.waitUntil("the main screen's loader to go") { !spinning(main.window.decorView) }
        awaitNewPrice(main, "US30")

        // Seed: US30 opened at 37650 with a spread of 2.5 and one digit.
        val us30 = row(main, "US30")
        val bid = shown(us30, R.id.tv_sellingprice)!!.toDouble()
        // The ask is the bid plus the 2.5 spread, compared within 1e-6 to absorb floating-point
        // error.
        assertEquals(bid + 2.5, shown(us30, R.id.tv_purchaseprice)!!.toDouble(), 1e-6)
        // The change is |bid − open| with one digit, e.g. bid 37655.3 gives "5.3"; its sign shows
        // only as the arrow and colour.
        assertEquals("%.1f".format(abs(bid - 37650)), shown(us30, R.id.tv_upanddownprice))
        // The expected arrow and colour come from the same bid: above the open is green with ▲,
        // below is red with ▼, equal is black with no arrow.
        val (arrow, colour) = when {
            bid > 37650 -> "▲ " to R.color.color_up_green
            bid < 37650 -> "▼ " to R.color.color_down_red
            else -> "" to R.color.colorBlack
        }
        val direction = us30.findViewById<TextView>(R.id.tv_upanddown)
        assertEquals(arrow, direction.text.toString())
        assertEquals(ContextCompat.getColor(main, colour), direction.currentTextColor)
        assertEquals(ContextCompat.getColor(main, colour), us30.findViewById<TextView>(R.id.tv_upanddownprice).currentTextColor)
    }

    @Test
    fun aSymbolThatClosesShowsTheClosedOverlayUntilItOpensAgain() {
        val main = AppDriver.startSignedIn(null)
        awaitNewPrice(main, "EURUSD")

        // Status 0 closes the symbol on the server, and the row picks this up from the feed.
        StubServer.store.setSymbolStatus("EURUSD", 0)
        AppDriver.waitUntil("the closed overlay") { row(main, "EURUSD").findViewById<View>(R.id.layout_status_overlay).isShown }
        assertClosed(row(main, "EURUSD"))

        StubServer.store.setSymbolStatus("EURUSD", 1)
        // Status 1 reopens the symbol: prices return and the overlay is gone, not merely hidden
        // behind them.
        AppDriver.waitUntil("the prices again") { shown(row(main, "EURUSD"), R.id.tv_sellingprice) != null }
        assertEquals(View.GONE, row(main, "EURUSD").findViewById<View>(R.id.layout_status_overlay).visibility)
    }

    /** "休市" instead of the prices. */
    private fun assertClosed(row: View) {
        assertEquals(listOf(row.context.getString(R.string.lbl_market_closed)), texts(row.findViewById(R.id.layout_status_overlay)))
        // Every price field must be hidden or empty, which shown reports as null.
        listOf(R.id.tv_sellingprice, R.id.tv_purchaseprice, R.id.tv_upanddown, R.id.tv_upanddownprice).forEach { assertNull(shown(row, it)) }
    }

    /** Waits until [code]'s row shows a price other than the one it shows now (which an earlier test may have left). */
    private fun awaitNewPrice(main: Activity, code: String) {
        val before = shown(row(main, code), R.id.tv_sellingprice)
        // A null value does not count as new, so a row that clears its price before showing the
        // next one keeps the wait going.
        AppDriver.waitUntil("a new $code price") { shown(row(main, code), R.id.tv_sellingprice).let { it != null && it != before } }
    }

    /** The quote row of the symbol [code] on the main screen's quotes tab. */
    private fun row(main: Activity, code: String): View {
        // Depth-first search in child order that returns the first matching row; the !! fails if
        // the row is not in the view tree.
        fun find(v: View): View? = if (v.id == R.id.item_view && v.findViewById<TextView>(R.id.tv_symbol_code).text == code) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(main.window.decorView)!!
    }

    /** The text of the row's view [id] if the user sees it. */
    private fun shown(row: View, id: Int): String? =
        row.findViewById<TextView>(id).takeIf { it.isShown }?.text?.toString()?.takeIf { it.isNotEmpty() }

    private fun spinning(v: View): Boolean =
        v.isShown && (v is ProgressBar || v is ViewGroup && (0 until v.childCount).any { spinning(v.getChildAt(it)) })

    /**
     * Collects the visible TextView texts depth-first and skips hidden subtrees.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> listOf()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }
}
