/*
 * Lists provinces from the static user data and narrows them with a substring filter, then maps a
 * tapped name back to its province id. init() builds provinceList (id to name) and realNameList
 * (every name, in the same order). setFilter() then rebuilds nameList, which the rows display. A
 * tap looks up the name's index in realNameList and takes the key at that index, which works
 * because the LinkedHashMap keeps insertion order.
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

class SpinnerProvinceAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var mListener :SpinnerTextView.OnItemSelectedListener
    /**
     * Insertion order matters here: the key order must match the order of realNameList for the
     * lookup on tap.
     */
    var provinceList: LinkedHashMap<String, String> = LinkedHashMap()
    private var nameList: ArrayList<String>? = null
    var realNameList: ArrayList<String>? = null

    init {
        init()
    }
    fun setListener(listener:SpinnerTextView.OnItemSelectedListener){
        mListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.spinner_item, parent, false)
        return ItemViewHolder(itemView,mListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            holder.init(nameList?.get(position))
        }
    }

    override fun getItemCount(): Int {
        return nameList?.size ?: 0
    }

    /**
     * A missing province_id or province_name becomes "". A repeated id overwrites the earlier
     * name, so each id appears only once.
     */
    fun init() {
        val provinceData = UserDataUtils.getStaticData().province
        provinceData?.forEach { map: Map<String, String>? ->
            val key = map?.get("province_id") ?: ""
            val name = map?.get("province_name") ?: ""
            provinceList[key] = name
        }
        realNameList = ArrayList<String>(provinceList.values)
        setFilter("")
    }

    /**
     * The match is a case-sensitive contains. For example, names [Beijing, Shanghai] with the
     * filter "Shang" leave only [Shanghai]. A null or empty filter restores every name.
     */
    fun setFilter(str: String?){
        nameList = ArrayList()
        when{
            str.isNullOrEmpty() -> {
                // If realNameList is null, return leaves setFilter at once, so nameList stays
                // empty and notifyDataSetChanged is skipped.
                nameList!!.addAll(realNameList ?: return)
            }
            else -> {
                nameList!!.addAll(realNameList?.filter { k-> k.contains(str.toString())} ?: ArrayList())
            }
        }
        // An empty result shows a single "no result" entry
        if (nameList.isNullOrEmpty()){
            nameList?.add(context.getString(R.string.txt_search_not_result))
        }
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(itemView: View,listener:SpinnerTextView.OnItemSelectedListener): RecyclerView.ViewHolder(itemView) {
        lateinit var mListener :SpinnerTextView.OnItemSelectedListener
        private var tv_content: TextView? = null

        init {
            mListener = listener
            tv_content = itemView.findViewById<TextView>(R.id.tv_content)
        }

        fun init(name: String?) {
            itemView.clickWithTrigger {
                val keys = provinceList.keys
                val value = when{
                    // With provinceList {"11":"Beijing","31":"Shanghai"}, tapping Shanghai finds
                    // index 1 and sends key "31". The "no result" row is not in realNameList, so
                    // it sends "".
                    realNameList?.contains(name) ?: false -> keys.toList()[realNameList?.indexOf(name)!!]
                    else -> ""
                }
                mListener.onItemSelected(name ?: "", value)
            }

            tv_content?.apply {
                text = name
            }
        }
    }
}
