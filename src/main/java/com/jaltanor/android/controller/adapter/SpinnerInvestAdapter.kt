/*
 * A dropdown list adapter that shows either named key/value pairs or plain strings, and reports
 * each tap through a SpinnerTextView listener. init() loads the data into nameList, which drives
 * both the row count and the row labels, and it also fills itemMapList or itemArrayList so that a
 * tap can work out the value to send. setListener must be called before rows are created, because
 * every holder takes that listener when it is built.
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
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.widget.SpinnerTextView

class SpinnerInvestAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This lateinit field is read in onCreateViewHolder, so it throws if no listener has been set
     * before the first row is inflated.
     */
    private lateinit var mListener :SpinnerTextView.OnItemSelectedListener
    var itemMapList: LinkedHashMap<String, String>? = null
    var itemArrayList: ArrayList<String>? = null
    var nameList: ArrayList<String>? = null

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
            holder.init(position)
        }
    }

    override fun getItemCount(): Int {
        return nameList?.size ?: 0
    }

    /**
     * Called with no arguments from the constructor, it leaves nameList empty, so the list shows
     * zero rows until data arrives.
     */
    fun init(itemMapList: ArrayList<LinkedHashMap<String, String>>? = null, itemArrayList: ArrayList<String>? = null) {
        nameList = ArrayList()
        if (itemMapList != null){
            this.itemMapList = LinkedHashMap()
            // Only the first entry of each map is used, and an empty map makes first() throw. For
            // example, [{"a":"Alpha"},{"b":"Beta"}] gives the names [Alpha, Beta], and tapping row
            // 1 sends ("Beta", "b").
            itemMapList.forEach { map->
                this.itemMapList?.put(map.keys.first(), map.values.first())
                nameList?.add(map.values.first())
            }
        } else if (itemArrayList != null){
            this.itemMapList = null
            this.itemArrayList = itemArrayList
            // nameList was assigned a new list at the top of this method, so the !! cannot fail
            // here.
            nameList!!.addAll(itemArrayList)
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

        fun init(position: Int) {
            itemView.clickWithTrigger {
                // Map data wins over list data, because itemMapList is checked first. The value
                // sent is the key at the tapped position.
                val value = when{
                    itemMapList != null -> {
                        val keys = itemMapList!!.keys
                        keys.toList()[position]
                    }
                    itemArrayList != null -> {
                        // For plain strings the value is the row index as text, so a tap on the
                        // third row sends "2".
                        layoutPosition.toString()
                    }
                    else -> ""
                }
                mListener.onItemSelected(nameList?.get(position) ?: "", value)
                LogUtils.println("${nameList?.get(position) ?: ""}, $value")
            }

            tv_content?.apply {
                text = nameList?.get(position)
            }
        }
    }
}
