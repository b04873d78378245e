/*
 * Lists four fixed settings rows and opens the matching screen when one is tapped. Tapping the
 * first row opens the language screen; the other three open the password change screen with a tag
 * naming which password to change. Titles are read from string resources when the adapter is
 * built. The click handler picks its action by position, so the order of the list must match the
 * when branches in bind.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.LanguageActivity
import com.jaltanor.android.controller.activity.information.PasswordChangeActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.UserDataUtils

class SettingAdapter(val context: Context) : RecyclerView.Adapter<SettingAdapter.ViewHolder>() {
    /**
     * Index 0 is the language row and indexes 1 to 3 are the client, trading and read-only
     * password rows, in the order the click branches expect.
     */
    private val list: ArrayList<String> = arrayListOf(context.resources.getString(R.string.language), context.resources.getString(R.string.change_user_pass), context.resources.getString(R.string.change_trading_pass), context.resources.getString(R.string.change_readonly_pass))

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_setting_1, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            holder.itemView.visibility = View.VISIBLE
            holder.bind(position)
        } catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type, so RecyclerView never reuses one setting's row view
        // for another setting.
        return position
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view_title: RelativeLayout = itemView.findViewById(R.id.view_title)
        val tv_title: TextView = itemView.findViewById(R.id.tv_title)

        fun bind(position: Int) {
            tv_title.text = list[position]
            view_title.background = if (layoutPosition % 2 == 0)
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_2)
            else
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_1)
            // The click action uses the position passed in at bind time, while the background
            // above uses layoutPosition.
            view_title.clickWithTrigger {
                when (position) {
                    0 -> {
                        val intent = Intent(context, LanguageActivity::class.java)
                        context.startActivity(intent)
                    }
                    1 -> startPasswordChangeActivity("client")
                    2 -> startPasswordChangeActivity("trading")
                    3 -> startPasswordChangeActivity("investor")
                }
            }
        }

        fun startPasswordChangeActivity(tag: String) {
            // Guest users get the guest dialog instead of the screen.
            if (UserDataUtils.isGuest) {
                DialogUtils.guestDialog(context)
                return
            }
            val intent = Intent(context, PasswordChangeActivity::class.java)
            // The tag is nested inside a Bundle stored under "intent_data", with the key "TAG".
            // The receiving activity must read it from that nesting.
            intent.putExtra("intent_data", Bundle().apply { putString("TAG", tag) })
            context.startActivity(intent)
        }
    }

}
