/*
 * Feeds a searchable bank picker. It flattens the bank groups from UserDataUtils.staticData into
 * an id-to-name map and shows the names that match the current filter. When a name is tapped, it
 * reports that name with its bank id to a SpinnerTextView listener. setListener must be called
 * before any row is created, because the listener is lateinit and is handed to each view holder.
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

class SpinnerBankAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var mListener: SpinnerTextView.OnItemSelectedListener
    private var nameList: ArrayList<String>? = null
    /**
     * Maps bank id to name in insertion order. This key order is what lets a name's index in
     * realNameList find its id.
     */
    var bankList: LinkedHashMap<String, String> = LinkedHashMap()
    /**
     * Holds all names in the same order as bankList's keys. setFilter reads from it and never
     * changes it.
     */
    var realNameList: ArrayList<String>? = null

    init {
        // This block runs after the property initializers above, so the lists built by init() are
        // not overwritten by them.
        init()
    }

    fun setListener(listener: SpinnerTextView.OnItemSelectedListener) {
        mListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.spinner_item, parent, false)
        return ItemViewHolder(view, mListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            holder.init(nameList?.get(position))
        }
    }

    override fun getItemCount(): Int {
        return nameList?.size ?: 0
    }

    fun init() {
        bankList = LinkedHashMap()
        val value = UserDataUtils.staticData.bank ?: LinkedHashMap<String, ArrayList<LinkedHashMap<String, String>>>()
        for ((_, item) in value) {
            for (bank in item) {
                // A missing id or name becomes an empty string. A repeated id keeps its first slot
                // but takes the later name.
                bankList[bank["bank_id"] ?: ""] = bank["bank_name"] ?: ""
            }
        }
        realNameList = ArrayList(bankList.values)
        setFilter("")
    }

    fun setFilter(str: String?) {
        nameList = ArrayList()

        // An empty or null filter keeps every name. Otherwise the match is a case-sensitive
        // substring test: "Bank" matches "City Bank" but not "city bank".
        nameList?.addAll((if (str.isNullOrEmpty()) realNameList ?: return else realNameList?.filter { it.contains(str) })
                ?: ArrayList())

        // With no match, the list holds a single row with the no-result text, so the picker is
        // never empty. That text is not in realNameList, so choosing it reports an empty id.
        if (nameList == null || nameList!!.isEmpty()) {
            nameList?.add(context.getString(R.string.txt_search_not_result))
        }

        notifyDataSetChanged()
    }

    inner class ItemViewHolder(itemView: View, listener: SpinnerTextView.OnItemSelectedListener) : RecyclerView.ViewHolder(itemView) {
        var mListener = listener
        private var tv_content: TextView? = itemView.findViewById(R.id.tv_content)

        fun init(str: String?) {
            try {
                bankList.keys
                // the bank id is the key at the same position as the name in realNameList
                itemView.clickWithTrigger {
                    // Example: bankList {"7": "A", "9": "B"} gives realNameList [A, B], so tapping
                    // B finds index 1 and reports id "9". If names repeat, indexOf picks the first
                    // one's id.
                    mListener.onItemSelected(str ?: "", if (str in (realNameList
                                    ?: arrayListOf())) ArrayList(bankList.keys)[realNameList?.indexOf(str)!!] else "")
                }
                tv_content?.text = str
            } catch (e: Exception) {
                itemView.visibility = View.GONE
            }
        }
    }
}
