/*
 * Pages through weeks in a ViewPager, one row of seven day numbers per page; page 1000 is the
 * current week, and each step of one page moves one week. instantiateItem inflates the row, checks
 * its views, computes the seven day starts for the page's week and styles each day against
 * todayMillis, the shared selected day, and against the real current day. Tapping a day stores it
 * in todayMillis and calls notifyDataSetChanged. Because getItemPosition always returns
 * POSITION_NONE, every live page is rebuilt and shows the new selection.
 */
package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter

import com.jaltanor.android.R

import java.util.Calendar

class QuotesCalendarWeekPickerAdapter(val context: Context):PagerAdapter() {
    /**
     * The selected day, shared by all pages. It starts as the current time rounded down to a
     * multiple of 86,400,000 ms (24 hours), which is the start of the UTC day, and each page
     * compares its day starts against it.
     */
    var todayMillis = System.currentTimeMillis()/86400000*86400000
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Each page's key is its inflated view, so removing that view is all the cleanup a page
        // needs.
        container.removeView(`object` as? View)
    }

    override fun getCount(): Int {
        // Fixed at 2000 pages. With page 1000 as the current week, the pager reaches 1000 weeks
        // back and 999 weeks ahead.
        return 2000
    }

    override fun getItemPosition(`object`: Any): Int {
        // Reporting every page as gone makes notifyDataSetChanged destroy and re-instantiate all
        // live pages, which is how a tap redraws the highlight everywhere.
        return PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated with no parent and added to the container by hand at the end. The root must be
        // a LinearLayout for the cast below.
        val view = LayoutInflater.from(context).inflate(R.layout.week_select_layout, null, false)
        // id of the first view that is missing from the layout
        var missingId = 2131297350
        // Lookups run in a fixed order, with missingId updated before each one, so the exception
        // names the first absent view. The first seven TextViews are kept for the day numbers; the
        // later seven are only checked for presence.
        val monday = view.findViewById<View>(2131297350) as TextView?
        if (monday != null) {
            missingId = 2131297351
            val tuesday = view.findViewById<View>(2131297351) as TextView?
            if (tuesday != null) {
                missingId = 2131297352
                val wednesday = view.findViewById<View>(2131297352) as TextView?
                if (wednesday != null) {
                    missingId = 2131297353
                    val thursday = view.findViewById<View>(2131297353) as TextView?
                    if (thursday != null) {
                        missingId = 2131297354
                        val friday = view.findViewById<View>(2131297354) as TextView?
                        if (friday != null) {
                            missingId = 2131297355
                            val saturday = view.findViewById<View>(2131297355) as TextView?
                            if (saturday != null) {
                                missingId = 2131297356
                                val sunday = view.findViewById<View>(2131297356) as TextView?
                                if (sunday != null) {
                                    missingId = 2131297357
                                    if ((view.findViewById<View>(2131297357) as TextView?) != null) {
                                        missingId = 2131297358
                                        if ((view.findViewById<View>(2131297358) as TextView?) != null) {
                                            missingId = 2131297359
                                            if ((view.findViewById<View>(2131297359) as TextView?) != null) {
                                                missingId = 2131297360
                                                if ((view.findViewById<View>(2131297360) as TextView?) != null) {
                                                    missingId = 2131297361
                                                    if ((view.findViewById<View>(2131297361) as TextView?) != null) {
                                                        missingId = 2131297362
                                                        if ((view.findViewById<View>(2131297362) as TextView?) != null) {
                                                            missingId = 2131297363
                                                            if ((view.findViewById<View>(2131297363) as TextView?) != null) {
                                                                val layout = view as LinearLayout
                                                                // Index 0 receives the first day of the computed
                                                                // week and index 6 the last, matching timeList entry
                                                                // by entry.
                                                                val tvList = listOf<TextView>(monday, tuesday, wednesday, thursday, friday, saturday, sunday)
                                                                // Starts from the current local date and time; only
                                                                // the date is moved below.
                                                                val calendar = Calendar.getInstance()
                                                                // move back to the first day of the week, then to the page's week
                                                                calendar.add(Calendar.DAY_OF_WEEK, -(calendar.get(Calendar.DAY_OF_WEEK) - 1))
                                                                // In java.util.Calendar, DAY_OF_WEEK is 1 for
                                                                // Sunday, so the step above lands on Sunday; from
                                                                // Wednesday (4) it adds -3 days. Then page 1000
                                                                // keeps this week, 999 goes one week back, and 1003
                                                                // goes three weeks ahead.
                                                                val weekInt = 1000
                                                                calendar.add(Calendar.WEEK_OF_YEAR, -(weekInt - position))
                                                                // Rounded the same way as todayMillis, but always
                                                                // the real current day; it drives the second kind of
                                                                // highlight.
                                                                val currentTime = System.currentTimeMillis()/86400000*86400000
                                                                var selectIndex: Int? = null
                                                                // The first day is floored to a multiple of a day so
                                                                // it can equal currentTime and todayMillis exactly.
                                                                // Each later entry adds 86,400,000 ms.
                                                                val timeList = arrayListOf(calendar.timeInMillis/86400000*86400000)
                                                                // selectIndex stays null unless one of the seven day
                                                                // starts equals currentTime.
                                                                if (timeList[0] == currentTime){
                                                                    selectIndex = 0
                                                                }
                                                                for (index in 1 until 7){
                                                                    timeList.add(timeList[index - 1] + 86400000)
                                                                    if (timeList[index] == currentTime){
                                                                        selectIndex = index
                                                                    }
                                                                }
                                                                // Day numbers count up from the first day's day of
                                                                // the month and wrap to 1 past that month's last
                                                                // day. Starting at 29 in a 31-day month, the row
                                                                // reads 29, 30, 31, 1, 2, 3, 4.
                                                                var monthDate = calendar.get(Calendar.DATE)
                                                                val monthDateMax = calendar.getActualMaximum(Calendar.DATE)
                                                                tvList.forEachIndexed { index, tv ->
                                                                    val nextDate = monthDate + 1
                                                                    tv.text = monthDate.toString()
                                                                    monthDate = if (nextDate > monthDateMax) 1 else nextDate
                                                                    // The selected day takes precedence over the real
                                                                    // current day: it gets light blue text on
                                                                    // circle_quotes_calendar, and the current day keeps
                                                                    // circle_blue only when it is not the selection.
                                                                    if (timeList[index] == todayMillis){
                                                                        tv.setTextColor(context.getColor(R.color.main_color_light_blue_dark))
                                                                        tv.background = ContextCompat.getDrawable(context, R.drawable.circle_quotes_calendar)
                                                                    }else if(selectIndex != null && index == selectIndex){
                                                                        tv.setTextColor(context.getColor(R.color.white))
                                                                        tv.background = ContextCompat.getDrawable(context, R.drawable.circle_blue)
                                                                    }else{
                                                                        tv.setTextColor(context.getColor(R.color.white))
                                                                        // Any plain day gets white text and no background.
                                                                        tv.background = null
                                                                    }
                                                                    tv.setOnClickListener {
                                                                        if (timeList.count()>index) {
                                                                            // Stores the tapped day's start as the selection
                                                                            // shared by every page.
                                                                            todayMillis = timeList[index]
                                                                        }
                                                                        // Because getItemPosition returns POSITION_NONE,
                                                                        // this rebuilds every live page, so other weeks also
                                                                        // drop their old highlight.
                                                                        notifyDataSetChanged()
                                                                    }
                                                                }
                                                                // The page adds its own view to the container and
                                                                // returns that same view as its key, which
                                                                // isViewFromObject then matches.
                                                                container.addView(layout)
                                                                return layout
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; the message carries the resource name of
        // missingId.
        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(missingId)))
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // An identity match works because instantiateItem returns the page view itself as the key.
        return view == `object`
    }

}
