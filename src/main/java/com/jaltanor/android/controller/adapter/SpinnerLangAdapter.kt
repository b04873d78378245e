/*
 * Shows a single-row dropdown whose label depends on the stored user language, and sends that
 * label to the listener when the row is tapped. setListener must run before the RecyclerView
 * creates the row, since onCreateViewHolder hands the lateinit listener to the holder.
 */
package com.jaltanor.android.controller.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.widget.SpinnerTextView

class SpinnerLangAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var mListener :SpinnerTextView.OnItemSelectedListener
    fun setListener(listener:SpinnerTextView.OnItemSelectedListener){
        mListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.spinner_item, parent, false)
        return ItemViewHolder(itemView,mListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // When the stored lang is "sc" the row reads "繁體". Any other value shows "简体".
            holder.init(if (UserDataUtils.model().lang == "sc") "繁體" else "简体")
        }
    }

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * This is a nested class rather than an inner one, so it reaches no adapter state. The title
     * passed at bind time is both the text shown and the value sent on a tap.
     */
    class ItemViewHolder(itemView: View,listener:SpinnerTextView.OnItemSelectedListener): RecyclerView.ViewHolder(itemView) {
        private lateinit var mListener :SpinnerTextView.OnItemSelectedListener
        private var tv_content: TextView? = null

        init {
            mListener = listener
            tv_content = itemView.findViewById<TextView?>(R.id.tv_content)
        }

        fun init(title: String) {
            itemView.clickWithTrigger {
                mListener.onItemSelected(title)
            }
            tv_content?.apply {
                text = title
            }
        }
    }
}
