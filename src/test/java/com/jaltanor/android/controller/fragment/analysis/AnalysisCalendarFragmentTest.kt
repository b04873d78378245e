/*
 * Tests the economic calendar tab of the analysis screen, using StubServer data and a
 * CalendarProvider registered under the com.android.calendar authority for the device calendar.
 * Each test first calls openCalendar, which signs in, selects the tab and waits for today's list.
 * Tests then tap buttons, date tabs, segments and country tabs, and read the visible page's list
 * through list and column. Lists load and lay out asynchronously, so every check of a list goes
 * through awaitTitles or a wait. Reminder tests compare the rows' remind labels with the events
 * deviceEvents reads from the provider, and switch the permission on with grantCalendar.
 */
package com.jaltanor.android.controller.fragment.analysis

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.adapter.analysis.CalendarTabAdapter
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.count
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.page
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.passTime
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.row
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.selectTab
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.tab
import com.jaltanor.android.controller.fragment.analysis.AnalysisScreen.texts
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.host.CalendarProvider

class AnalysisCalendarFragmentTest : BackendTest() {

    /**
     * Set by openCalendar; every test must call it before using these fields or the helpers below.
     */
    private lateinit var main: Activity
    private lateinit var calendar: View
    private lateinit var deviceCalendar: ContentProviderController<CalendarProvider>

    @Before fun startApp() {
        // A fresh provider before each test, shut down after it, so events from one test never
        // reach another.
        deviceCalendar = Robolectric.buildContentProvider(CalendarProvider::class.java).create("com.android.calendar")
    }

    @After fun stopDeviceCalendar() {
        deviceCalendar.shutdown()
    }

    /**
     * Grants both calendar permissions that the reminder asks for.
     */
    private fun grantCalendar() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    /** The calendar tab of a member's (or guest's) main screen, once its first list has come. */
    private fun openCalendar(clientId: String? = "800001") {
        main = AppDriver.startSignedIn(clientId)
        val analysis = AnalysisScreen.open(main)
        // Index 4 is the calendar tab of the analysis screen.
        analysis.selectTab(4)
        calendar = analysis.page<AnalysisCalendarFragment>().requireView()
        passTime(600)
        // Today's six events in the seed order; the list is ready once they show.
        awaitTitles(listOf("日本贸易帐", "中国制造业PMI", "英国GDP月率", "欧元区CPI年率", "美国非农就业人数", "美国失业率"))
    }

    /** The list of the calendar's page that shows. */
    private fun list(): RecyclerView {
        val pager = calendar.findViewById<ViewPager>(R.id.viewPager)
        // Reads the list of the page the pager currently shows, taken from the fragment the
        // adapter holds for that position.
        return (pager.adapter as CalendarTabAdapter).getItem(pager.currentItem).requireView().findViewById(R.id.recyclerView)
    }

    /**
     * Looks the list up again for each row, so it reads whichever page is current at that moment.
     */
    private fun column(id: Int) = (0 until count(list())).map { row(list(), it).findViewById<TextView>(id).text.toString() }

    private fun awaitTitles(titles: List<String>, id: Int = R.id.tv_content) {
        // The last column read, kept so a timeout can report what was actually on screen.
        var shown: List<String>? = null
        try {
            // A list that has just changed has no rows laid out until its next layout.
            AppDriver.waitUntil("the rows $titles") { shown = runCatching { column(id) }.getOrNull(); shown == titles }
        } catch (e: AssertionError) {
            // Replaces the wait's own error with one that states the rows shown and the rows
            // wanted.
            throw AssertionError("rows shown: $shown, wanted: $titles")
        }
    }

    private fun tap(id: Int) {
        calendar.findViewById<View>(id).performClick()
        // Passes 500 ms after each tap so delayed work and the next allowed tap can happen.
        passTime(500)
    }

    private fun segment(index: Int) {
        calendar.findViewById<ViewGroup>(R.id.segmented_control).getChildAt(index).performClick()
        AppDriver.settle(100)
    }

    private fun dateTabs() = calendar.findViewById<TabLayout>(R.id.tabLayout)

    /**
     * Today shifted by offset days; Calendar handles month and year rollover.
     */
    private fun day(offset: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }

    /** The user leaves the app and comes back to it. */
    private fun leaveAndReturn() {
        // A full pause, stop, restart, start, resume cycle, so the screen runs what it does on
        // coming back.
        InstrumentationRegistry.getInstrumentation().apply {
            callActivityOnPause(main)
            callActivityOnStop(main)
            callActivityOnRestart(main)
            callActivityOnStart(main)
            callActivityOnResume(main)
        }
        AppDriver.settle()
    }

    /** Titles and start times of the events in the device's calendar. */
    private fun deviceEvents(): List<Pair<String, Long>> = main.contentResolver.query(
        CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART), null, null, null
    )!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getLong(1) else null }.toList() }

    @Test
    fun dataCalendarShowsTodayAndOpensARowsInterpretation() {
        openCalendar()
        // 31 date tabs with today at index 15, so 15 days on each side.
        assertEquals(31, dateTabs().tabCount)
        assertEquals(15, dateTabs().selectedTabPosition)
        // Today's tab shows the day of the month with two digits, e.g. 07.
        assertTrue(texts(dateTabs().getTabAt(15)!!.customView!!).contains(String.format("%02d", day(0).get(Calendar.DAY_OF_MONTH))))
        // Previous, forecast and current values of row 0, each shown after a colon.
        assertEquals(listOf("：-6626亿", "：-3000亿", "：-4500亿"), listOf(R.id.tv_previous_value, R.id.tv_forecast_value, R.id.tv_current_value)
            .map { row(list(), 0).findViewById<TextView>(it).text.toString() })

        row(list(), 1).performClick()
        val detail = AppDriver.next(main)
        assertTrue(AppDriver.visibleTexts(detail).contains("数据解读"))
        // The second row's detail screen loads the server's page for event c1.
        assertEquals("https://localhost:8443/page/calendar/c1?lang=sc", shadowOf(detail.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun theFiltersAskForTheOrderImportanceAndCountriesChosen() {
        openCalendar(null)
        tap(R.id.btn_filter_important)
        // The important filter leaves three of the six events.
        awaitTitles(listOf("欧元区CPI年率", "美国非农就业人数", "美国失业率"))
        tap(R.id.btn_filter_all)
        awaitTitles(listOf("日本贸易帐", "中国制造业PMI", "英国GDP月率", "欧元区CPI年率", "美国非农就业人数", "美国失业率"))

        tap(R.id.tv_filter)
        tap(R.id.btn_descending_order)
        tap(R.id.btn_country_2)
        tap(R.id.btn_country_3)
        tap(R.id.btn_commit)
        // Descending order with the two countries chosen gives three rows, newest first.
        awaitTitles(listOf("美国失业率", "美国非农就业人数", "中国制造业PMI"))

        AppDriver.settle(600) // each button takes one tap in 600 ms
        tap(R.id.tv_filter)
        // Reset clears the order and countries, so all six events come back in order.
        tap(R.id.btn_reset)
        tap(R.id.btn_commit)
        awaitTitles(listOf("日本贸易帐", "中国制造业PMI", "英国GDP月率", "欧元区CPI年率", "美国非农就业人数", "美国失业率"))
    }

    @Test
    fun theDateTabsAndTheDatePickerChooseTheDay() {
        openCalendar(null)
        // Tab 16 is tomorrow and tab 13 is two days ago.
        tab(dateTabs(), 16)
        awaitTitles(listOf("中国CPI年率", "美国CPI年率"))
        // An event that has not been published yet shows 待公布 as its current value.
        assertEquals("：待公布", row(list(), 0).findViewById<TextView>(R.id.tv_current_value).text.toString())
        tab(dateTabs(), 13)
        awaitTitles(listOf("澳大利亚失业率"))

        tap(R.id.btn_date_pick)
        // Three days from today. After the pick, the selected tab stays at 15 and the tabs are
        // rebuilt around the picked day, so tab 0 becomes picked − 15 = today − 12.
        val picked = day(3)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        passTime(600)
        awaitTitles(listOf("日本央行利率决议"))
        assertEquals(15, dateTabs().selectedTabPosition)
        assertTrue(texts(dateTabs().getTabAt(0)!!.customView!!).contains(String.format("%02d", day(-12).get(Calendar.DAY_OF_MONTH))))
        // The date label shows the month with two digits; Calendar.MONTH counts from 0, hence the
        // +1.
        assertEquals(String.format("%02d", picked.get(Calendar.MONTH) + 1), calendar.findViewById<TextView>(R.id.tv_calendar_date).text.toString())
    }

    @Test
    fun eventsHolidaysAndTheCalendarsByCountry() {
        openCalendar()
        // Segment 1 shows events, 2 holidays and 3 the calendars by country.
        segment(1)
        awaitTitles(listOf("国务院常务会议", "欧洲央行官员讲话", "美联储主席发表讲话"))
        // An event without a set time shows "--:--".
        assertEquals(listOf("--:--", "16:30", "22:00"), column(R.id.tv_date))
        segment(2)
        awaitTitles(listOf("日本 成人节 休市"))

        segment(3)
        // The by-country view hides the date tabs, and its rows carry their titles in tv_title.
        assertEquals(View.GONE, dateTabs().visibility)
        awaitTitles(listOf("美联储联邦基金利率", "欧洲央行主要再融资利率", "英国央行基准利率", "日本央行政策利率", "中国人民银行一年期LPR",
            "澳洲联储现金利率", "加拿大央行隔夜利率", "瑞士央行政策利率"), R.id.tv_title)
        val countryTabs = calendar.findViewById<TabLayout>(R.id.tabLayout_country)
        tab(countryTabs, 1)
        awaitTitles(listOf("CPI年率", "非农就业人数", "失业率", "零售销售月率", "初请失业金人数"), R.id.tv_title)
        tab(countryTabs, 2)
        awaitTitles(listOf("CPI年率", "制造业PMI"), R.id.tv_title)

        val countries = (calendar.findViewById<ViewPager>(R.id.viewPager).let { (it.adapter as CalendarTabAdapter).getItem(it.currentItem) })
            .requireView().findViewById<RecyclerView>(R.id.recyclerView_country)
        // it[0] is each row's first text, the country name.
        assertEquals(listOf("中国", "美国", "欧元区", "英国", "日本", "德国", "澳大利亚", "加拿大"), AnalysisScreen.rows(countries).map { it[0] })
        // Tapping row 3 switches the list to that country's indicators.
        row(countries, 3).performClick()
        awaitTitles(listOf("失业率", "GDP月率"), R.id.tv_title)
    }

    @Test
    fun aReminderIsAddedToTheDeviceCalendarRemovedAndSetAgain() {
        grantCalendar()
        openCalendar()
        tab(dateTabs(), 16)
        awaitTitles(listOf("中国CPI年率", "美国CPI年率"))
        val remind = { row(list(), 0).findViewById<TextView>(R.id.tv_remind).text.toString() }
        assertEquals("提醒", remind())

        row(list(), 0).findViewById<View>(R.id.view_remind).performClick()
        // Expected start: tomorrow at 09:30 local time, built by formatting the date and parsing
        // it back with the time.
        val start = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(SimpleDateFormat("yyyy-MM-dd").format(day(1).time) + " 09:30")!!.time
        assertEquals(listOf("中国CPI年率" to start), deviceEvents())
        // The row's label changes to the cancel text only after the app is left and resumed, while
        // the event is written on the tap.
        leaveAndReturn()
        AppDriver.waitUntil("the reminder shown") { remind() == "取消" }

        row(list(), 0).findViewById<View>(R.id.view_remind).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(100)
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast())
        assertEquals("提醒", remind())
        assertEquals(listOf<Pair<String, Long>>(), deviceEvents())

        // Shown again (another day, then this one), it is set again: one reminder, which the row offers to cancel.
        tab(dateTabs(), 15)
        // Waiting for today's list proves the page has really changed before going back to
        // tomorrow.
        awaitTitles(listOf("日本贸易帐", "中国制造业PMI", "英国GDP月率", "欧元区CPI年率", "美国非农就业人数", "美国失业率"))
        tab(dateTabs(), 16)
        awaitTitles(listOf("中国CPI年率", "美国CPI年率"))
        assertEquals("提醒", remind())
        row(list(), 0).findViewById<View>(R.id.view_remind).performClick()
        leaveAndReturn()
        AppDriver.waitUntil("the reminder shown again") { remind() == "取消" }
        // Setting the reminder again still leaves exactly one event, with the same start.
        assertEquals(listOf("中国CPI年率" to start), deviceEvents())
    }

    @Test
    fun withoutThePermissionTheReminderWaitsForTheUsersConsent() {
        openCalendar()
        tab(dateTabs(), 16)
        awaitTitles(listOf("中国CPI年率", "美国CPI年率"))
        row(list(), 1).findViewById<View>(R.id.view_remind).performClick()
        // Without permission, the tap asks for both calendar permissions instead of writing
        // anything.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), request.requestedPermissions.toList())
        // The user allows it in the system's dialog.
        grantCalendar()
        // Granting alone writes nothing; the app waits for the permission result.
        assertEquals(listOf<Pair<String, Long>>(), deviceEvents())
        // Delivers the result as if the user had allowed both permissions in the system dialog.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        AppDriver.settle()
        // The pending reminder is then written for the row that was tapped, row 1.
        assertEquals(listOf("美国CPI年率"), deviceEvents().map { it.first })
    }
}
