/*
 * Backs a RecyclerView of calendar rows typed as CalendarItem and bound by UsHolder.
 */
package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import calendar.UsHolder

import com.jaltanor.android.model.JsonModel

import java.util.ArrayList

class QuotesCalendarUSAdapter(val context: Context):RecyclerView.Adapter<UsHolder>() {
    /**
     * While null, getItemCount reports zero rows.
     */
    var items: ArrayList<JsonModel.CalendarItem>? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: UsHolder, position: Int) {
        try{
            holder.itemView.visibility = View.VISIBLE
            // Exceptions from bind are printed and the row is hidden, so one bad item does not
            // stop the list from drawing.
            holder.bind(position)
        }catch (e: Exception){
            e.printStackTrace()
            holder.itemView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UsHolder {
        return UsHolder(this, parent)
    }

}
