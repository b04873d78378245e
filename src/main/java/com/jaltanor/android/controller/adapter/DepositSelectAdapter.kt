/*
 * Shows a deposit gateway picker as a list whose first row is a fixed header and whose remaining
 * rows each show one gateway from App.Deposit.depositGateway, with the gateway at index i on
 * adapter position i+1. Tapping a row stores its index in selectedIndex and rebinds every row, so
 * the selection highlight and the footer on the last row stay current. Once a gateway is picked,
 * that footer shows its terms from DepositSelectActivity.instance?.tac, an agreement checkbox and
 * a commit button. Commit asks the server to verify the gateway, copies the chosen gateway's
 * fields into App.Deposit and opens the next deposit screen for its type.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.transaction.DepositOfflineActivity
import com.jaltanor.android.controller.activity.transaction.DepositOnlineActivity
import com.jaltanor.android.controller.activity.transaction.DepositScotranActivity
import com.jaltanor.android.controller.activity.transaction.DepositSelectActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.widget.PopupDialog

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Row count and binding both read the shared App.Deposit.depositGateway list, so that list must be
 * filled before the list is shown.
 */
class DepositSelectAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index into the gateway list, not an adapter position; -1 means nothing is chosen yet, which
     * keeps the footer hidden.
     */
    var selectedIndex: Int = -1

    /**
     * One extra row for the header: three gateways give four rows, and a null list gives only the
     * header.
     */
    override fun getItemCount(): Int = (App.Deposit.depositGateway?.size ?: 0)+1

    /**
     * Because getItemViewType returns the position itself, only position 0 gets the header layout
     * and every other position gets its own item view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when(viewType) { 0 ->{
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.cell_deposit_select_header, parent, false)
            ViewHolder_Header(v)
        }else -> {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.cell_deposit_select_1, parent, false)
            ViewHolder_Item(v)
        }
    }

    /**
     * The header layout needs no data, so binding does nothing.
     */
    inner class ViewHolder_Header(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind() {
        }
    }

    /**
     * Receives the gateway index (adapter position minus one), not the adapter position.
     */
    inner class ViewHolder_Item(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val view_content = itemView.findViewById<RelativeLayout>(R.id.view_content)
        private val view_footer = itemView.findViewById<LinearLayout>(R.id.view_footer)
        private val view_divider_2 = itemView.findViewById<View>(R.id.view_divider_2)
        private val iv_icon = itemView.findViewById<ImageView>(R.id.iv_icon)
        private val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
        private val tv_tac_title = itemView.findViewById<TextView>(R.id.tv_tac_title)
        private val layout_tac = itemView.findViewById<LinearLayout>(R.id.layout_tac)
        private val cb_xy = itemView.findViewById<CheckBox>(R.id.cb_xy)
        private val btn_commit = itemView.findViewById<Button>(R.id.btn_commit)

        fun bind(position: Int) {
            CompoundButtonCompat.setButtonTintList(cb_xy, ContextCompat.getColorStateList(context, R.color.checkbox_tint_theme))
            // The highlight comes from the selected state, so a tap only has to store the index
            // and rebind all rows.
            view_content.isSelected = selectedIndex==position
            view_content.clickWithTrigger{
                selectedIndex = position
                notifyDataSetChanged()
            }
            // Both visible branches cover the same last-row case, so the divider shows on the last
            // gateway row whether or not a gateway is selected, and is hidden on every other row.
            view_divider_2.visibility = if(position==(App.Deposit.depositGateway!!.size-1) && selectedIndex!=-1){View.VISIBLE}else if(position == App.Deposit.depositGateway!!.size-1){View.VISIBLE}else{View.GONE}
            // Terms, checkbox and commit button live only in the last row, and only after a
            // gateway is picked: with three gateways and selectedIndex 1, only index 2 shows the
            // footer.
            view_footer.visibility = if(position==(App.Deposit.depositGateway!!.size-1) && selectedIndex!=-1){View.VISIBLE}else{View.GONE}
            Glide.with(context).load(App.Deposit.depositGateway!![position]?.deposit_gateway_icon).into(iv_icon)
            tv_title.text = App.Deposit.depositGateway!![position]?.deposit_gateway_label
            // The button sits in the footer, so it can only be reached once a gateway is selected.
            btn_commit.clickWithTrigger { commit() }

            //tac
            if(position==(App.Deposit.depositGateway!!.size-1) && selectedIndex!=-1 && (DepositSelectActivity.instance?.tac!=null)){
                // Terms are looked up by the selected gateway's id, not by this row's gateway; a
                // null id returns from bind and skips the terms block.
                val depositGatewayID = App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_id ?: return
                tv_tac_title.text = DepositSelectActivity.instance?.tac?.data?.terms?.get(depositGatewayID)?.title
                // Each rebind after a tap rebuilds the terms, so earlier views must be cleared or
                // they would pile up.
                layout_tac.removeAllViews()
                // Each terms section adds its title row only when the title is not empty, then
                // adds its content lines.
                if(DepositSelectActivity.instance?.tac?.data?.terms?.get(depositGatewayID)?.title!=null){
                    for(tacH in DepositSelectActivity.instance?.tac?.data?.terms!![depositGatewayID]!!.content){
                        if(tacH.title.isNotEmpty()){
                            val view = (context as AppCompatActivity).layoutInflater.inflate(R.layout.cell_tac_title,null)
                            view.findViewById<TextView>(R.id.tv_title).text = tacH.title
                            layout_tac.addView(view)
                        }

                        // Numbering restarts at 1 for each section, so a section with two lines
                        // shows "1." and "2.".
                        var index = 0
                        for(t in tacH.content){
                            index++

                            val tacContentLayout = (context as AppCompatActivity).layoutInflater.inflate(R.layout.cell_tac_content,null)
                            val tacContentTV0 = tacContentLayout.findViewById<TextView>(R.id.tv_num)
                            val tacContentTV1 = tacContentLayout.findViewById<TextView>(R.id.tv_content)
                            tacContentTV0.text = ("$index.")
                            tacContentTV1.text = (t)

                            layout_tac.addView(tacContentLayout)
                        }
                    }
                }
            }
        }

        /**
         * Nothing is sent until the agreement checkbox is ticked; otherwise a popup asks the user
         * to accept the terms.
         */
        private fun commit() {
            if(cb_xy.isChecked){
                LoadingUtils.show(context)
                // Only currency, amount and the selected gateway id are filled; a null id is sent
                // as 0.
                val data = APIUtils.postData(
                    JsonModel.VerifyDepositGateway(
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        App.Deposit.depositCurrency,
                        App.Deposit.depositRequestAmount,
                        App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_id ?: 0
                    )
                )
                val call = APIUtils.apiService.verifyDepositGateway(data)
                call.enqueue(object : Callback<JsonModel.ResponseData> {
                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                        LoadingUtils.hide()
                        // A missing body makes the status null, which also falls through to the
                        // error dialog.
                        if (response.body()?.status == 0) {
                            // These App.Deposit fields are set before the next screen opens, so
                            // that screen can read the chosen gateway from them.
                            App.Deposit.depositGatewayIcon = App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_icon ?: ""
                            App.Deposit.depositGatewayLabel = App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_label ?: ""
                            App.Deposit.depositReceiptSrcUrl = App.Deposit.depositGateway!![selectedIndex]?.request_url ?: ""
                            App.Deposit.depositType = App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_type ?: ""
                            App.Deposit.depositGatewayId = App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_id ?: 0
                            App.Deposit.depositGatewayOfflineAccount = App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_offline_account
                            App.Deposit.depositGatewayOfflineUrl = App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_offline_url
                            AnalyticsUtils.onEvent("deposit_s2_next_member", bundleOf("payment_name" to (App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_label ?: "")))
                            // Any type other than "online" or "offline" opens no screen after a
                            // successful check.
                            when (App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_type ?: "") {
                                "online" -> {
                                    context.startActivity(Intent(context, DepositOnlineActivity::class.java))
                                }
                                "offline" -> {
                                    // Offline gateways that carry an account open
                                    // DepositScotranActivity; those without one open
                                    // DepositOfflineActivity.
                                    if(App.Deposit.depositGateway!![selectedIndex]?.deposit_gateway_offline_account!=null){
                                        context.startActivity(Intent(context, DepositScotranActivity::class.java))
                                    }else{
                                        context.startActivity(Intent(context, DepositOfflineActivity::class.java))
                                    }
                                }
                            }
                        } else {
                            // Closing the error dialog backs out of the gateway selection screen.
                            DialogUtils.errorDialog(context, response.body()?.status, response.body()?.icon, response.body()?.message, null, {
                                DepositSelectActivity.instance?.onBackPressed()
                            })
                        }
                    }

                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        LoadingUtils.hide()
                        // Network failures are not shown here; the plain string "onApiFailure"
                        // goes on the default EventBus for subscribers to handle.
                        EventBus.getDefault().post("onApiFailure")
                    }
                })
            }else{
                val dialog = PopupDialog(context)
                dialog.setContent(context.resources.getString(R.string.txt_tac_accept))
                dialog.setImageRes(R.drawable.ic_alert)
                dialog.setBtn_txt(context.resources.getString(R.string.confirm2))
                dialog.show()
            }
        }
    }

    override fun getItemId(position: Int): Long = position.toLong()
    /**
     * Returning the position makes every row its own view type, and onCreateViewHolder relies on
     * type 0 meaning the header.
     */
    override fun getItemViewType(position: Int): Int = position
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any exception while binding, such as a null gateway list or a failed cast, is caught
        // here instead of crashing the list.
        try {
            holder.itemView.visibility = View.VISIBLE
            if (position == 0) {
                (holder as ViewHolder_Header).bind()
            } else {
                (holder as ViewHolder_Item).bind(position-1)
            }
        } catch (e: Exception) {
            // A row that failed to bind is hidden rather than shown half filled; the next
            // successful bind makes it visible again.
            holder.itemView.visibility = View.GONE
        }
    }
}
