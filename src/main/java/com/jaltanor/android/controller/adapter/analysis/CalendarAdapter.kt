/*
 * Fills a RecyclerView of economic-calendar rows from static state held by
 * AnalysisCalendarFragment. reqCalendar.type, and for type 3 the fragment instance's
 * countryTabIndex, decide three things: the row count, the layout that is inflated and which
 * ViewHolder.bind overload runs. Models are read by position from calendarModels, eventModels or
 * bankRateModels. initRemindAndDivider sets the today divider and the calendar-reminder button by
 * comparing the row's day with todayInt and its position with dividerIndex. For that reason
 * initDividerIndex has to run after the models or the request order change and before rows are
 * bound. Reminder taps add or delete device calendar events and keep deletions in the fragment's
 * shared deleteEventList.
 */
package com.jaltanor.android.controller.adapter.analysis

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.DetailWebActivity
import com.jaltanor.android.controller.fragment.analysis.AnalysisCalendarFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.CalendarReminderUtils
import com.jaltanor.android.utils.PermissionsUtils
import com.jaltanor.android.utils.UserDataUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * context is used for inflating colors and strings, loading flags with Glide, starting
 * DetailWebActivity, showing dialogs and toasts, and touching the device calendar, so it must be
 * able to show an AlertDialog.
 */
class CalendarAdapter(val context: Context) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {

    /**
     * Every view is looked up by id and kept nullable because the cell layouts differ, and an id
     * absent from the inflated layout gives null, which the ?. calls then skip. iv_flag is
     * dereferenced with !! in each bind, so a layout without it throws, and onBindViewHolder then
     * hides the row.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iv_flag: ImageView? = itemView.findViewById(R.id.iv_flag)

        private val layout_date: ViewGroup? = itemView.findViewById(R.id.layout_date)
        private val tv_date: TextView? = itemView.findViewById(R.id.tv_date)
        private val tv_date_1: TextView? = itemView.findViewById(R.id.tv_date_1)
        private val tv_date_2: TextView? = itemView.findViewById(R.id.tv_date_2)
        private val iv_star_1: ImageView? = itemView.findViewById(R.id.iv_star_1)
        private val iv_star_2: ImageView? = itemView.findViewById(R.id.iv_star_2)
        private val iv_star_3: ImageView? = itemView.findViewById(R.id.iv_star_3)
        private val tv_title: TextView? = itemView.findViewById(R.id.tv_title)
        private val tv_content: TextView? = itemView.findViewById(R.id.tv_content)

        //數據值
        private val layout_value: LinearLayout? = itemView.findViewById(R.id.layout_value)
        private val tv_previous_value: TextView? = itemView.findViewById(R.id.tv_previous_value)
        private val tv_forecast_value: TextView? = itemView.findViewById(R.id.tv_forecast_value)
        private val tv_current_value: TextView? = itemView.findViewById(R.id.tv_current_value)

        //經濟狀況
        private val layout_status: LinearLayout? = itemView.findViewById(R.id.layout_status)
        private val view_status_less: LinearLayout? = itemView.findViewById(R.id.view_status_less)
        private val view_status_good: LinearLayout? = itemView.findViewById(R.id.view_status_good)
        private val view_status_bad: LinearLayout? = itemView.findViewById(R.id.view_status_bad)
        private val tv_status_good: TextView? = itemView.findViewById(R.id.tv_status_good)
        private val tv_status_bad: TextView? = itemView.findViewById(R.id.tv_status_bad)

        //分割線和提醒
        private val view_divider: View? = itemView.findViewById(R.id.view_divider)
        /**
         * Not private, and also captured by the reminder click lambdas, which rewrite its text and
         * listener after bind has returned.
         */
        val view_remind: LinearLayout? = itemView.findViewById(R.id.view_remind)
        val tv_remind: TextView? = itemView.findViewById(R.id.tv_remind)

        //cpi
        private val tv_cpi: TextView? = itemView.findViewById(R.id.tv_cpi)

        //央行利率
        private val tv_country: TextView? = itemView.findViewById(R.id.tv_country)
        private val tv_change_value: TextView? = itemView.findViewById(R.id.tv_change_value)


        /**
         * Binds a type 0 calendar row in cell_calendar_1: reminder state, flag, relevance stars,
         * time of day, title, previous, forecast and actual values, good or bad status, and a tap
         * that opens the interpretation page.
         */
        fun bind(model: JsonModel.Calendar) {
            // Runs first, and the trimmed title is the key later passed to checkEvent,
            // deleteEvent, addEvent and deleteEventList, so the same trimming must be used
            // wherever those are compared.
            initRemindAndDivider(model?.calendar_publish_datetime, model?.calendar_title?.trim()?.toString())
            (iv_flag!!.layoutParams as RelativeLayout.LayoutParams).topMargin = toDpInPx(42.0f, context)
            Glide.with(context)
                    .load(model.calendar_flag)
                    .into(iv_flag)

            // Star n takes color_star when relevance is at least n, otherwise color_txt_hint. For
            // example, relevance 2 colors stars 1 and 2 and greys star 3. A null relevance greys
            // all three.
            iv_star_1?.setColorFilter(ContextCompat.getColor(context, when {
                model.calendar_idx_relevance == null -> {
                    R.color.color_txt_hint
                }
                model.calendar_idx_relevance >= 1 -> {
                    R.color.color_star
                }
                else -> {
                    R.color.color_txt_hint
                }
            }))

            iv_star_2?.setColorFilter(ContextCompat.getColor(context, when {
                model.calendar_idx_relevance == null -> {
                    R.color.color_txt_hint
                }
                model.calendar_idx_relevance >= 2 -> {
                    R.color.color_star
                }
                else -> {
                    R.color.color_txt_hint
                }
            }))

            iv_star_3?.setColorFilter(ContextCompat.getColor(context, when {
                model.calendar_idx_relevance == null -> {
                    R.color.color_txt_hint
                }
                model.calendar_idx_relevance >= 3 -> {
                    R.color.color_star
                }
                else -> {
                    R.color.color_txt_hint
                }
            }))

            layout_date?.visibility = View.VISIBLE
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // The publish time must match yyyy-MM-dd HH:mm:ss in the device's default time zone; a
            // ParseException here propagates to onBindViewHolder, which then hides the row.
            val date = df.parse(model.calendar_publish_datetime)
            val timeFormat = SimpleDateFormat("HH:mm")
            tv_date?.text = timeFormat.format(date)

            tv_title?.visibility = View.GONE
            tv_content?.text = model.calendar_title
            // Only relevance exactly 3 turns the title and the actual value black; 0, 1, 2 or null
            // all use colorPrimary.
            tv_content?.setTextColor(
                    ContextCompat.getColor(context,
                            when (model.calendar_idx_relevance) {
                                3 -> {
                                    R.color.colorBlack
                                }
                                else -> {
                                    R.color.colorPrimary
                                }
                            }
                    )
            )
            tv_current_value?.setTextColor(
                    ContextCompat.getColor(context,
                            when (model.calendar_idx_relevance) {
                                3 -> {
                                    R.color.colorBlack
                                }
                                else -> {
                                    R.color.colorPrimary
                                }
                            }
                    )
            )
            layout_value?.visibility = View.VISIBLE
            // A null or empty previous or forecast shows "：--", and a missing actual value shows
            // the to-be-announced text, so no field is left blank.
            tv_previous_value?.text = when {
                model.calendar_previous_price == null || model.calendar_previous_price == "" -> {
                    "：--"
                }
                else -> {
                    "：" + model.calendar_previous_price
                }
            }
            tv_forecast_value?.text = when {
                model.calendar_survey_price == null || model.calendar_survey_price == "" -> {
                    "：--"
                }
                else -> {
                    "：" + model.calendar_survey_price
                }
            }
            tv_current_value?.text = when {
                model.calendar_actual_price == null || model.calendar_actual_price == "" -> {
                    "：" + context.getString(R.string.txt_to_be_announced)
                }
                else -> {
                    "：" + model.calendar_actual_price
                }
            }
            // calendar_res is read as pipe-separated parts: the text before the first "|" is the
            // good label and the text between the first and second "|" is the bad label. null,
            // empty and the neutral string hide the status block, and exactly "||" shows only the
            // less view.
            when (model.calendar_res) {
                null, "", "||中性" -> {
                    layout_status?.visibility = View.GONE
                }
                "||" -> {
                    layout_status?.visibility = View.VISIBLE
                    view_status_less?.visibility = View.VISIBLE
                    view_status_good?.visibility = View.GONE
                    view_status_bad?.visibility = View.GONE
                }
                else -> {
                    layout_status?.visibility = View.VISIBLE
                    view_status_less?.visibility = View.GONE

                    tv_status_good?.text = model?.calendar_res?.substringBefore("|")
                    tv_status_bad?.text = model?.calendar_res?.substringAfter("|")?.substringBefore("|")
                    // Each half is hidden when its text is empty. For example, "|weaker|" gives an
                    // empty good part, hidden, and "weaker" as the bad part, shown. "A|B|C" shows
                    // A and B and drops C.
                    view_status_good?.visibility = if (tv_status_good?.text.toString().isEmpty()) View.GONE else View.VISIBLE
                    view_status_bad?.visibility = if (tv_status_bad?.text.toString().isEmpty()) View.GONE else View.VISIBLE
                }
            }
            // Logs a guest or member click event carrying calendar_content, then opens the detail
            // page.
            itemView.clickWithTrigger {
                AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "calendar_article_click_visitor" else "calendar_article_click_member", bundleOf("detail" to model.calendar_content))
                // DetailWebActivity receives a nested Bundle under "intent_data" holding
                // intent_title and intent_content, not top-level extras.
                context.startActivity(Intent(context, DetailWebActivity::class.java).apply {
                    val bundle = Bundle()
                    bundle.putString("intent_title", context.getString(R.string.txt_Interpretation))
                    bundle.putString("intent_content", model.calendar_content)
                    putExtra("intent_data", bundle)
                })
            }
        }

        /**
         * Binds a central-bank rate row for type 3, tab 0 (cell_calendar_4); it sets no stars,
         * reminder or click action.
         */
        fun bind(model: JsonModel.CalendarBankRate) {
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            Glide.with(context)
                    .load(model.bankrate_flag)
                    .into(iv_flag!!)
            tv_country?.text = model.bankrate_country
            // Bank name and rate name are joined with no separator.
            tv_title?.text = model.bankrate_central_bank + model.bankrate_lilvname
            // Both publish times are parsed with seconds and shown as a date only, so a bad
            // timestamp throws and hides the row.
            tv_date?.text = dateFormat.format(df.parse(model.bankrate_publish_time))

            tv_current_value?.text = context.getString(R.string.txt_announce) + "：" + model.bankrate_actual_price
            tv_previous_value?.text = context.getString(R.string.txt_last_value) + "：" + model.bankrate_previous_price
            tv_change_value?.text = context.getString(R.string.txt_base_point_of_interest_rate) + "：" + model.bankrate_chgpoint
            // Compares the two strings exactly: "5.25" and "5.25" show keep-unchanged, while
            // "5.25" and "5.00" show "5.00". A formatting difference such as "5.0" against "5.00"
            // counts as a change.
            tv_date_1?.text = context.getString(R.string.txt_next_announce) + "：" + (if (model.bankrate_actual_price == model.bankrate_next_survey_price) context.getString(R.string.txt_keep_unchanged) else model.bankrate_next_survey_price)
            tv_date_2?.text = context.getString(R.string.txt_next_forecast) + "：" + dateFormat.format(df.parse(model.bankrate_next_publish_time))

            tv_cpi?.text = "CPI：" + model.bankrate_cpi
        }

        /**
         * Binds a calendar row for type 3 with a non-zero country tab, where type is
         * countryTabIndex. Tab 1 adds an announce label and time, tab 2 adds an announce-value
         * label, bare time and stars, and any other tab sets only title, previous and forecast. It
         * never calls initRemindAndDivider.
         */
        fun bind(model: JsonModel.Calendar, type: Int) {
            tv_title?.text = model.calendar_idx_desc_cn
            // Same fallbacks as the first bind, but the label comes before the colon, as in "last
            // value：--".
            val previousPrice = when {
                model.calendar_previous_price == null || model.calendar_previous_price == "" -> {
                    "--"
                }
                else -> {
                    model.calendar_previous_price
                }
            }

            val forecastPrice = when {
                model.calendar_survey_price == null || model.calendar_survey_price == "" -> {
                    "--"
                }
                else -> {
                    model.calendar_survey_price
                }
            }
            val currentPrice = when {
                model.calendar_actual_price == null || model.calendar_actual_price == "" -> {
                    context.getString(R.string.txt_to_be_announced)
                }
                else -> {
                    model.calendar_actual_price
                }
            }

            tv_previous_value?.text = context.getString(R.string.txt_last_value) + "：" + previousPrice
            tv_forecast_value?.text = context.getString(R.string.txt_forecast) + "：" + forecastPrice
            when (type) {
                1 -> {
                    tv_current_value?.text = context.getString(R.string.txt_announce) + "：" + currentPrice
                    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date = df.parse(model.calendar_publish_datetime)
                    // Shows date and minutes; seconds from the source are dropped.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                    tv_date?.text = context.getString(R.string.txt_announce_time) + "：" + dateFormat.format(date)
                }
                2 -> {
                    tv_current_value?.text = context.getString(R.string.txt_announce_value) + "：" + currentPrice
                    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date = df.parse(model.calendar_publish_datetime)
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                    tv_date?.text = dateFormat.format(date)
                    // Same star rule as the first bind: star n lit when relevance is at least n.
                    iv_star_1?.setColorFilter(ContextCompat.getColor(context, when {
                        model.calendar_idx_relevance == null -> {
                            R.color.color_txt_hint
                        }
                        model.calendar_idx_relevance >= 1 -> {
                            R.color.color_star
                        }
                        else -> {
                            R.color.color_txt_hint
                        }
                    }))
                    iv_star_2?.setColorFilter(ContextCompat.getColor(context, when {
                        model.calendar_idx_relevance == null -> {
                            R.color.color_txt_hint
                        }
                        model.calendar_idx_relevance >= 2 -> {
                            R.color.color_star
                        }
                        else -> {
                            R.color.color_txt_hint
                        }
                    }))
                    iv_star_3?.setColorFilter(ContextCompat.getColor(context, when {
                        model.calendar_idx_relevance == null -> {
                            R.color.color_txt_hint
                        }
                        model.calendar_idx_relevance >= 3 -> {
                            R.color.color_star
                        }
                        else -> {
                            R.color.color_txt_hint
                        }
                    }))
                }
            }
            // Same analytics event and detail page as the first bind, on every tab.
            itemView.clickWithTrigger() {
                AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "calendar_article_click_visitor" else "calendar_article_click_member", bundleOf("detail" to model.calendar_content))
                context.startActivity(Intent(context, DetailWebActivity::class.java).apply {
                    val bundle = Bundle()
                    bundle.putString("intent_title", context.getString(R.string.txt_Interpretation))
                    bundle.putString("intent_content", model.calendar_content)
                    putExtra("intent_data", bundle)
                })
            }
        }

        /**
         * Binds an event forecast row for request types 1 and 2; the layout is always
         * cell_calendar_1.
         */
        fun bind(model: JsonModel.CalendarEvent) {
            // The trimmed description is the reminder key for event rows, as the trimmed title is
            // for calendar rows.
            initRemindAndDivider(model?.forecast_publish_datetime, model?.forecast_desc?.trim()?.toString())
            Glide.with(context)
                    .load(model.forecast_flag)
                    .into(iv_flag!!)
            // Shows country and area joined by a single space, and sets it visible because
            // calendar rows hide it.
            tv_title?.visibility = View.VISIBLE
            tv_title?.text = model.forecast_country + " " + model.forecast_area
            tv_content?.text = model.forecast_desc
            tv_content?.setTextColor(
                    ContextCompat.getColor(context,
                            when (model.forecast_importance) {
                                3 -> {
                                    R.color.colorBlack
                                }
                                else -> {
                                    R.color.colorPrimary
                                }
                            }
                    )
            )
            // Event rows carry no values or status, so both blocks are hidden.
            layout_value?.visibility = View.GONE
            layout_status?.visibility = View.GONE
            // Type 1 shows time and importance stars, type 2 hides the date column; any other type
            // leaves both as the layout or earlier state had them.
            when (AnalysisCalendarFragment.reqCalendar.type) {
                1 -> {
                    (iv_flag!!.layoutParams as RelativeLayout.LayoutParams).topMargin = toDpInPx(34.0f, context)
                    // 是否要顯示日期
                    layout_date?.visibility = View.VISIBLE
                    // Only a flag of exactly "1" parses and shows the time, and any other value
                    // shows "--:--" without parsing.
                    if (model.forecast_time_flag == "1") {
                        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        val date = df.parse(model.forecast_publish_datetime)
                        val timeFormat = SimpleDateFormat("HH:mm")
                        tv_date?.text = timeFormat.format(date)
                    } else {
                        tv_date?.text = "--:--"
                    }
                    // Importance drives the stars with the same at-least-n rule as relevance on
                    // calendar rows.
                    iv_star_1?.setColorFilter(ContextCompat.getColor(context, when {
                        model.forecast_importance == null -> {
                            R.color.color_txt_hint
                        }
                        model.forecast_importance >= 1 -> {
                            R.color.color_star
                        }
                        else -> {
                            R.color.color_txt_hint
                        }
                    }))
                    iv_star_2?.setColorFilter(ContextCompat.getColor(context, when {
                        model.forecast_importance == null -> {
                            R.color.color_txt_hint
                        }
                        model.forecast_importance >= 2 -> {
                            R.color.color_star
                        }
                        else -> {
                            R.color.color_txt_hint
                        }
                    }))
                    iv_star_3?.setColorFilter(ContextCompat.getColor(context, when {
                        model.forecast_importance == null -> {
                            R.color.color_txt_hint
                        }
                        model.forecast_importance >= 3 -> {
                            R.color.color_star
                        }
                        else -> {
                            R.color.color_txt_hint
                        }
                    }))
                }
                2 -> {
                    (iv_flag!!.layoutParams as RelativeLayout.LayoutParams).topMargin = toDpInPx(18.0f, context)
                    // 不用顯示日期
                    layout_date?.visibility = View.GONE
                    // Runs after initRemindAndDivider and overrides the button it may have shown;
                    // the divider keeps whatever that call set.
                    view_remind?.visibility = View.GONE
                }
            }
            // Passes an empty action, so a tap on an event row starts nothing of its own.
            itemView.clickWithTrigger() { }
        }

        /**
         * Sets the divider and reminder button from the row's day compared with today. A future
         * day shows the button, today shows it on one side of dividerIndex plus the divider at
         * dividerIndex, and a past day hides both. The button either offers deletion of an
         * existing event or offers to add one.
         */
        private fun initRemindAndDivider(dateStr: String?, title: String?) {
            // Only when both values are empty does it hide and stop; with just one empty it
            // carries on, and a missing title then fails at the !! below.
            if (dateStr.isNullOrEmpty() && title.isNullOrEmpty()) {
                view_divider?.visibility = View.GONE
                view_remind?.visibility = View.GONE
                return
            }
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = df.parse(dateStr)
            if (date != null) {
                val dateFormat = SimpleDateFormat("yyyyMMdd")
                // yyyyMMdd as an integer, so plain integer comparison with todayInt follows
                // calendar order.
                val formatDate = dateFormat.format(date).toInt()
                when {
                    // Future days always show the button and never the divider.
                    formatDate > todayInt -> {
                        //相應時間顯示提醒按鈕和顯示
                        if (CalendarReminderUtils.checkEvent(context, title!!) && !AnalysisCalendarFragment.deleteEventList.contains(title)) {
                            // The cancel state needs checkEvent to find the title and the title to
                            // be absent from deleteEventList, so a deletion recorded there wins
                            // even if checkEvent still finds the event.
                            tv_remind?.text = context.getString(R.string.cancel)
                            view_remind?.clickWithTrigger{
                                val message = context.getString(R.string.txt_delete_event_reminder) + "？"
                                val positive = context.getString(R.string.txt_delete)
                                val negative = context.getString(R.string.cancel)
                                AlertDialog.Builder(context).setMessage(message).apply {
                                    setPositiveButton(positive) { _, _ ->
                                        val result = if (CalendarReminderUtils.deleteEvent(context, title)) {
                                            // After a successful delete the title is recorded, the
                                            // button reads remind again and its listener is
                                            // cleared, so taps do nothing until the row is bound
                                            // again. A failed delete only shows a toast.
                                            AnalysisCalendarFragment.deleteEventList.add(title)
                                            tv_remind?.text = context.getString(R.string.txt_remind)
                                            view_remind?.setOnClickListener(null)
                                            context.getString(R.string.txt_delete_success) + "！"
                                        } else {
                                            context.getString(R.string.txt_delete_fail) + "！"
                                        }
                                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
                                    }

                                    // The neutral button only dismisses the dialog.
                                    setNeutralButton(negative) { _, _ -> }
                                }.create().show()
                            }
                        } else {
                            tv_remind?.text = context.getString(R.string.txt_remind)
                            view_remind?.clickWithTrigger{
                                // Both read and write calendar permissions must be held before an
                                // event is added.
                                val permission = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                                if (XXPermissions.isGrantedPermission(context, permission)) {
                                    // Sets the fragment's refresh flag and clears the title from
                                    // deleteEventList before adding, so a later bind can show
                                    // cancel again.
                                    AnalysisCalendarFragment.refresh = true
                                    AnalysisCalendarFragment.deleteEventList.remove(title)
                                    CalendarReminderUtils.addEvent(context, dateStr, title)
                                } else {
                                    // The request time, used below to time how fast a denial comes
                                    // back.
                                    val time = Date().time
                                    XXPermissions.with(context)
                                            .permission(permission)
                                            .request(object : OnPermissionCallback {
                                                override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                                                    // A partial grant, where all is false, adds nothing.
                                                    if (all) {
                                                        AnalysisCalendarFragment.refresh = true
                                                        AnalysisCalendarFragment.deleteEventList.remove(title)
                                                        CalendarReminderUtils.addEvent(context, dateStr, title)
                                                    }
                                                }

                                                override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                                                    super.onDenied(permissions, never)
                                                    val currentTime = Date().time
                                                    // The permanent-denial dialog appears only when
                                                    // never is true and the denial arrives under 800 ms
                                                    // after the request.
                                                    if (currentTime - time < 800 && never) {
                                                        PermissionsUtils.permanentDeniedDialog(context, context.getString(R.string.txt_calendar_permission))
                                                    }
                                                }
                                            })
                                }
                            }
                        }
                        // Future rows never show the divider and always show the button.
                        view_divider?.visibility = View.GONE
                        view_remind?.visibility = View.VISIBLE
                    }
                    // Today's rows build the button exactly as future rows do; only the visibility
                    // rules after it differ.
                    formatDate == todayInt -> {
                        //相應時間顯示提醒按鈕和顯示分割線
                        if (CalendarReminderUtils.checkEvent(context, title!!) && !AnalysisCalendarFragment.deleteEventList.contains(title)) {
                            tv_remind?.text = context.getString(R.string.cancel)
                            view_remind?.clickWithTrigger{
                                val message = context.getString(R.string.txt_delete_event_reminder) + "？"
                                val positive = context.getString(R.string.txt_delete)
                                val negative = context.getString(R.string.cancel)
                                AlertDialog.Builder(context).setMessage(message).apply {
                                    setPositiveButton(positive) { _, _ ->
                                        val result = if (CalendarReminderUtils.deleteEvent(context, title)) {
                                            AnalysisCalendarFragment.deleteEventList.add(title)
                                            tv_remind?.text = context.getString(R.string.txt_remind)
                                            view_remind?.setOnClickListener(null)
                                            context.getString(R.string.txt_delete_success) + "！"
                                        } else {
                                            context.getString(R.string.txt_delete_fail) + "！"
                                        }
                                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
                                    }

                                    setNeutralButton(negative) { _, _ -> }
                                }.create().show()
                            }
                        } else {
                            tv_remind?.text = context.getString(R.string.txt_remind)
                            view_remind?.clickWithTrigger{
                                val permission = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                                if (XXPermissions.isGrantedPermission(context, permission)) {
                                    AnalysisCalendarFragment.refresh = true
                                    AnalysisCalendarFragment.deleteEventList.remove(title)
                                    CalendarReminderUtils.addEvent(context, dateStr, title)
                                } else {
                                    val time = Date().time
                                    XXPermissions.with(context)
                                            .permission(permission)
                                            .request(object : OnPermissionCallback {
                                                override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                                                    if (all) {
                                                        AnalysisCalendarFragment.refresh = true
                                                        AnalysisCalendarFragment.deleteEventList.remove(title)
                                                        CalendarReminderUtils.addEvent(context, dateStr, title)
                                                    }
                                                }

                                                override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                                                    super.onDenied(permissions, never)
                                                    val currentTime = Date().time
                                                    if (currentTime - time < 800 && never) {
                                                        PermissionsUtils.permanentDeniedDialog(context, context.getString(R.string.txt_calendar_permission))
                                                    }
                                                }
                                            })
                                }
                            }
                        }
                        // Only the row whose position equals dividerIndex shows the divider. With
                        // dividerIndex 2, only position 2 gets it, and a dividerIndex equal to the
                        // row count puts it on no row.
                        view_divider?.visibility = if (layoutPosition == dividerIndex) View.VISIBLE else View.GONE
                        // With asc and dividerIndex 2, positions 0 and 1 hide the button and
                        // positions 2 and later show it. With desc and dividerIndex 3, positions 0
                        // to 2 show it. Any other order leaves the button's visibility as it was.
                        when(AnalysisCalendarFragment.reqCalendar.order) {
                            "asc" -> {
                                view_remind?.visibility = if (layoutPosition >= dividerIndex) View.VISIBLE else View.GONE
                            }
                            "desc" -> {
                                view_remind?.visibility = if (layoutPosition >= dividerIndex) View.GONE else View.VISIBLE
                            }
                        }
                    }
                    // Past days show neither the divider nor the button.
                    formatDate < todayInt -> {
                        //不用顯示分割線以及提醒按鈕
                        view_divider?.visibility = View.GONE
                        view_remind?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The value is today's date as yyyyMMdd read as an integer, so integer comparison with the
     * row's date follows calendar order. For example, month 3 and day 7 make the last four digits
     * 0307. It is computed again each time it is read.
     */
    private val todayInt: Int get() = run {
        // Each part calls Calendar.getInstance separately, and the zero padding keeps every value
        // at eight digits.
        val year = String.format("%04d", Calendar.getInstance().get(Calendar.YEAR))
        val month = String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1)
        val day = String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        "$year$month$day".toInt()
    }

    /**
     * Count of leading rows before the first row that stops the scan in initDividerIndex. It is
     * read during binding by initRemindAndDivider and stays stale until initDividerIndex runs
     * again.
     */
    private var dividerIndex = 0

    /**
     * Resets dividerIndex to 0 and counts rows from the start until one passes the time test: for
     * type 0 asc, the first still in the future, for desc, the first already past; for types 1 and
     * 2, the first in the future. For example, asc rows at 09:00, 10:00 and 14:00 with the clock
     * at 12:00 give 2. Type 3 keeps 0.
     */
    fun initDividerIndex() {
        dividerIndex = 0
        when (AnalysisCalendarFragment.reqCalendar.type) {
            0 -> {
                // Counts in the map's values iteration order, which must match position order for
                // dividerIndex to line up with layoutPosition.
                AnalysisCalendarFragment.calendarModels?.values?.forEach {
                    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date: Date? = format.parse(it.calendar_publish_datetime)
                    when(AnalysisCalendarFragment.reqCalendar.order) {
                        "asc" -> {
                            if (date != null && System.currentTimeMillis() < date.time) {
                                // A non-local return out of the inline forEach ends
                                // initDividerIndex itself, leaving dividerIndex at the count so
                                // far. If no row stops the scan, it equals the row count.
                                return
                            }
                        }
                        "desc" -> {
                            if (date != null && System.currentTimeMillis() > date.time) {
                                return
                            }
                        }
                    }
                    // Rows with a null date, or any order other than asc or desc, never stop the
                    // scan and are counted.
                    dividerIndex++
                }
            }
            1, 2 -> {
                // Event types ignore the order and always stop at the first future row.
                AnalysisCalendarFragment.eventModels?.values?.forEach {
                    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date: Date? = format.parse(it.forecast_publish_datetime)
                    if (date != null && System.currentTimeMillis() < date.time) {
                        return
                    }
                    dividerIndex++
                }
            }
        }
    }

    /**
     * Type 0 counts calendarModels and types 1 and 2 count eventModels. Type 3 counts
     * bankRateModels on tab 0 and calendarModels on other tabs. A missing map or an unknown type
     * gives 0 rows.
     */
    override fun getItemCount(): Int {
        return when (AnalysisCalendarFragment.reqCalendar.type) {
            0 -> {
                AnalysisCalendarFragment.calendarModels?.size ?: 0
            }
            1, 2 -> {
                AnalysisCalendarFragment.eventModels?.size ?: 0
            }
            3 -> {
                when (AnalysisCalendarFragment.instance?.countryTabIndex) {
                    0 -> {
                        AnalysisCalendarFragment.bankRateModels?.size ?: 0
                    }
                    else -> {
                         AnalysisCalendarFragment.calendarModels?.size ?: 0
                    }
                }
            }
            else -> 0
        }

    }

    /**
     * Builds a distinct view type for each position by joining a prefix and the position as
     * digits, so the pool only reuses a holder for the same position. For example, type 3 on tab 1
     * at position 5 gives 315, and other types at position 7 give 17.
     */
    override fun getItemViewType(position: Int): Int {
        val type = if (AnalysisCalendarFragment.reqCalendar.type == 3) {
            "3" + (AnalysisCalendarFragment.instance?.countryTabIndex)
        } else {
            "1"
        }
        return "${type}$position".toInt()
    }

    /**
     * The id is simply the position, so it follows the row's place, not its data.
     */
    override fun getItemId(position: Int): Long = position.toLong()


    /**
     * viewType is not decoded; the layout is chosen again from the current request type and tab.
     * Type 3 uses cell_calendar_4, _2 or _3 for tabs 0, 1 and 2, and everything else uses
     * cell_calendar_1.
     */
    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): ViewHolder {
        when (AnalysisCalendarFragment.reqCalendar.type) {
            3 -> {
                when (AnalysisCalendarFragment.instance?.countryTabIndex) {
                    0 -> {
                        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_calendar_4, parent, false))
                    }
                    1 -> {
                        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_calendar_2, parent, false))
                    }
                    2 -> {
                        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_calendar_3, parent, false))
                    }
                    else -> {
                        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_calendar_1, parent, false))
                    }
                }
            }
            else -> {
                return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_calendar_1, parent, false))
            }
        }
    }

    /**
     * Picks the model map and bind overload by the same type and tab rules as getItemCount. The !!
     * lookups assume an entry exists for every position below the count.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Restores visibility first because an earlier failed bind on this holder may have
            // hidden it.
            holder.itemView.visibility = View.VISIBLE
            val  type = AnalysisCalendarFragment.reqCalendar.type
            when (type) {
                0 -> {
                    holder.bind(AnalysisCalendarFragment.calendarModels!![position]!!)
                }
                1, 2 -> {
                    holder.bind(AnalysisCalendarFragment.eventModels!![position]!!)
                }
                3 -> {
                    when (AnalysisCalendarFragment.instance?.countryTabIndex) {
                        0 -> {
                            holder.bind(AnalysisCalendarFragment.bankRateModels!![position]!!)
                        }
                        else -> {
                            holder.bind(AnalysisCalendarFragment.calendarModels!![position]!!, AnalysisCalendarFragment.instance?.countryTabIndex!!)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from a missing model, a bad timestamp or a null view hides the row
            // instead of crashing the list.
            holder.itemView.visibility = View.GONE
        }
    }

}
