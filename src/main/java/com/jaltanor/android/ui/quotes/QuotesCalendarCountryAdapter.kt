/*
 * Backs a RecyclerView of per-country calendar rows and can start the request that fills them. A
 * row whose bind throws is hidden instead of breaking the list.
 */
package com.jaltanor.android.ui.quotes

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import calendar.CountryHolder
import calendar.CountryCalendarCallback

import com.jaltanor.android.model.JsonModel

import prefs.AppPrefs

import api.ApiClient

import java.util.ArrayList

class QuotesCalendarCountryAdapter(val context: Context):RecyclerView.Adapter<CountryHolder>() {
    var items: ArrayList<JsonModel.CalendarItem>? = null

    /**
     * Returns as soon as the call is enqueued. The callback receives this adapter and actionType,
     * so any change to items happens there, using the language AppPrefs reports at call time.
     */
    fun requestCalendar(actionType: String, countryCode: String){
        ApiClient.getService(null, null, 7).getCountryCalendar(countryCode, AppPrefs.getCurrentLanguage(null)).enqueue(CountryCalendarCallback(this, actionType))
    }
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: CountryHolder, position: Int) {
        try{
            // Visibility is set before binding because a recycled holder may still be GONE from a
            // previous failure.
            holder.itemView.visibility = View.VISIBLE
            holder.bind(position)
        }catch (e: Exception){
            e.printStackTrace()
            holder.itemView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
        return CountryHolder(this, parent)
    }

}
