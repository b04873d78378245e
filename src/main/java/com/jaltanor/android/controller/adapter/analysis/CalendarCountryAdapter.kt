/*
 * Lists the countries for the analysis calendar and marks the selected one. Both the country list
 * and the selected index are held as shared state on AnalysisCalendarFragment rather than in this
 * adapter. Tapping a row stores its position as the new selection, redraws every row so only that
 * one is highlighted, and asks the fragment's current instance to request calendar data again.
 */
package com.jaltanor.android.controller.adapter.analysis

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jaltanor.android.R
import com.jaltanor.android.controller.fragment.analysis.AnalysisCalendarFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel

class CalendarCountryAdapter(private val context: Context) : RecyclerView.Adapter<CalendarCountryAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        // The list is read from the fragment on each call, so a null list shows no rows.
        return AnalysisCalendarFragment.countryModels?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cell_calendar_country, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null list or a bad position hides the row rather than crashing.
        try {
            holder.itemView.visibility = View.VISIBLE

            val model = AnalysisCalendarFragment.countryModels!![position]
            holder.bind(model)
        } catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val view_select_bar: View = itemView.findViewById(R.id.view_select_bar)
        private val iv_flag: ImageView = itemView.findViewById(R.id.iv_flag)
        private val tv_title: TextView = itemView.findViewById(R.id.tv_title)

        fun bind(model: JsonModel.CalendarCountry) {
            Glide.with(context).load(model.flag).into(iv_flag)
            tv_title.text = model.country_cn

            // Selection is matched by adapter position, so the highlight follows the stored index,
            // not a particular country. If countryModels changes without countryIndex being reset,
            // whatever row now sits at that index is highlighted.
            if (AnalysisCalendarFragment.countryIndex == adapterPosition) {
                itemView.background = ContextCompat.getDrawable(context, android.R.color.white)
                view_select_bar.visibility = View.VISIBLE
                tv_title.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            } else {
                itemView.background = ContextCompat.getDrawable(context, R.color.color_normal_bg)
                view_select_bar.visibility = View.GONE
                tv_title.setTextColor(ContextCompat.getColor(context, R.color.color_txt_hint))
            }

            itemView.clickWithTrigger {
                // The index is stored before redrawing and requesting, so both the rebind and the
                // new request see the new selection. If instance is null, the highlight still
                // moves but no request is made.
                AnalysisCalendarFragment.countryIndex = adapterPosition
                notifyDataSetChanged()
                AnalysisCalendarFragment.instance?.initReqCalendar()
            }
        }
    }

}
