/*
 * Shows the dialling codes from the static user data as RecyclerView rows, each with a "+code"
 * label, a country name and a flag image, and reports a tapped row's code and flag name to a
 * listener. The list is loaded by init() when the adapter is constructed. setListener must be
 * called before the first row is created, because onCreateViewHolder hands the listener to each
 * new holder.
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
import java.util.ArrayList
import java.util.Locale

class SpinnerTelCodeAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Reading this before setListener has run throws UninitializedPropertyAccessException, so the
     * first onCreateViewHolder fails.
     */
    private lateinit var mListener: SpinnerTextView.OnItemSelectedListener

    fun setListener(listener: SpinnerTextView.OnItemSelectedListener) {
        mListener = listener
    }

    var countryInfo: ArrayList<JsonModel.CountryInfo>? = null

    init {
        init()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.spinner_item_tel_code, parent, false)
        return ItemViewHolder(view, mListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> {
                // Positions stay within the list because getItemCount reports its size, and a null
                // list yields no rows, so get is never reached.
                holder.init(countryInfo?.get(position))
            }
        }
    }

    override fun getItemCount(): Int {
        return countryInfo?.size ?: 0
    }

    fun init() {
        countryInfo = UserDataUtils.getStaticData().country_info
    }

    /**
     * Each holder keeps its own listener from creation time, so a later setListener call does not
     * reach holders that already exist.
     */
    inner class ItemViewHolder(itemView: View, var mListener: SpinnerTextView.OnItemSelectedListener) :
        RecyclerView.ViewHolder(itemView) {

        private var tv_content_1: TextView? = itemView.findViewById(R.id.tv_content_1)
        private var tv_content_2: TextView? = itemView.findViewById(R.id.tv_content_2)
        private val iv_drawable: ImageView? = itemView.findViewById(R.id.iv_drawable)

        fun init(model: JsonModel.CountryInfo?) {
            try {
                // Flag file name without extension doubles as the drawable resource name
                val flag = model?.flag?.lowercase(Locale.ROOT)?.replace(".png", "") ?: ""
                // The handler is replaced on each bind, so a recycled row reports its current
                // entry; a null model sends an empty code.
                itemView.clickWithTrigger {
                    mListener.onItemSelected(model?.tel_code ?: "", flag)
                }
                tv_content_1?.text = "+${model?.tel_code}"
                tv_content_2?.text = model?.country_name
                // Visibility is reset because a recycled row may have been hidden by an earlier
                // failed bind.
                itemView.visibility = View.VISIBLE
                iv_drawable?.visibility = View.VISIBLE
                // If no drawable matches the flag name, getIdentifier returns 0, getDrawable
                // throws, and the catch hides the row.
                iv_drawable?.setImageDrawable(
                    ContextCompat.getDrawable(
                        context, context.resources.getIdentifier(
                            flag,
                            "drawable", context.packageName
                        )
                    )
                )
            } catch (e: Exception) {
                // A hidden row still counts in getItemCount.
                itemView.visibility = View.GONE
            }
        }

    }

}
