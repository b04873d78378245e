/*
 * Shows a fixed accordion of FAQ entries read from string resources. list holds the titles and
 * contentList holds the answers, matched by index. selectedIndex records the single open entry, or
 * -1 when none is open. bind compares each row's position with selectedIndex to rotate and tint
 * the arrow, set the title's selected state, and show or hide the answer. A title tap toggles
 * selectedIndex and rebinds every row, so at most one answer is open at a time.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.ext.rotate

//==============================================================================================================================================

class FAQAdapter(private val context: Context) : RecyclerView.Adapter<FAQAdapter.ViewHolder>() {
    //==============================================================================================================================================

    //Array of FAQ titles
    private var list: ArrayList<String?> = arrayListOf(
            context.resources.getString(R.string.txt_faq_title_1),
            context.resources.getString(R.string.txt_faq_title_2),
            context.resources.getString(R.string.txt_faq_title_3),
            context.resources.getString(R.string.txt_faq_title_4),
            context.resources.getString(R.string.txt_faq_title_5),
            context.resources.getString(R.string.txt_faq_title_6),
            context.resources.getString(R.string.txt_faq_title_7),
            context.resources.getString(R.string.txt_faq_title_8),
            context.resources.getString(R.string.txt_faq_title_9),
            context.resources.getString(R.string.txt_faq_title_10),
            context.resources.getString(R.string.txt_faq_title_11),
            context.resources.getString(R.string.txt_faq_title_12),
            context.resources.getString(R.string.txt_faq_title_14),
            context.resources.getString(R.string.txt_faq_title_15),
            context.resources.getString(R.string.txt_faq_title_16),
            context.resources.getString(R.string.txt_faq_title_17)
    )
    /**
     * Answers pair with titles by index, so both lists must keep the same order and length. For
     * example, index 12 holds txt_faq_title_14 in list and txt_faq_content_14 here; resource 13 is
     * absent from both.
     */
    private var contentList: ArrayList<String?> = arrayListOf(
            context.resources.getString(R.string.txt_faq_content_1),
            context.resources.getString(R.string.txt_faq_content_2),
            context.resources.getString(R.string.txt_faq_content_3),
            context.resources.getString(R.string.txt_faq_content_4),
            context.resources.getString(R.string.txt_faq_content_5),
            context.resources.getString(R.string.txt_faq_content_6),
            context.resources.getString(R.string.txt_faq_content_7),
            context.resources.getString(R.string.txt_faq_content_8),
            context.resources.getString(R.string.txt_faq_content_9),
            context.resources.getString(R.string.txt_faq_content_10),
            context.resources.getString(R.string.txt_faq_content_11),
            context.resources.getString(R.string.txt_faq_content_12),
            context.resources.getString(R.string.txt_faq_content_14),
            context.resources.getString(R.string.txt_faq_content_15),
            context.resources.getString(R.string.txt_faq_content_16),
            context.resources.getString(R.string.txt_faq_content_17)
    )

    //Selected Index
    private var selectedIndex = -1

    init {
        // Ids equal positions, which stays consistent here because both lists are fixed after
        // construction.
        setHasStableIds(true)
    }

    //==============================================================================================================================================

    override fun getItemCount(): Int = list.size

    //==============================================================================================================================================

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = LayoutInflater.from(parent.context).inflate(R.layout.cell_faq_1, parent, false).let {
        ViewHolder(it)
    }

    //==============================================================================================================================================

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            holder.itemView.visibility = View.VISIBLE
            // bind indexes list and contentList directly. Any exception thrown there falls to the
            // catch, which hides the row.
            holder.bind(position)
        } catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    //==============================================================================================================================================

    override fun getItemId(position: Int): Long = position.toLong()

    //==============================================================================================================================================

    override fun getItemViewType(position: Int): Int {
        // A per-position view type stops holders being reused across positions. With the 16
        // entries above, up to 16 separate cells are inflated.
        return position
    }

    //==============================================================================================================================================

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //==============================================================================================================================================

        private val view_title = itemView.findViewById<RelativeLayout>(R.id.view_title)
        /**
         * view_content wraps the answer text; it is VISIBLE only for the open row and GONE for all
         * others.
         */
        private val view_content = itemView.findViewById<LinearLayout>(R.id.view_content)
        private val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
        private val iv_arrow = itemView.findViewById<ImageView>(R.id.iv_arrow)
        private val tv_content = itemView.findViewById<TextView>(R.id.tv_content)

        //==============================================================================================================================================

        fun bind(position: Int) {
            //Display Title
            tv_title.text = list[position]

            // Same alternation as the about list: even layout positions use selector_2 and odd
            // positions use selector_1.
            view_title.background = if (layoutPosition % 2 == 0) {
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_2)
            } else {
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_1)
            }

            // The arrow drawable is turned into a bitmap on every bind, so rotate can be applied
            // to it. Rows with no drawable end up with a null image.
            val arrowBitmap = ContextCompat.getDrawable(context, R.drawable.ic_arrow)?.toBitmap()

            //Display arrow
            if (position == selectedIndex) {
                // The open row passes 90 to rotate, tints the arrow white and marks the title
                // selected.
                iv_arrow.setImageBitmap(arrowBitmap?.rotate(90))
                iv_arrow.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite))
                view_title.isSelected = true

                //Display Content
                view_content.visibility = View.VISIBLE

                //Display Content
                tv_content.text = contentList[position]
            } else {
                // Closed rows pass 0 to rotate, tint the arrow with the primary colour and clear
                // the selected flag. Both changes are needed, because a recycled holder may still
                // show the open styling.
                iv_arrow.setImageBitmap(arrowBitmap?.rotate(0))
                iv_arrow.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary))
                view_title.isSelected = false

                //Display Content
                view_content.visibility = View.GONE
            }

            //User Clicked on title
            view_title.setOnClickListener {
                // position is captured when the row is bound. Tapping the open row sets -1 and
                // closes it; tapping another row opens that row instead. For example, with
                // selectedIndex 3, tapping row 3 gives -1, and tapping row 5 gives 5, so row 3
                // collapses on the rebind. The full notifyDataSetChanged refresh redraws both the
                // old and the new row.
                selectedIndex = if (position == selectedIndex) -1 else position

                //Refresh Adapter
                notifyDataSetChanged()
            }
        }

        //==============================================================================================================================================
    }
    //==============================================================================================================================================
}
