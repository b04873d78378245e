/*
 * Shows one row per symbol in the group that key selects from SocketUtils.symbolStatus, and reads
 * each symbol's live quote from SocketUtils.symbolData by its symbol code. The adapter keeps no
 * list of its own: the row count and every row's content are read from those shared maps each time
 * a row is bound. Callers must notify the adapter after the maps change, or the rows will not
 * refresh. If an exception is thrown while binding, only that row is hidden and the list keeps
 * working.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.SocketUtils

class QuotesAdapter(private val context: Context,
                    private val key: String) : RecyclerView.Adapter<QuotesAdapter.ViewHolder>() {

    init {
        // Ids are just positions, so a row keeps its id only while its position stays the same. An
        // id does not follow a symbol that moves to another position.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        // Any missing link in the chain gives zero rows: no status map, no entry for key, or no
        // symbols.
        return SocketUtils.symbolStatus?.get(key)?.symbols?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_symbol, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Visibility is reset to VISIBLE first, so a recycled row that was hidden by an
            // earlier failed bind comes back.
            holder.itemView.visibility = View.VISIBLE
            holder.bind()
        } catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val item_view: LinearLayout = itemView.findViewById(R.id.item_view)
        private val layout_symbol: RelativeLayout = itemView.findViewById(R.id.layout_symbol)
        private val tv_symbol_name: TextView = itemView.findViewById(R.id.tv_symbol_name)
        private val tv_symbol_code: TextView = itemView.findViewById(R.id.tv_symbol_code)
        private val tv_sellingprice: TextView = itemView.findViewById(R.id.tv_sellingprice)
        private val tv_purchaseprice: TextView = itemView.findViewById(R.id.tv_purchaseprice)
        private val tv_upanddownprice: TextView = itemView.findViewById(R.id.tv_upanddownprice)
        private val tv_upanddown: TextView = itemView.findViewById(R.id.tv_upanddown)
        private val layout_status_overlay: RelativeLayout = itemView.findViewById(R.id.layout_status_overlay)

        fun bind() {
            // Backgrounds alternate by row: even positions (0, 2, …) get cell_color_selector_2 and
            // odd positions get cell_color_selector_1.
            layout_symbol.background = if (layoutPosition % 2 == 0)
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_2)
            else
                ContextCompat.getDrawable(context, R.drawable.cell_color_selector_1)
            // The symbols map is keyed by the position as a string, so row 3 reads the entry "3".
            val symbolItem = SocketUtils.symbolStatus?.get(key)?.symbols?.get(layoutPosition.toString())
            val quotationItem = SocketUtils.symbolData?.get(symbolItem?.symbol_code)

            // status 0 or no quote: show the overlay; status 1: show prices; any other status: hide the row
            if (quotationItem == null || symbolItem?.symbol_status == 0) {
                // Each branch sets every visibility it depends on, so a recycled row never keeps
                // the state of the symbol it showed before.
                item_view.visibility = View.VISIBLE
                layout_status_overlay.visibility = View.VISIBLE
                tv_sellingprice.visibility = View.INVISIBLE
                tv_purchaseprice.visibility = View.INVISIBLE
                tv_upanddown.visibility = View.INVISIBLE
                tv_upanddownprice.visibility = View.INVISIBLE
            } else if (symbolItem?.symbol_status == 1) {
                item_view.visibility = View.VISIBLE
                layout_status_overlay.visibility = View.GONE
                tv_sellingprice.visibility = View.VISIBLE
                tv_purchaseprice.visibility = View.VISIBLE
                tv_upanddown.visibility = View.VISIBLE
                tv_upanddownprice.visibility = View.VISIBLE
            } else {
                // Returning here leaves the texts and colours from the row's earlier binding in
                // place, but the whole row is gone, so they are not seen.
                item_view.visibility = View.GONE
                return
            }

            tv_symbol_code.text = symbolItem?.symbol_code
            tv_symbol_name.text = symbolItem?.symbol_name
            tv_sellingprice.text = quotationItem?.bid
            tv_purchaseprice.text = quotationItem?.ask
            // Commas are removed before parsing, so "1,234.5" becomes 1234.5. A missing or
            // unparsable value gives null.
            val quoteChange = quotationItem?.quote_change?.replace(",", "")?.toDoubleOrNull()
            // The quote's digits set the number of decimals, and a missing digits value means
            // none. For example, digits 2 turns -0.3 into "-0.30", and removing the minus gives
            // "0.30". The direction is shown by the arrow and the colour below instead.
            tv_upanddownprice.text = String.format("%.${quotationItem?.digits ?: 0}f", quoteChange).replace("-", "")

            // With no number, the change views are hidden. This overrides the visibility chosen by
            // the status branches above.
            if (quoteChange == null) {
                tv_upanddown.visibility = View.GONE
                tv_upanddownprice.visibility = View.GONE
            } else if (quoteChange == 0.0) {
                // Zero shows no arrow and black text. The change value still reads 0, formatted to
                // the quote's digits.
                tv_upanddown.text = ""
                tv_upanddown.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
                tv_upanddownprice.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
            } else if (quoteChange > 0) {
                tv_upanddown.text = "▲ "
                tv_upanddown.setTextColor(ContextCompat.getColor(context, R.color.color_up_green))
                tv_upanddownprice.setTextColor(ContextCompat.getColor(context, R.color.color_up_green))
            } else if (quoteChange < 0) {
                tv_upanddown.text = "▼ "
                tv_upanddown.setTextColor(ContextCompat.getColor(context, R.color.color_down_red))
                tv_upanddownprice.setTextColor(ContextCompat.getColor(context, R.color.color_down_red))
            }
        }
    }
}
