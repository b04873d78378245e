/*
 * Shows the static country list as filterable rows, each with the country's name and a flag
 * drawable looked up by resource name. init takes countryInfo from static data, copies the
 * non-null names into realNameList and calls setFilter, which fills nameList with the rows on
 * screen. Binding a row sets its click, text and flag, and a click reports the name with that
 * country's position in countryInfo. setListener must be called before the first view holder is
 * created.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.widget.SpinnerTextView
import java.util.Locale

class SpinnerCountryAdapter(private val context: Context
                            ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var nameList: ArrayList<String>? = null
    var realNameList: ArrayList<String>? = null
    var countryInfo: ArrayList<JsonModel.CountryInfo>? = null

    init {
        init()
    }

    private lateinit var mListener: SpinnerTextView.OnItemSelectedListener

    fun setListener(listener: SpinnerTextView.OnItemSelectedListener) {
        mListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.spinner_item, parent, false), mListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            holder.init(nameList?.get(position))
        }
    }

    override fun getItemCount(): Int {
        return nameList?.size ?: 0
    }

    inner class ItemViewHolder(itemView: View, var mListener: SpinnerTextView.OnItemSelectedListener) : RecyclerView.ViewHolder(itemView) {
        private var iv_drawable: ImageView? = itemView.findViewById(R.id.iv_drawable)
        private var tv_content: TextView? = itemView.findViewById(R.id.tv_content)

        fun init(name: String?) {
            // Holders are recycled, so a row that the catch below hid is made visible again before
            // it is rebound.
            itemView.visibility = View.VISIBLE
            try {
                // The second value is the country's index in countryInfo as text, or "" for the
                // no-result row or an unknown name.
                itemView.clickWithTrigger { mListener.onItemSelected(name ?: "", realNameList?.run { if (name == null || !this.contains(name)) "" else countryInfo?.indexOfFirst { it.country_name == name }.toString() } ?: "") }
                tv_content?.text = name

                // The no-result row has no matching country, so its flag is hidden and not looked
                // up.
                if (name != context.getString(R.string.txt_search_not_result)) {
                    iv_drawable?.visibility = View.VISIBLE

                    // The flag is read from the countryInfo entry with the same name. Example: flag
                    // "AB.PNG" lowercases to "ab.png" and becomes resource name "ab".
                    val img = countryInfo?.run { find { it?.country_name == name }?.flag?.toLowerCase(Locale.ROOT)?.replace(".png", "") } ?: ""

                    // getIdentifier returns 0 for an unknown name, and getDrawable then throws;
                    // the catch turns that into a hidden row.
                    iv_drawable?.setImageDrawable(ContextCompat.getDrawable(context, context.resources.getIdentifier(img, "drawable", context.packageName)))
                } else iv_drawable?.visibility = View.GONE
            } catch (e: java.lang.Exception) {
                itemView.visibility = View.GONE
            }
        }
    }

    fun init() {
        countryInfo = UserDataUtils.staticData.country_info
        realNameList = ArrayList<String>()
        // If country_info is null, this returns before setFilter, which leaves realNameList empty
        // and the shown rows unchanged. Entries without a name are skipped, so list positions can
        // differ from countryInfo positions, which is why a click searches countryInfo by name.
        for (country in (countryInfo ?: return))
            realNameList?.add(country.country_name ?: continue)
        setFilter("")
    }

    /**
     * The match is a case-sensitive substring test, an empty query shows all names, and a single
     * no-result row appears when nothing matches. With no realNameList it returns without
     * refreshing.
     */
    fun setFilter(query: String?) {
        nameList = ArrayList<String>()
        (if (query.isNullOrEmpty()) realNameList?:return else realNameList?.filter { it.contains(query) }
            ?: ArrayList<String>()).toCollection(nameList as ArrayList<String>)

        if (nameList.isNullOrEmpty()) (nameList as ArrayList<String>).add(context.getString(R.string.txt_search_not_result))

        notifyDataSetChanged()
    }

}
