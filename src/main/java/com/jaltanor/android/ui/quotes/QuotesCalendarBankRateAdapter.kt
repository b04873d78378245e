/*
 * Feeds a RecyclerView with bank-rate rows. The row count comes from the nullable items list, and
 * each BankRateHolder is built with this adapter and given only a position when bound.
 */
package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import calendar.BankRateHolder

import com.jaltanor.android.model.JsonModel

import java.util.ArrayList

class QuotesCalendarBankRateAdapter(val context: Context):RecyclerView.Adapter<BankRateHolder>() {
    /**
     * Null until a caller assigns it, and while null the list shows no rows; a new list appears
     * only after the adapter is notified.
     */
    var items: ArrayList<JsonModel.CalendarBankRateItem>? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: BankRateHolder, position: Int) {
        try{
            // Visibility is reset first because holders are recycled, so a row hidden after an
            // earlier failed bind would otherwise stay GONE for its next item.
            holder.itemView.visibility = View.VISIBLE
            holder.bind(position)
        }catch (e: Exception){
            e.printStackTrace()
            holder.itemView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BankRateHolder {
        return BankRateHolder(this, parent)
    }

}
