/*
 * Turns the static city data into a filterable list of city names for one province and shows each
 * name as a clickable row. init groups the cities by province id into cityList, copies the chosen
 * province's names into realNameList and calls setFilter, which fills nameList with the rows on
 * screen. A click reports the tapped name together with the city id at the same position in that
 * province's map. setListener has to run before RecyclerView creates the first view holder.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.widget.SpinnerTextView

class SpinnerCityAdapter(private val context: Context
                         ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var nameList: ArrayList<String>? = null
    var realNameList: ArrayList<String>? = null
    var cityList = LinkedHashMap<String, LinkedHashMap<String, String>>()
    var provinceId = ""

     init {
        // Runs with provinceId "", so the first rows are the cities stored under the empty key,
        // which are those whose province id is missing or empty.
        init("")
    }

    private lateinit var mListener: SpinnerTextView.OnItemSelectedListener

    fun setListener(listener: SpinnerTextView.OnItemSelectedListener) {
        mListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.spinner_item,
                parent,
                false
            ), mListener
        )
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
        private var tv_content: TextView? = itemView.findViewById(R.id.tv_content)

        fun init(name: String?) {
            itemView.clickWithTrigger {
                mListener.onItemSelected(name ?: "",
                    cityList[provinceId]?.keys?.run {
                        val list = ArrayList(this)
                        if (name != null && realNameList?.contains(name) == true)
                            return@run list[realNameList!!.indexOf(name)]
                        return@run ""
                    } ?: "")
            }

            tv_content?.text = name
        }
    }

    fun init(provinceId: String) {
        UserDataUtils.staticData.city?.run {
            val allCities = LinkedHashMap<String, String>()
            for (city in this) {
                // cityList is never cleared, so a later call adds to the existing maps, and a
                // repeated city id overwrites its earlier name.
                if (cityList[city["city_province_id"] ?: ""] == null)
                    cityList[city["city_province_id"] ?: ""] = LinkedHashMap()

                val cityMap = cityList[city["city_province_id"] ?: ""]!!
                cityMap[city["city_id"] ?: ""] = city["city_name"] ?: ""
                allCities[city["city_id"] ?: ""] = city["city_name"] ?: ""
                // Every city is also listed under the "all" key
                cityList["all"] = allCities
            }
        }

        this.provinceId = provinceId
        realNameList = ArrayList<String>().apply {
            addAll(cityList[provinceId]?.values ?: ArrayList<String>())
        }

        setFilter("")
    }


    /**
     * The match is a case-sensitive substring test, and an empty or null query shows every name.
     * When nothing matches, a single no-result row takes the place of the list.
     */
    fun setFilter(query: String?) {
        nameList = ArrayList<String>()
        (if (query.isNullOrEmpty()) realNameList?:return else realNameList?.filter { it.contains(query) }
            ?: ArrayList<String>()).toCollection(nameList as ArrayList<String>)

        if (nameList.isNullOrEmpty()) (nameList as ArrayList<String>).add(context.getString(R.string.txt_search_not_result))

        notifyDataSetChanged()
    }

}
