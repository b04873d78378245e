/*
 * Shows the about-menu entries held in models as a RecyclerView list, one setting cell per entry,
 * with the page name as title and backgrounds that alternate by row. Each bind runs inside a
 * try/catch, so a row whose bind throws is hidden instead of crashing the list. A tap on row 0
 * logs an app-info event chosen by guest status and opens DeviceInformationActivity. A tap on any
 * other row logs that entry's guest or client event name, opens its page_url with an ACTION_VIEW
 * intent, then runs a slide-up transition. models must be assigned before display, because a null
 * list reports zero items.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.DeviceInformationActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils

//==============================================================================================================================================

class AboutAdapter(val context: Context) : RecyclerView.Adapter<AboutAdapter.ViewHolder>() {
    //==============================================================================================================================================

    //Array of aboutUsMenu
    var models: ArrayList<JsonModel.AboutUsMenu>? = null

    init {
        // getItemId returns the position, so these ids stay stable only while models is not
        // reordered or edited in place.
        setHasStableIds(true)
    }

    //==============================================================================================================================================

    override fun getItemCount(): Int = models?.size ?: 0

    //==============================================================================================================================================

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = LayoutInflater.from(parent.context).inflate(R.layout.cell_setting_1, parent, false).let {
        ViewHolder(it)
    }

    //==============================================================================================================================================

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            holder.itemView.visibility = View.VISIBLE
            // If models is null, bind gets null and the title is cleared. If position is past the
            // end of the list, get throws and the catch below hides the row.
            holder.bind(models?.get(position))
        } catch (e: Exception) {
            // The row stays hidden only until a later bind succeeds, because the try block first
            // sets it back to VISIBLE.
            holder.itemView.visibility = View.GONE
        }
    }

    //==============================================================================================================================================

    override fun getItemId(position: Int): Long = position.toLong()

    //==============================================================================================================================================

    override fun getItemViewType(position: Int): Int {
        // Each position returns its own view type, so a holder is never recycled into another
        // position. Each row therefore inflates its own cell.
        return position
    }

    //==============================================================================================================================================

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //==============================================================================================================================================

        private val view_title = itemView.findViewById<RelativeLayout>(R.id.view_title)
        private val tv_title = itemView.findViewById<TextView>(R.id.tv_title)

        //==============================================================================================================================================

        fun bind(model: JsonModel.AboutUsMenu?) {
            //Display PageName
            tv_title.text = model?.page_name

            // Row colours alternate by layout position. For example, rows 0, 2 and 4 get
            // selector_2, and rows 1, 3 and 5 get selector_1.
            view_title.background = if (layoutPosition % 2 == 0) {
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_2)
            } else {
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_1)
            }

            //User clicked on item
            view_title.clickWithTrigger {
                // layoutPosition is read when the tap happens, not when the row was bound. The
                // first displayed row always opens device information, whatever its model holds.
                if (layoutPosition == 0) {
                    //User clicked on App Information

                    //Log Analytics: app_Info
                    AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "app_info_click_visitor" else "app_info_click_member")

                    //Display DeviceInformationActivity
                    context.startActivity(Intent(context, DeviceInformationActivity::class.java))
                } else {
                    //User clicked on another item

                    //Log Analytics
                    AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) {
                        // A null model or a null guest event name makes onEvent receive an empty
                        // string.
                        model?.page_event_guest ?: ""
                    } else {
                        // Signed-in users log the client event name, which also falls back to an
                        // empty string when null.
                        model?.page_event_client ?: ""
                    })

                    //Display Link
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model?.page_url)))

                    //Animate to transmit Activity from Bottom to Top
                    TransitionUtils.animateSlideUp(context)
                }
            }
        }

        //==============================================================================================================================================
    }

    //==============================================================================================================================================
}
