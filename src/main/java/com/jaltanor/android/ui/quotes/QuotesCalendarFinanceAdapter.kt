/*
 * Shows finance calendar rows in a RecyclerView. It also holds a filtered list, a selection list,
 * a filter flag and a creation-time key that this class itself never reads, and rows are counted
 * from items only.
 */
package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import calendar.FinanceHolder

import com.jaltanor.android.model.JsonModel

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class QuotesCalendarFinanceAdapter(val context: Context):RecyclerView.Adapter<FinanceHolder>() {
    var items: ArrayList<JsonModel.CalendarItem>? = null

    /**
     * Fixed when the adapter is built: the minute of creation as a yyyyMMddHHmm Long that compares
     * as a number. It does not advance while the adapter lives.
     */
    val currentTimeKey = SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(Date()).toLong()
    var filteredItems = ArrayList<JsonModel.CalendarItem>()

    val selectedItems = ArrayList<JsonModel.CalendarItem>()

    var filterEnabled = false

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: FinanceHolder, position: Int) {
        try{
            holder.itemView.visibility = View.VISIBLE
            // If binding throws, the stack trace is printed and the row is collapsed to GONE; the
            // next successful bind on this holder shows it again.
            holder.bind(position)
        }catch (e: Exception){
            e.printStackTrace()
            holder.itemView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FinanceHolder {
        return FinanceHolder(this, parent)
    }

}
