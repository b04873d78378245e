/*
 * Shows a paged list of deposit and withdrawal records in a RecyclerView and loads the pages
 * itself from the transaction record API. requestServer asks for ten records, from offset 0 on
 * refresh or from the current list size on loadMore, decrypts the reply into models and calls
 * notifyDataSetChanged, after which onBindViewHolder hands each item to ViewHolder.bind. Each
 * reply or failure posts the state string on EventBus so listeners can end their refresh or
 * load-more UI, and failures also post "onApiFailure". Receipt links open in an external browser
 * through redirectToBrowser.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransactionRecordAdapter(val context: Context): RecyclerView.Adapter<TransactionRecordAdapter.ViewHolder>() {
    /**
     * Null until the first successful refresh; refresh replaces the list, loadMore appends to it,
     * and a failed refresh sets it back to null so the list shows no rows.
     */
    var models: ArrayList<JsonModel.TransactionRecordItem>? = null

    override fun getItemCount(): Int = models?.size ?: 0

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        //金額タイトル
        val tv_amt_title = itemView.findViewById<TextView>(R.id.tv_amt_title)

        //振替種類
        val tv_transaction_type = itemView.findViewById<TextView>(R.id.tv_transaction_type)

        //申請日期
        val tv_apply_date = itemView.findViewById<TextView>(R.id.tv_apply_date)

        //订单号
        val tv_transaction_id = itemView.findViewById<TextView>(R.id.tv_transaction_id)

        //金額
        val tv_amt = itemView.findViewById<TextView>(R.id.tv_amt)

        //振替状态
        val tv_transaction_status = itemView.findViewById<TextView>(R.id.tv_transaction_status)

        //振替方式
        val view_transaction_method = itemView.findViewById<LinearLayout>(R.id.view_transaction_method)
        val tv_transaction_method = itemView.findViewById<TextView>(R.id.tv_transaction_method)

        //預金証明
        val iv_receipt_src = itemView.findViewById<AppCompatImageView>(R.id.iv_receipt_src)
        val tv_receipt_src = itemView.findViewById<TextView>(R.id.tv_receipt_src)

        /**
         * Deposit rows show the transfer method and, when a receipt URL exists, a tappable
         * receipt; withdrawal rows hide both, which matters because holders are recycled and keep
         * the visibility of the row they showed before.
         */
        fun bind(model: JsonModel.TransactionRecordItem) {

            when (model.transaction_type) {
                "deposit" -> {
                    //入金
                    tv_transaction_type.text = context.getString(R.string.txt_deposit_record)

                    view_transaction_method.visibility = View.VISIBLE

                    //預金証明がなければ非表示
                    if (model.receipt_src.isNullOrEmpty()) {
                        iv_receipt_src.visibility = View.GONE
                        tv_receipt_src.visibility = View.GONE
                    } else {
                        iv_receipt_src.visibility = View.VISIBLE
                        tv_receipt_src.visibility = View.VISIBLE

                        //預金証明
                        iv_receipt_src.clickWithTrigger {
                            redirectToBrowser(model.receipt_src)
                        }
                        tv_receipt_src.clickWithTrigger {
                            redirectToBrowser(model.receipt_src)
                        }
                    }
                }

                "withdrawal" -> {
                    //出金
                    tv_transaction_type.text = context.getString(R.string.txt_record_qkrecord)

                    view_transaction_method.visibility = View.GONE
                    iv_receipt_src.visibility = View.GONE
                    tv_receipt_src.visibility = View.GONE
                }
            }

            //金額
            tv_amt_title.text =
                context.resources.getString(R.string.amt) + "（" + context.resources.getString(R.string.txt_withdraw_hbtype_mj) + "）"

            //申請日時
            tv_apply_date.text = model.create_datetime

            //订单号
            tv_transaction_id.text = model.transaction_id

            //金額
            tv_amt.text = model.amount

            //振替方式
            tv_transaction_method.text = model.transaction_method

            //振替状态
            tv_transaction_status.text = model.status
        }
    }

    //@param state: loadMore || refresh
    fun requestServer(state: String){
        // Example: with 20 records loaded, loadMore asks for offset 20 and limit 10; any state
        // other than loadMore starts from offset 0.
        val offset = if (state == "loadMore"){
            models?.size ?: 0
        }else{
            0
        }

        val data = APIUtils.postData(JsonModel.ReqTransactionRecord(limit = 10, offset = offset))
        APIUtils.getApiService().transactionRecord(data).enqueue(object : Callback<JsonModel.ResponseData>{
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                // A nonzero status, or a missing body (the status then reads as null, which is not
                // 0), shows the error dialog and leaves models as they were.
                if(response.body()?.status != 0){
                    DialogUtils.errorDialog(context, response.body()?.status, response.body()?.icon, response.body()?.message)
                }else {

                    if (state == "refresh") {
                        // The encrypted response is decrypted into ResTransactionRecord, and its
                        // data list replaces the whole list.
                        models = EncryptUtil.responseDecrypt(response, JsonModel.ResTransactionRecord::class.java)?.data

                    }else if (state == "loadMore"){
                        val loadModels = EncryptUtil.responseDecrypt(response, JsonModel.ResTransactionRecord::class.java)?.data

                        // Items are appended to the existing list; while models is still null, the
                        // safe call adds nothing.
                        loadModels?.forEach {
                            models?.add(it)
                        }
                    }

                    notifyDataSetChanged()
                }
                // Posted after both a good and an error status, so listeners can stop their
                // indicators in either case.
                EventBus.getDefault().post(state)
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                // Only refresh clears the list; a failed loadMore keeps the rows already loaded.
                if (state == "refresh") {
                    models = null
                }

                notifyDataSetChanged()

                EventBus.getDefault().post(state)
                // Posted after the state event, as a separate signal that the request itself
                // failed.
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }


    //URLをブラウザで開く
    fun redirectToBrowser(url: String?) {
        // A null or empty URL starts nothing.
        if (url.isNullOrEmpty()) {
            return
        }

        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(i)

        TransitionUtils.animateSlideUp(context)
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionRecordAdapter.ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.cell_deposit_withdraw, parent, false))

    override fun onBindViewHolder(holder: TransactionRecordAdapter.ViewHolder, position: Int) {
        try {
            holder.itemView.visibility = View.VISIBLE
            // models!! throws when models is null, and a position past the list throws as well;
            // either exception is caught below and the row is hidden. Visibility is set back to
            // VISIBLE first because a recycled holder may have been hidden by an earlier failure.
            holder.bind(models!![position])
        }catch (e: Exception) {
            holder.itemView.visibility = View.GONE
        }
    }

}
