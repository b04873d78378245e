/*
 * Holds newsletter records for a RecyclerView and binds each one through InboxViewHolder.
 * requestServer loads records ten at a time from the guest or signed-in service, chosen by whether
 * Prefs holds a non-empty token. It passes this adapter to the matching callback.
 */
package com.jaltanor.android.ui.inbox

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.model.JsonModel
import inboxsupport.GuestRecordCallback
import inboxsupport.InboxViewHolder
import inboxsupport.RecordCallback
import network.ApiClient
import prefs.Prefs
import java.util.ArrayList

class InboxAdapter(val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @JvmField
    var selectMode: Boolean = false
    /**
     * While true, requestServer returns at once, and this method never clears it.
     */
    var loading: Boolean = false

    var items = ArrayList<JsonModel.NewsletterRecord>()

    fun setSelectMode(value: Boolean){
        selectMode = value;
        // Redraws every row so each holder sees the new mode. With no items, the range 0..-1 is
        // empty and nothing is notified.
        for(i in 0..items.size-1){
            this.notifyItemChanged(i)
        };
    }

    fun requestServer(option: String, type: String){
        if(loading) return;

        loading = true;
        // A refresh starts over at 0. Otherwise the offset is the count already loaded, so with 20
        // items the next call asks for records 20 to 29.
        val offset = if(type == "refresh") 0 else items.size;
        val vo = JsonModel.ReqNewsletterRecord(option = option, limit = 10, offset = offset)

        if(Prefs.getToken(null, 3, false).isNullOrEmpty()) {
            ApiClient.getGuestService(null).newsletterRecordGuest(ApiClient.toBody(vo)).enqueue(
                GuestRecordCallback(this, option, type))
        }else{
            ApiClient.getService().newsletterRecord(ApiClient.toBody(vo)).enqueue(
                RecordCallback(this, option, type))
        }
    }

    override fun getItemCount(): Int {
        return items.size;
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val myHolder = holder as InboxViewHolder
        try {
            myHolder.itemView.visibility = View.VISIBLE;
            myHolder.bind(items.get(position))
        } catch (e: Exception) {
            e.printStackTrace();
            myHolder.itemView.visibility = View.GONE;
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return InboxViewHolder(this, parent)
    }

}
