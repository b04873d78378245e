/*
 * Shows holiday rows, typed as CalendarEventItem, in a RecyclerView. The row count follows the
 * nullable items list.
 */
package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import calendar.HolidayHolder

import com.jaltanor.android.model.JsonModel

import java.util.ArrayList

class QuotesCalendarHolidayAdapter(val context: Context):RecyclerView.Adapter<HolidayHolder>() {
    /**
     * Null means zero rows; the list is read through getItemCount only.
     */
    var items: ArrayList<JsonModel.CalendarEventItem>? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: HolidayHolder, position: Int) {
        try{
            holder.itemView.visibility = View.VISIBLE
            // A failing bind hides the row; the visibility reset above undoes that for the next
            // item.
            holder.bind(position)
        }catch (e: Exception){
            e.printStackTrace()
            holder.itemView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolidayHolder {
        return HolidayHolder(this, parent)
    }

}
