/*
 * Feeds a RecyclerView with a paged list of quick-news items from a CMS service, stored in a
 * LinkedHashMap keyed by adapter position. requestServer either replaces the map ("refresh") or
 * appends the next page of 10 ("loadMore"). It then notifies the list and posts the state string
 * over EventBus so listeners can end their loading indicators. Each row's view type encodes both
 * the layout choice and the position, and ViewHolder.bind fills the title, time, stars, values and
 * analysis strip. The shared dateStr tracks the day last pushed to the fragment's date header, and
 * it is updated on refresh and whenever a row leaves the window.
 */
package com.jaltanor.android.controller.adapter.analysis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.DetailWebActivity
import com.jaltanor.android.controller.fragment.analysis.AnalysisRapidNewsFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.setUnderline
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RapidNewsAdapter(val context: Context) : RecyclerView.Adapter<RapidNewsAdapter.ViewHolder>() {

    /**
     * Keys are expected to run 0..size-1 in order, because bind and initDateTextView look items up
     * by adapter position.
     */
    var models: LinkedHashMap<Int, JsonModel.NewsFeed>? = null
    /**
     * Holds the yyyy-MM-dd prefix of the last date sent to the fragment header, and stays empty
     * until the first push.
     */
    private var dateStr = ""

    /**
     * For any state other than "refresh" or "loadMore", the request is still made from offset 0,
     * but the callbacks leave models untouched and only notify and post.
     */
    fun requestServer(state: String) {
        // The page offset is 0 for a refresh and the current item count for loadMore, so 20 loaded
        // items request items 20..29.
        var pageStart = 0
        if (state == "loadMore") {
            if (models != null && models!!.size != 0) {
                pageStart = models!!.size
            }
        }
        // The callback runs asynchronously, so overlapping calls can complete in any order.
        APIUtils.getCmsSiteService()
            .getRapidNews(pageStart, 10, UserDataUtils.model().lang)
            .enqueue(object : Callback<LinkedHashMap<Int, JsonModel.NewsFeed>> {
                override fun onResponse(call: Call<LinkedHashMap<Int, JsonModel.NewsFeed>>, response: Response<LinkedHashMap<Int, JsonModel.NewsFeed>>) {
                    if (state == "refresh") {
                        // A refresh replaces the whole map, and a null body leaves models null,
                        // which getItemCount turns into zero rows.
                        models = response.body()
                        // The header changes only if item 0 falls on a different day than the one
                        // already in dateStr.
                        initDateTextView(0)
                    } else if (state == "loadMore") {
                        // Server keys are ignored and each returned item is re-keyed to the next
                        // free index, so 10 existing items plus a page of 10 produce keys 10..19.
                        if (response.body() != null) { if (models == null) models = LinkedHashMap(); for (model in response.body()!!.values) models!![models!!.size] = model }
                    }
                    notifyDataSetChanged()

                    // The post comes after notifyDataSetChanged, so listeners ending their spinner
                    // see the updated list.
                    EventBus.getDefault().post(state)
                }

                override fun onFailure(call: Call<LinkedHashMap<Int, JsonModel.NewsFeed>>, t: Throwable) {
                    if (state == "refresh") {
                        // A failed refresh empties the list, while a failed loadMore keeps the
                        // items already loaded.
                        models = null
                    }
                    notifyDataSetChanged()

                    //失敗，結束刷新
                    EventBus.getDefault().post(state)
                    // This event is separate from the state event, so an error can be reported
                    // independently of stopping the loading indicator.
                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        // Each row leaving the window pushes its own day to the header, so the header follows the
        // rows as they scroll past.
        initDateTextView(holder.layoutPosition)

        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Returns early without touching the header when the item is missing, has no date, or belongs
     * to the day already shown.
     */
    internal fun initDateTextView(position: Int) {
        val date = models?.get(position)?.news_publish_datetime
        //判斷與之前是否為同一天

        if (date.isNullOrEmpty()) return
        // The same-day check tests whether the item's datetime string contains the stored
        // yyyy-MM-dd prefix.
        if (date.contains(dateStr) && dateStr.isNotEmpty()) return

        // The first 10 characters are the date part of the "yyyy-MM-dd HH:mm:ss" pattern parsed
        // below.
        dateStr = date.substring(0, 10)

        val calendar = Calendar.getInstance()
        // parse requires this exact pattern, and a non-matching string throws ParseException to
        // the caller.
        calendar.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date)
        // Maps Calendar's weekday constant to the weekday label used in the header, and any other
        // value leaves the header unchanged.
        val dayOfWeek = when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> "星期日"
            Calendar.MONDAY -> "星期一"
            Calendar.TUESDAY -> "星期二"
            Calendar.WEDNESDAY -> "星期三"
            Calendar.THURSDAY -> "星期四"
            Calendar.FRIDAY -> "星期五"
            Calendar.SATURDAY -> "星期六"
            else -> return
        }



        // The header is reached through the fragment's static instance, which must exist before a
        // refresh response arrives or a row detaches.
        AnalysisRapidNewsFragment.instance.initDateTextView("$dateStr $dayOfWeek")
    }

    //樣式
    override fun getItemViewType(position: Int): Int {
        // The type is the digit "1" for rows without a country or "2" for rows with one, followed
        // by the position digits, so position 12 with a country gives 212. Every position
        // therefore gets its own type.
        return if (models!![position]?.news_country == null) {
            ("1" + position).toInt()
        } else {
            ("2" + position).toInt()
        }
    }

    //size
    override fun getItemCount(): Int {
        return if (models != null) {
            models!!.size
        } else {
            0
        }
    }

    //init
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The first character recovers the layout choice, and the position digits are ignored.
        val newsFeedType = viewType.toString().substring(0, 1)

        return if (newsFeedType == "1") {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_newsfeed_1, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_newsfeed_2, parent, false)
            ViewHolder(view)
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    /**
     * Any exception while binding, such as a missing item or an unparsable date, hides the row
     * instead of propagating.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Visibility is reset first because an earlier failed bind of this holder may have
            // left it GONE.
            holder.itemView.visibility = View.VISIBLE
            holder.bind(models!![position]!!)

        } catch (e: Exception) {
            //下架畫面
            holder.itemView.visibility = View.GONE
        }
    }

    /**
     * Both layouts share this holder, and a view missing from a layout comes back null from
     * findViewById, hence the safe calls below.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //單純文字
        val tv_date = itemView.findViewById<TextView>(R.id.tv_date)
        val tv_content = itemView.findViewById<TextView>(R.id.tv_content)

        //有國旗
        val iv_flag = itemView.findViewById<ImageView>(R.id.iv_flag)
        val iv_star_1 = itemView.findViewById<ImageView>(R.id.iv_star_1)
        val iv_star_2 = itemView.findViewById<ImageView>(R.id.iv_star_2)
        val iv_star_3 = itemView.findViewById<ImageView>(R.id.iv_star_3)
        val tv_previous_value = itemView.findViewById<TextView>(R.id.tv_previous_value)
        val tv_forecast_value = itemView.findViewById<TextView>(R.id.tv_forecast_value)
        val tv_current_value = itemView.findViewById<TextView>(R.id.tv_current_value)
        val layout_status = itemView.findViewById<LinearLayout>(R.id.layout_status)
        val view_status_less = itemView.findViewById<LinearLayout>(R.id.view_status_less)
        val view_status_good = itemView.findViewById<LinearLayout>(R.id.view_status_good)
        val view_status_bad = itemView.findViewById<LinearLayout>(R.id.view_status_bad)
        val tv_status_good = itemView.findViewById<TextView>(R.id.tv_status_good)
        val tv_status_bad = itemView.findViewById<TextView>(R.id.tv_status_bad)

        //全部
        val tv_more = itemView.findViewById<TextView>(R.id.tv_more)


        fun bind(model: JsonModel.NewsFeed) {
            //日期
            val _dateStr = model.news_publish_datetime
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // A malformed date throws here and is caught by onBindViewHolder, which hides the row.
            val date = dateFormat.parse(_dateStr)

            //重要性(顏色)
            val important = model.news_important_level

            //標題
            tv_content?.run {
                text = model.news_title

                // Only importance level 3 turns the title black, while every other level,
                // including null, uses the primary color.
                setTextColor(
                    ContextCompat.getColor(this@RapidNewsAdapter.context, if (important != null && important == 3) {
                        R.color.colorBlack
                    } else {
                        R.color.colorPrimary
                    })
                )
            }

            //查看全部
            tv_more?.setUnderline()
            // The "show all" link appears only when news_is_short is 0 and content is non-empty,
            // which matches the click guard below.
            tv_more?.visibility = if (model.news_is_short != null && model.news_is_short == 0 && model.news_content.isNullOrEmpty().not()) View.VISIBLE else View.GONE


            //onClick
            itemView.clickWithTrigger {
                //判斷是否為短消息
                if (model.news_is_short == null || model.news_is_short != 0) return@clickWithTrigger

                //判斷內容
                if (model.news_content != null && model.news_content!!.isNotEmpty()) {
                    // Guests and members log different event names, each carrying the content as
                    // "detail".
                    if (UserDataUtils.isGuest()) {
                        //訪客
                        AnalyticsUtils.onEvent("quick_news_click_visitor", bundleOf(
                            "detail" to model.news_content
                        ))
                    } else {
                        //會員
                        AnalyticsUtils.onEvent("quick_news_click_member", bundleOf(
                            "detail" to model.news_content
                        ))
                    }

                    // Opens DetailWebActivity with all extras nested in one bundle under
                    // "intent_data", and share text is added only when share_title is non-empty,
                    // formatted as title, newline, URL.
                    context.run {
                        val intent = Intent(this, DetailWebActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("intent_title", this.getString(R.string.txt_solution))
                        bundle.putString("intent_content", model.news_content)
                        if (model.share_title != null && model.share_title!!.isNotEmpty()) {
                            bundle.putString("share_content", model.share_title + "\n" + model.share_url)
                        }
                        intent.putExtra("intent_data", bundle)
                        startActivity(intent)
                    }
                }
            }


            //日期/數值
            when (itemViewType.toString().substring(0, 1)) {
                "1" -> {
                    // Type-1 rows show the time with seconds, while type-2 rows show hours and
                    // minutes only.
                    tv_date?.text = SimpleDateFormat("HH:mm:ss").format(date)
                }
                "2" -> {
                    tv_date?.text = SimpleDateFormat("HH:mm").format(date)

                    //顏色
                    tv_current_value?.run {
                        setTextColor(
                            ContextCompat.getColor(this@RapidNewsAdapter.context, if (important != null && important == 3) {
                                R.color.colorBlack
                            } else {
                                R.color.colorPrimary
                            })
                        )
                    }

                    //國旗
                    Glide.with(context).load(model.news_flag).into(iv_flag!!)

                    //重要性
                    iv_star_1?.setColorFilter(ContextCompat.getColor(context, if (important != null && important >= 1) R.color.color_star else R.color.color_txt_hint))
                    // Stars light up to the importance level, so level 2 colours the first two
                    // stars and leaves the third in the hint colour.
                    iv_star_2?.setColorFilter(ContextCompat.getColor(context, if (important != null && important >= 2) R.color.color_star else R.color.color_txt_hint))
                    iv_star_3?.setColorFilter(ContextCompat.getColor(context, if (important != null && important >= 3) R.color.color_star else R.color.color_txt_hint))

                    //前值、預期、公布
                    model.news_previous_value.run {
                        // Empty previous and forecast values show a dash, and an empty current
                        // value shows the to-be-announced text.
                        tv_previous_value?.text = if (this == null || this == "") "：--" else "：${model.news_previous_value}"
                    }
                    model.news_forecast_value.run {
                        tv_forecast_value?.text = if (this == null || this == "") "：--" else "：${model.news_forecast_value}"
                    }
                    model.news_current_value.run {
                        tv_current_value?.text = if (this == null || this == "") "：${context.getString(R.string.txt_to_be_announced)}" else "：${model.news_current_value}"
                    }

                    //消息判斷
                    model.news_analysis.run {
                        // news_analysis holds pipe-separated good and bad parts, and each return
                        // here exits bind entirely.
                        when (this) {
                            "", "||中性", null -> {
                                layout_status?.visibility = View.GONE
                                return
                            }
                            "||" -> {
                                layout_status?.visibility = View.VISIBLE
                                view_status_less?.visibility = View.VISIBLE
                                view_status_good?.visibility = View.GONE
                                view_status_bad?.visibility = View.GONE
                                return
                            }
                        }


                        layout_status?.visibility = View.VISIBLE
                        view_status_less?.visibility = View.GONE


                        //好消息
                        tv_status_good?.text = this.substringBefore("|")
                        //壞消息
                        tv_status_bad?.text = this.substringAfter("|").substringBefore("|")

                        //判斷是否隱藏
                        view_status_good?.visibility = if (tv_status_good?.text?.toString()?.isEmpty() == true) View.GONE else View.VISIBLE
                        // Each side is shown only when non-empty, so "|B|" shows only the bad view
                        // with B. Input without a pipe puts the whole string in both views,
                        // because substringAfter returns the full string when the delimiter is
                        // missing.
                        view_status_bad?.visibility = if (tv_status_bad?.text?.toString()?.isEmpty() == true) View.GONE else View.VISIBLE

                    }
                }
            }
        }
    }
}
