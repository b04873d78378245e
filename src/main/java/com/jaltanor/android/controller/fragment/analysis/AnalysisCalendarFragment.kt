/*
 * Shows a four-section analysis calendar: a segmented control and a ViewPager stay in sync, and
 * each section asks a different endpoint of the CMS site service. User actions all feed into
 * initReqCalendar. These are segment changes, date-strip taps, the date picker, the slide-down
 * filter panel and the country tabs. initReqCalendar fills the shared companion `reqCalendar` for
 * the current section and then calls requestServer. requestServer tells the adapter's current page
 * to refresh, enqueues the call for that section, and stores the body in a companion map (null on
 * failure). It then posts `success` to that page, which reads the maps. The date strip has 31 tabs
 * centred on a base date, and tabDateList holds the date for each tab position.
 */
package com.jaltanor.android.controller.fragment.analysis

import android.app.DatePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.adapter.analysis.CalendarTabAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils

import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.fragment_analysis_calendar.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most view state lives in instance fields set up by initView, while request and result state
 * lives in the companion so other classes can reach it.
 */
class AnalysisCalendarFragment : BaseFragment() {

    /**
     * Companion state is process-wide, so it outlives any one fragment instance and is shared by
     * every instance and by the page fragments that read the result maps.
     */
    companion object {
        var instance: AnalysisCalendarFragment? = null
        /**
         * When set, the next onStart reloads the current section with the loading state shown,
         * then clears the flag, so each set triggers one reload.
         */
        var refresh = false
        /**
         * `type` picks the section (0 to 3) and decides which request requestServer sends; the
         * other fields are filled by initReqCalendar before each request.
         */
        var reqCalendar = JsonModel.ReqCalendar()
        /**
         * The three maps and the country list hold the last response body for their request, or
         * null after a failure or an empty body; each request overwrites only its own target.
         */
        var eventModels: LinkedHashMap<Int, JsonModel.CalendarEvent>? = null
        var calendarModels: LinkedHashMap<Int, JsonModel.Calendar>? = null
        var bankRateModels: LinkedHashMap<Int, JsonModel.CalendarBankRate>? = null
        var countryModels: ArrayList<JsonModel.CalendarCountry>? = null
        var deleteEventList = ArrayList<String>()
        /**
         * Position in countryModels whose country code is used for the third country tab; an index
         * out of range yields an empty country through getOrNull.
         */
        var countryIndex = 0
    }

    override fun onStart() {
        super.onStart()
        if (refresh){
            requestServer(true)
            refresh = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_analysis_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // instance is set on every view creation; onDestroyView clears it only if it still points
        // here, so an older view being destroyed cannot wipe a newer instance's reference.
        instance = this
        // Listeners, tabs and animations are wired only on a fresh creation; when a saved state is
        // present, initView is not called.
        if (savedInstanceState == null){
            initView()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (instance === this) instance = null
    }

    override fun initView() {
        segmented_control.setTypeFace(Typeface.DEFAULT_BOLD)
        // Reacts only when the section actually changes, so the setSelectedSegment call made from
        // onPageSelected for the page already shown does nothing. Section 0 keeps the filter bar.
        // Other sections collapse an open filter panel and hide the bar. Section 3 swaps the date
        // strip and date button for the country tabs. Every change ends in a fresh request for the
        // new type.
        segmented_control.addOnSegmentSelectListener { viewHolder, isSelected, isReselected ->
            if (isSelected && reqCalendar.type != viewHolder.sectionPosition) {
                reqCalendar.type = viewHolder.sectionPosition
                viewPager.currentItem = viewHolder.sectionPosition
                if (viewHolder.sectionPosition != 0) {
                    if (filterViewIsExpanded) {
                        view_filter.startAnimation(filterSlideUp)
                    }
                    view_filter_top.visibility = View.GONE
                } else {
                    view_filter_top.visibility = View.VISIBLE
                }
                if (viewHolder.sectionPosition == 3) {
                    tabLayout.visibility = View.GONE
                    tabLayout_country.visibility = View.VISIBLE
                    btn_date_pick.visibility = View.GONE
                } else {
                    tabLayout.visibility = View.VISIBLE
                    tabLayout_country.visibility = View.GONE
                    btn_date_pick.visibility = View.VISIBLE
                }
                initReqCalendar()
            }
        }
        // Initial selection; the listener above acts on it only if reqCalendar.type is not already
        // 0.
        segmented_control.setSelectedSegment(0)

        btn_ascending_order.isSelected = true
        btn_filter_all.isSelected = true
        btn_country_1.isSelected = true
        iv_filter_all.setColorFilter(ContextCompat.getColor(mContext,R.color.color_button_theme_normal))
        btn_filter_all.isSelected = true
        iv_filter_important.setColorFilter(ContextCompat.getColor(mContext,R.color.color_txt_hint))
        btn_filter_important.isSelected = false

        // Calendar months are 0-based, so the index is raised by one and zero-padded; month index
        // 2 shows as "03".
        val month = String.format("%02d", selectedMonth + 1)
        tv_calendar_date.text = month
        // Picking a date moves both the base and the selected date to the picked day. The strip is
        // then rebuilt around it and the request rebuilt for it. An open filter panel is closed
        // first.
        btn_date_pick.clickWithTrigger {
            if (filterViewIsExpanded) {
                view_filter.startAnimation(filterSlideUp)
            }
            val datePickerDialog = DatePickerDialog(mContext, R.style.CalendarDialogTheme,
                { _, year, monthOfYear, dayOfMonth ->
                    baseYear = year
                    baseMonth = monthOfYear
                    baseDay = dayOfMonth
                    // The selected date follows the base date so the request asks for exactly the
                    // picked day, which is also strip tab 15.
                    selectedYear = year
                    selectedMonth = monthOfYear
                    selectedDay = dayOfMonth
                    val month = String.format("%02d", baseMonth + 1)
                    tv_calendar_date.text = month
                    // Rebuilding the strip must happen before initReqCalendar only for the labels;
                    // the request itself reads selectedYear/Month/Day set just above.
                    initTabLayoutData()
                    initReqCalendar()
                }, baseYear, baseMonth, baseDay
            )
            datePickerDialog.show()
            // The dialog's buttons are created when it is shown, so the negative button is
            // recoloured only after show().
            datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(mContext, R.color.color_txt_hint)
            )
        }

        // Pages come from CalendarTabAdapter; requestServer and its callbacks talk only to
        // `currentFragment`, so results reach whichever page is current when they are posted.
        tabAdapter = CalendarTabAdapter(childFragmentManager)
        viewPager.adapter = tabAdapter
        viewPager.offscreenPageLimit = 1
        // Swiping pages moves the segmented control, whose listener then updates reqCalendar.type
        // and sends the request; page and segment positions are the same 0 to 3 indices.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                segmented_control.setSelectedSegment(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // Must run before the country tabs are used, because initReqCalendar and requestServer
        // read tabLayout_country.selectedTabPosition.
        initTabLayout()

        // The two importance buttons act as a pair and each click requests immediately, unlike the
        // panel filters, which wait for commit.
        btn_filter_all.clickWithTrigger {
            setFilter(true)
        };btn_filter_important.clickWithTrigger {
            setFilter(false)
        }

        // Setting a click listener, even a null one, makes the panel clickable, so taps on it are
        // consumed rather than passed to views beneath.
        view_filter.setOnClickListener(null)
        view_filter.visibility = View.GONE
        view_filter_bg.background = ContextCompat.getDrawable(mContext,android.R.color.transparent)
        filterSlideDown = AnimationUtils.loadAnimation(mContext, R.anim.slide_down)
        filterSlideUp = AnimationUtils.loadAnimation(mContext, R.anim.slide_up)
        // On start the panel is shown, the filter label is marked selected and the backdrop is
        // dimmed. filterViewIsExpanded turns true only when the animation ends.
        filterSlideDown?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {

            }
            override fun onAnimationEnd(p0: Animation?) {
                filterViewIsExpanded = true
                view_filter.visibility = View.VISIBLE
            }
            override fun onAnimationStart(p0: Animation?) {
                tv_filter.isSelected = true
                view_filter.visibility = View.VISIBLE
                view_filter_bg.background = ContextCompat.getDrawable(mContext,R.color.colorGrayTrans_2)
            }
        })
        // On slide-up end the panel is hidden and the backdrop cleared; the label is unmarked as
        // soon as the animation starts.
        filterSlideUp?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {

            }
            override fun onAnimationEnd(p0: Animation?) {
                filterViewIsExpanded = false
                view_filter.visibility = View.GONE
                view_filter_bg.background = ContextCompat.getDrawable(mContext,android.R.color.transparent)
            }
            override fun onAnimationStart(p0: Animation?) {
                tv_filter.isSelected = false
                view_filter.visibility = View.VISIBLE
            }
        })
        // The filter label toggles the panel; the direction is chosen from filterViewIsExpanded,
        // which each animation updates only when it ends.
        tv_filter.clickWithTrigger {
            if (!filterViewIsExpanded) {
                view_filter.startAnimation(filterSlideDown)
            } else {
                view_filter.startAnimation(filterSlideUp)
            }
        }

        // The country buttons and codes are index-aligned: button i stands for code i, and
        // initReqCalendar joins codes by that index. Index 0 is the "all" choice.
        filterTimeBtnList = arrayListOf(btn_ascending_order,btn_descending_order)
        filterCountryBtnList = arrayListOf(btn_country_1,btn_country_2,btn_country_3,btn_country_4,btn_country_5,btn_country_6,btn_country_7,btn_country_8,btn_country_9,btn_country_10)
        filterCountryList = arrayListOf("all","cn","us","eu","gb","jp","ca","au","euc","de")

        btn_ascending_order.isSelected = true
        btn_country_1.isSelected = true
        // The time-order buttons behave like radio buttons: clicking one selects it and deselects
        // the other.
        for (subBtn in filterTimeBtnList){
            subBtn.clickWithTrigger {
                for (btn in filterTimeBtnList){
                    btn.isSelected = subBtn == btn
                }
            }
        }
        // Button 1 ("all") is exclusive and clears the others. Any other button toggles itself and
        // clears button 1. If the user deselects every specific country, none is selected;
        // initReqCalendar then falls back to "all".
        for (subBtn in filterCountryBtnList){
            subBtn.clickWithTrigger {
                if (subBtn == btn_country_1){
                    for (btn in filterCountryBtnList){
                        btn.isSelected = subBtn == btn
                    }
                } else {
                    btn_country_1.isSelected = false
                    subBtn.isSelected = !subBtn.isSelected
                }
            }
        }

        // Reset restores only the selection state (ascending, all countries); nothing is requested
        // until commit.
        btn_reset.clickWithTrigger {
            for (btn in filterTimeBtnList){
                btn.isSelected = btn == btn_ascending_order
            }
            for (btn in filterCountryBtnList){
                btn.isSelected = btn == btn_country_1
            }
        }
        // Commit closes the panel and sends a request built from the current button states. The
        // flag is cleared at once, and the slide-up end clears it again.
        btn_commit.clickWithTrigger {
            view_filter.startAnimation(filterSlideUp)
            filterViewIsExpanded = false
            initReqCalendar()
        }

    }

    private var filterSlideDown: Animation? = null
    private var filterSlideUp: Animation? = null
    private var filterViewIsExpanded = false

    private var tabAdapter : CalendarTabAdapter? = null
    private var filterTimeBtnList = ArrayList<Button>()
    internal var filterCountryBtnList = ArrayList<Button>()
    private var filterCountryList = ArrayList<String>()

    /**
     * Keeps the two importance buttons mutually exclusive and tints the active icon with the theme
     * colour and the other with the hint colour. It then sends a request, whose importance is read
     * from btn_filter_all.
     */
    private fun setFilter(isAll: Boolean) {
        btn_filter_all.isSelected = isAll
        btn_filter_important.isSelected = isAll.not()
        if (isAll) {
            iv_filter_all.setColorFilter(ContextCompat.getColor(mContext,R.color.color_button_theme_normal))
            iv_filter_important.setColorFilter(ContextCompat.getColor(mContext,R.color.color_txt_hint))
        } else {
            iv_filter_all.setColorFilter(ContextCompat.getColor(mContext,R.color.color_txt_hint))
            iv_filter_important.setColorFilter(ContextCompat.getColor(mContext,R.color.color_button_theme_normal))
        }

        initReqCalendar()
    }

    /**
     * The base date is the centre of the date strip and changes only through the date picker. The
     * selected date is the day sent in requests and follows strip taps. Both start at today.
     */
    private var baseYear = Calendar.getInstance().get(Calendar.YEAR)
    private var baseMonth = Calendar.getInstance().get(Calendar.MONTH)
    private var baseDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR)
    private var selectedMonth = Calendar.getInstance().get(Calendar.MONTH)
    private var selectedDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    /**
     * Entry i holds the date shown on strip tab i; the tab listeners index it by tab position, so
     * it must hold one entry per tab.
     */
    private var tabDateList = ArrayList<JsonModel.CalendarDate>()

    /**
     * The three country tabs are indexed 0 to 2; initReqCalendar and requestServer branch on these
     * positions.
     */
    private fun initTabLayout() {
        for (i in 0 until 3){
            tabLayout_country.addTab(tabLayout_country.newTab())
            tabLayout_country.getTabAt(i)?.text = when(i){
                0 -> mContext.getString(R.string.txt_central_bank)
                1 -> mContext.getString(R.string.txt_us)
                2 -> mContext.getString(R.string.txt_countries)
                else -> ""
            }
        }
        tabLayout_country.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            // Any country tab change rebuilds the section-3 request; tab 2 first loads the country
            // list.
            override fun onTabSelected(p0: TabLayout.Tab?) {
                initReqCalendar()
            }

        })

        // The 31 date tabs must exist before initTabLayoutData, which fills one date per tabCount.
        for (i in 0 until 31){
            tabLayout.addTab(tabLayout.newTab())
        }
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        initTabLayoutData()

        // This listener is added after initTabLayoutData, so the first strip setup selects tab 15
        // without sending a request.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Restyles the tab being left in the hint colour, using its stored date.
                updateTabView(tab = tab,isSelect = false,year = tabDateList[tab!!.position].year,month = tabDateList[tab.position].month,day = tabDateList[tab.position].day)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (filterViewIsExpanded) {
                    view_filter.startAnimation(filterSlideUp)
                }
                // The tapped tab's date becomes the request date; the month label shows its
                // 1-based, zero-padded month.
                selectedYear = tabDateList[tab!!.position].year
                selectedMonth = tabDateList[tab.position].month
                selectedDay = tabDateList[tab.position].day
                val month = String.format("%02d", selectedMonth + 1)
                tv_calendar_date.text = month

                initReqCalendar()
                updateTabView(tab = tab,isSelect = true,year = selectedYear,month = selectedMonth,day = selectedDay)
            }

        })
    }

    /**
     * Rebuilds tabDateList and every tab label from the base date. Tab 0 is 15 days before it, and
     * each later tab is one day on, so the 31 tabs span base −15 to base +15 and tab 15 is the
     * base. Calendar.add rolls over months and years. For a base on the 20th of a 30-day month,
     * tab 0 is the 5th and tab 30 is the 5th of the next month.
     */
    private fun initTabLayoutData(){
        tabDateList = ArrayList()
        val calendar = Calendar.getInstance()
        // set() changes only year, month and day; the time of day from getInstance() remains and
        // plays no part.
        calendar.set(baseYear,baseMonth,baseDay)
        // Tabs start 15 days before the base date and advance one day per tab
        for (i in 0 until tabLayout.tabCount){
            if (i == 0){
                calendar.add(Calendar.DAY_OF_MONTH,-15)
            } else {
                calendar.add(Calendar.DAY_OF_MONTH,1)
            }
            val calendarDate = JsonModel.CalendarDate()
            calendarDate.year = calendar.get(Calendar.YEAR)
            calendarDate.month = calendar.get(Calendar.MONTH)
            calendarDate.day = calendar.get(Calendar.DAY_OF_MONTH)
            tabDateList.add(calendarDate)

            updateTabView(index = i,year = calendar.get(Calendar.YEAR),month = calendar.get(Calendar.MONTH),day = calendar.get(Calendar.DAY_OF_MONTH))
        }
        // Tab 15 is restyled as selected right away. The delayed select then picks it once the
        // strip has laid out. The safe call skips it if tabLayout resolves to null by then.
        updateTabView(index = 15,isSelect = true,year = baseYear,month = baseMonth,day = baseDay)
        Handler(Looper.getMainLooper()).postDelayed({
            tabLayout?.getTabAt(15)?.select()
        }, 500)
    }

    /**
     * A tab is chosen either by the given Tab object or by index, defaulting to tab 0. Each call
     * inflates a new custom view and replaces the tab's old one. The view shows the zero-padded
     * day, the weekday and the month name, computed from the given 0-based month.
     */
    private fun updateTabView(tab: TabLayout.Tab? = null,index: Int = 0,isSelect: Boolean = false,year : Int,month : Int,day : Int){
        val tabView = LayoutInflater.from(mContext).inflate(R.layout.view_calendar_date_tab, null)
        val textDay = tabView.findViewById<TextView>(R.id.tv_day)
        val textDayOfWeek = tabView.findViewById<TextView>(R.id.tv_day_of_week)
        val textMonth = tabView.findViewById<TextView>(R.id.tv_month)
        val tabItem = tab ?: tabLayout.getTabAt(index)
        // The old custom view is detached before the new one is set.
        tabItem?.setCustomView(null)
        tabItem?.customView = tabView
        if (isSelect) {
            textDay.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary))
            textDayOfWeek.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary))
            textMonth.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary))
            // Selecting here fires onTabSelected when the tab was not already selected and the
            // listener is attached. That listener sends a request and calls this method again.
            tabItem?.select()
        } else {
            textDay.setTextColor(ContextCompat.getColor(mContext,R.color.color_txt_hint))
            textDayOfWeek.setTextColor(ContextCompat.getColor(mContext,R.color.color_txt_hint))
            textMonth.setTextColor(ContextCompat.getColor(mContext,R.color.color_txt_hint))
        }

        // A fresh Calendar is set to the given date only to read its weekday and month.
        val calendar = Calendar.getInstance()
        calendar.set(year,month,day)
        textDay.text = String.format("%02d",day)
        textDayOfWeek.text = when(calendar.get(Calendar.DAY_OF_WEEK)){
            Calendar.MONDAY -> "周一"
            Calendar.TUESDAY -> "周二"
            Calendar.WEDNESDAY -> "周三"
            Calendar.THURSDAY -> "周四"
            Calendar.FRIDAY -> "周五"
            Calendar.SATURDAY -> "周六"
            Calendar.SUNDAY -> "周日"
            else -> ""
        }
        textMonth.text = when(calendar.get(Calendar.MONTH)){
            Calendar.JANUARY -> "一月"
            Calendar.FEBRUARY -> "二月"
            Calendar.MARCH -> "三月"
            Calendar.APRIL -> "四月"
            Calendar.MAY -> "五月"
            Calendar.JUNE -> "六月"
            Calendar.JULY -> "七月"
            Calendar.AUGUST -> "八月"
            Calendar.SEPTEMBER -> "九月"
            Calendar.OCTOBER -> "十月"
            Calendar.NOVEMBER -> "十一月"
            Calendar.DECEMBER -> "十二月"
            else -> ""
        }
    }

    /**
     * TabLayout reports -1 here when no country tab is selected.
     */
    val countryTabIndex: Int get() {
        return tabLayout_country.selectedTabPosition
    }

    /**
     * Fills reqCalendar for the current section, then sends the request. Sections 1 and 2 set only
     * the date, so order, country and importance keep earlier values. Section 3 may first fetch
     * the country list.
     */
    fun initReqCalendar(){
        when(reqCalendar.type){
            0 -> {
                var country: String = ""
                // Selected codes are joined with commas in button order; with buttons 2 and 3
                // selected, the result is "cn,us".
                for (i in 0 until filterCountryBtnList.size){
                    if (filterCountryBtnList[i].isSelected) {
                        country +=  if (country.isEmpty()){
                            filterCountryList[i]
                        } else {
                            ",${filterCountryList[i]}"
                        }

                    }
                }

                // Builds the date as four-digit year, then month plus one and day, each two
                // digits, with no separators. Month index 0 and day 7 give "…0107".
                reqCalendar.date = "${String.format("%04d", selectedYear)}${String.format("%02d",selectedMonth + 1)}${String.format("%02d",selectedDay)}"
                reqCalendar.order = if (btn_ascending_order.isSelected) "asc" else "desc"
                reqCalendar.country = country.ifEmpty { "all" }
                // 0 asks for all events and 1 for important ones only, following the pair of
                // buttons kept exclusive by setFilter.
                reqCalendar.importance = if (btn_filter_all.isSelected) 0 else 1
            }
            1,2 -> {
                reqCalendar.date = "${String.format("%04d", selectedYear)}${String.format("%02d",selectedMonth + 1)}${String.format("%02d",selectedDay)}"
            }
            // The first country tab sends an empty country and the second "us". The third fetches
            // the country list first and uses the code at countryIndex. Its callback sends the
            // request, and the early return stops a request going out before the code is known. On
            // failure, the request still goes out with the country left from before.
            3 -> {
                when(tabLayout_country.selectedTabPosition){
                    0 -> {
                        reqCalendar.country = ""
                    }
                    1 -> {
                        reqCalendar.country = "us"
                    }
                    2 -> {
                        APIUtils.getCmsSiteService().getCalendarCountry(UserDataUtils.model().lang).enqueue(object : Callback<ArrayList<JsonModel.CalendarCountry>> {
                            override fun onResponse(
                                call: Call<ArrayList<JsonModel.CalendarCountry>>,
                                response: Response<ArrayList<JsonModel.CalendarCountry>>
                            ) {
                                countryModels = response.body()
                                reqCalendar.country = countryModels?.getOrNull(countryIndex)?.country_code ?: ""
                                requestServer(true)
                            }

                            override fun onFailure(
                                call: Call<ArrayList<JsonModel.CalendarCountry>>,
                                t: Throwable
                            ) {
                                countryModels = null
                                requestServer(true)
                                EventBus.getDefault().post("onApiFailure")
                            }

                        })
                        return
                    }
                }
            }
        }

        requestServer(true)
    }

    /**
     * isShowCountry is true only for section 3 with the third country tab. It is captured now, so
     * the page gets the value at request time, not at response time. When isLoading is set, the
     * current page is told to refresh before the call is sent. Every branch ends in `success` on
     * the page, whether the call succeeded or failed.
     */
    fun requestServer(isLoading: Boolean) {
        val isShowCountry = reqCalendar.type == 3 && tabLayout_country?.selectedTabPosition == 2
        if (isLoading){
            Handler(Looper.getMainLooper()).postDelayed({
                // The posted runnables run as separate main-looper messages after the current code
                // returns, and reach whatever page is current at that moment.
                tabAdapter?.currentFragment?.refresh(isShowCountry)
            }, 0)
        }

        when(reqCalendar.type){
            0 -> {
                APIUtils.getCmsSiteService().getCalendar(reqCalendar.date,reqCalendar.order,reqCalendar.country,reqCalendar.importance, UserDataUtils.model().lang).enqueue(object : Callback<LinkedHashMap<Int,JsonModel.Calendar>>{
                    override fun onResponse(
                        call: Call<LinkedHashMap<Int, JsonModel.Calendar>>,
                        response: Response<LinkedHashMap<Int, JsonModel.Calendar>>
                    ) {
                        // A null body (empty or error response) is stored as null, like a failure,
                        // and the page is notified the same way.
                        calendarModels = response.body()
                        Handler(Looper.getMainLooper()).postDelayed({
                            tabAdapter?.currentFragment?.success(isShowCountry)
                        }, 0)
                    }
                    override fun onFailure(
                        call: Call<LinkedHashMap<Int, JsonModel.Calendar>>,
                        t: Throwable
                    ) {

                        calendarModels = null
                        Handler(Looper.getMainLooper()).postDelayed({
                            tabAdapter?.currentFragment?.success(isShowCountry)
                        }, 0)

                        // Failures are also broadcast as the string "onApiFailure" on the default
                        // EventBus, after the page notification is queued.
                        EventBus.getDefault().post("onApiFailure")
                    }

                })
            }
            1, 2 -> {
                // Section 1 asks the event endpoint for "event" and section 2 for "holiday", both
                // for the request date.
                val type = if (reqCalendar.type == 1) "event" else "holiday"
                APIUtils.getCmsSiteService().getCalendarEvent(type, reqCalendar.date, UserDataUtils.model().lang).enqueue(object : Callback<LinkedHashMap<Int,JsonModel.CalendarEvent>>{
                    override fun onResponse(
                        call: Call<LinkedHashMap<Int, JsonModel.CalendarEvent>>,
                        response: Response<LinkedHashMap<Int, JsonModel.CalendarEvent>>
                    ) {

                        eventModels = response.body()
                        Handler(Looper.getMainLooper()).postDelayed({
                            tabAdapter?.currentFragment?.success(isShowCountry)
                        }, 0)
                    }
                    override fun onFailure(
                        call: Call<LinkedHashMap<Int, JsonModel.CalendarEvent>>,
                        t: Throwable
                    ) {

                        eventModels = null
                        Handler(Looper.getMainLooper()).postDelayed({
                            tabAdapter?.currentFragment?.success(isShowCountry)
                        }, 0)

                        EventBus.getDefault().post("onApiFailure")
                    }

                })
            }
            3 -> {
                // Country tab 0 loads bank rates. Tabs 1 and 2 load the calendar for
                // reqCalendar.country, as set by initReqCalendar. Any other position, such as -1
                // or a null tab layout, clears both maps and just notifies the page.
                when(tabLayout_country?.selectedTabPosition){
                    0 -> {
                        APIUtils.getCmsSiteService().getCalendarBankRate(UserDataUtils.model().lang).enqueue(object : Callback<LinkedHashMap<Int,JsonModel.CalendarBankRate>>{
                            override fun onResponse(
                                call: Call<LinkedHashMap<Int, JsonModel.CalendarBankRate>>,
                                response: Response<LinkedHashMap<Int, JsonModel.CalendarBankRate>>
                            ) {
                                bankRateModels = response.body()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    tabAdapter?.currentFragment?.success(isShowCountry)
                                }, 0)
                            }
                            override fun onFailure(
                                call: Call<LinkedHashMap<Int, JsonModel.CalendarBankRate>>,
                                t: Throwable
                            ) {

                                bankRateModels = null
                                Handler(Looper.getMainLooper()).postDelayed({
                                    tabAdapter?.currentFragment?.success(isShowCountry)
                                }, 0)

                                EventBus.getDefault().post("onApiFailure")
                            }

                        })
                    }
                    1,2 -> {
                        APIUtils.getCmsSiteService().getCalendarForCountry(reqCalendar.country, UserDataUtils.model().lang).enqueue(object : Callback<LinkedHashMap<Int,JsonModel.Calendar>>{
                            override fun onResponse(
                                call: Call<LinkedHashMap<Int, JsonModel.Calendar>>,
                                response: Response<LinkedHashMap<Int, JsonModel.Calendar>>
                            ) {
                                calendarModels = response.body()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    tabAdapter?.currentFragment?.success(isShowCountry)
                                }, 0)
                            }
                            override fun onFailure(
                                call: Call<LinkedHashMap<Int, JsonModel.Calendar>>,
                                t: Throwable
                            ) {

                                calendarModels = null
                                Handler(Looper.getMainLooper()).postDelayed({
                                    tabAdapter?.currentFragment?.success(isShowCountry)
                                }, 0)

                                EventBus.getDefault().post("onApiFailure")
                            }

                        })

                    }
                    else ->{
                        bankRateModels = null
                        calendarModels = null
                        Handler(Looper.getMainLooper()).postDelayed({
                            tabAdapter?.currentFragment?.success(isShowCountry)
                        }, 0)


                    }
                }
            }
            else ->{
                Handler(Looper.getMainLooper()).postDelayed({
                    tabAdapter?.currentFragment?.success(isShowCountry)
                }, 0)
            }
        }

    }


}
