/*
 * Shows a fixed three-row menu for deposit, withdrawal and transaction record, and each row logs
 * an analytics event and then opens its own activity when tapped. The adapter position drives
 * everything: it is the item id, the view type, the label choice and the click target. The holder
 * uses the adapter's context to load strings and drawables and to start activities.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.transaction.DepositActivity
import com.jaltanor.android.controller.activity.transaction.TransactionRecordActivity
import com.jaltanor.android.controller.activity.transaction.WithdrawInputPwdActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.AnalyticsUtils

class FundManagementAdapter constructor(private val context: Context) : RecyclerView.Adapter<FundManagementAdapter.ViewHolder>() {

    /**
     * Stable ids come from getItemId, which returns the position; they stay unique because the
     * rows never change.
     */
    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each row has its own view type, so a recycled holder is never reused for a different row,
     * even though all rows inflate the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_setting_1, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row is made visible before binding so that a reused holder hidden by an earlier
        // failure shows again; if binding throws, the row is hidden instead.
        try {
            holder.itemView.visibility = View.VISIBLE
            holder.bind(position)
        } catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        // This must match the three cases handled in bind.
        return 3
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view_title: RelativeLayout = itemView.findViewById(R.id.view_title)
        val tv_title: TextView = itemView.findViewById(R.id.tv_title)

        fun bind(position: Int) {
            tv_title.text = when (position) {
                0 -> context.getString(R.string.bottommenu_text_ck)
                1 -> context.getString(R.string.txt_withdrawal)
                2 -> context.getString(R.string.txt_transaction_record)
                else -> ""
            }

            // Even positions (0 and 2) get cell_color_selector_2 and position 1 gets
            // cell_color_selector_1, which alternates the row shading.
            view_title.background = if (layoutPosition % 2 == 0) {
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_2)
            } else {
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_1)
            }
            // The branch is chosen by the position captured at bind time; any position outside 0
            // to 2 would get an empty title and no click action.
            view_title.clickWithTrigger {
                when (position) {
                    0 -> {
                        AnalyticsUtils.onEvent("deposit_click_member")
                        context.startActivity(Intent(context, DepositActivity::class.java))
                    }
                    1 -> {
                        AnalyticsUtils.onEvent("withdraw_click_member")
                        context.startActivity(Intent(context, WithdrawInputPwdActivity::class.java))
                    }
                    2 -> {
                        AnalyticsUtils.onEvent("funds_record_click_member")
                        context.startActivity(Intent(context, TransactionRecordActivity::class.java))
                    }
                }
            }
        }
    }
}
