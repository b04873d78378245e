/*
 * Shows the bank and USDT wallet fields from App.Information in two RecyclerView lists, and
 * switches them into an edit state after a server check. initData turns informationModel.bank into
 * two lists of Information rows. initView wraps those lists in InformationAdapter instances,
 * attaches them to recyclerView and recyclerView_2, and wires the edit button. That button calls
 * editModeEnable, which reads a BankInfoUpdate from checkBankInfoUpdateLog and then either unlocks
 * the lists, covers a list with a progress panel, or shows an error dialog. The adapters'
 * editMode, overlayIsEnable and forceShowEditButton flags, plus the host activity's paging switch,
 * are the state these methods share and that endEditMode resets.
 */
package com.jaltanor.android.controller.fragment.information

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.adapter.InformationAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel.BankInfoUpdate
import com.jaltanor.android.model.JsonModel.Information
import com.jaltanor.android.model.JsonModel.InformationItem
import com.jaltanor.android.model.JsonModel.Request
import com.jaltanor.android.model.JsonModel.ResponseData
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.CustomLinearLayoutManager
import com.jaltanor.android.widget.DeactivatedViewPager
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * endEditMode needs the host context to be an InformationActivity, because its hard casts throw
 * otherwise. editModeEnable reaches the activity through safe casts and simply skips those steps
 * for any other host.
 */
class InformationBankFragment : BaseFragment() {

    /**
     * Both adapters stay null until initView builds them, so any assignment made through them
     * before that point is a no-op.
     */
    private var bankAdapter: InformationAdapter? = null
    private var usdtAdapter: InformationAdapter? = null
    /**
     * Row lists for each RecyclerView. initData replaces both with new lists on every call.
     */
    private var bankModels: ArrayList<Information>? = null
    private var usdtModels: ArrayList<Information>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_information, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are built on every view creation, including a restore with saved state.
        initView()
    }

    override fun initView() {

        // Stops before any view wiring when there is no bank data, which leaves both lists without
        // adapters and the edit button without a handler.
        if (!initData()) return

        bankAdapter = InformationAdapter(mContext, bankModels ?: return)
        // The progress panel starts hidden, and editModeEnable shows it when the response carries
        // a bank record. The handler is empty, so a click on the panel triggers no action of its
        // own.
        view!!.findViewById<LinearLayout>(R.id.view_in_progress).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.view_in_progress).clickWithTrigger { }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = CustomLinearLayoutManager(mContext)
            // Fixed size tells RecyclerView that adapter changes don't resize the view itself. The
            // cache keeps up to 100 off-screen row views, so scrolling back to them doesn't rebind
            // them.
            setHasFixedSize(true)
            setItemViewCacheSize(100)
            adapter = bankAdapter
        }

        // The USDT adapter is created even when usdtModels is empty, which happens whenever no
        // USDT networks are known.
        usdtAdapter = InformationAdapter(mContext, usdtModels ?: return)
        view!!.findViewById<LinearLayout>(R.id.view_in_progress_2).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.view_in_progress_2).clickWithTrigger { }
        view!!.findViewById<RecyclerView>(R.id.recyclerView_2).run {
            layoutManager = CustomLinearLayoutManager(mContext)
            setHasFixedSize(true)
            setItemViewCacheSize(100)
            adapter = usdtAdapter
        }

        // Edit state is never entered directly here: it waits for the server response handled in
        // editModeEnable.
        view!!.findViewById<RelativeLayout>(R.id.btn_edit).clickWithTrigger {
            editModeEnable()
        }
    }

    /**
     * Returns true only when informationModel.bank exists. In that case both lists are rebuilt in
     * a fixed order, and each InformationItem carries an itemType string naming its field.
     */
    fun initData(): Boolean {
        App.Information.informationModel?.bank?.let { bank ->

            bankModels = arrayListOf()
            bankModels?.add(
                Information(
                    mContext.getString(R.string.txt_bank_information), null, 0f,
                    arrayListOf(
                        InformationItem(
                            mContext.getString(R.string.txt_client_bank_country),
                            bank.client_bank_country, itemType = "country", enable = true
                        )
                    )
                )
            )

            // The value depends on the country. When client_bank_country is "1", this row holds
            // client_bank and is enabled. For any other value, e.g. "2", it holds client_bank_name
            // and is disabled, and the bank_name row below, which has an entry hint, holds the
            // same client_bank_name.
            bankModels?.add(
                Information(
                    null, null, 0f,
                    arrayListOf(
                        InformationItem(
                            mContext.getString(R.string.txt_client_bank_name),
                            if (bank.client_bank_country == "1") bank.client_bank else bank.client_bank_name,
                            itemType = "bank",
                            enable = bank.client_bank_country == "1",
                            hint = mContext.getString(R.string.txt_please_enter_bank_name)
                        )
                    )
                )
            )

            bankModels?.add(
                Information(
                    null, null, 0f,
                    arrayListOf(
                        InformationItem(
                            null, bank.client_bank_name,
                            itemType = "bank_name",
                            hint = mContext.getString(R.string.txt_please_enter_bank_name)
                        )
                    )
                )
            )

            // Province and city share one Information entry, and it is the only entry given a
            // non-null extra key, client_bank_address.
            bankModels?.add(
                Information(
                    null, mContext.getString(R.string.txt_client_bank_address), 12f,
                    arrayListOf(
                        InformationItem(
                            mContext.getString(R.string.txt_client_province),
                            bank.client_bank_province, itemType = "province", enable = true
                        ),
                        InformationItem(
                            mContext.getString(R.string.txt_client_city),
                            bank.client_bank_city, itemType = "city", enable = true
                        )
                    ),
                    "client_bank_address"
                )
            )

            bankModels?.add(
                Information(
                    null, null, 12f,
                    arrayListOf(
                        InformationItem(
                            mContext.getString(R.string.txt_client_bank_branch),
                            bank.client_bank_branch, itemType = "client_bank_branch",
                            hint = mContext.getString(R.string.txt_please_enter_bank_branch)
                        )
                    )
                )
            )

            // Each hint is built by joining the generic "please enter" text with the field's own
            // label.
            bankModels?.add(
                Information(
                    null, null, 0f,
                    arrayListOf(
                        InformationItem(
                            mContext.getString(R.string.txt_client_bank_account_number),
                            bank.client_bank_account_number,
                            itemType = "client_bank_account_number",
                            hint = mContext.getString(R.string.txt_please_enter) + mContext.getString(
                                R.string.txt_client_bank_account_number
                            )
                        )
                    )
                )
            )

            bankModels?.add(
                Information(
                    null, null, 0f,
                    arrayListOf(
                        InformationItem(
                            mContext.getString(R.string.txt_client_bank_rem_code),
                            bank.client_bank_rem_code, itemType = "client_bank_rem_code",
                            hint = mContext.getString(R.string.txt_please_enter) + mContext.getString(
                                R.string.txt_client_bank_rem_code
                            )
                        )
                    )
                )
            )

            bankModels?.add(
                Information(
                    null, null, 0f,
                    arrayListOf(
                        InformationItem(
                            mContext.getString(R.string.bank_image),
                            null, itemType = "image"
                        )
                    )
                )
            )

            // usdtModels is reset to an empty list before deciding which list gets the wallet
            // rows.
            usdtModels = arrayListOf()
            // The closing entry, which has null rows, goes to exactly one list. When the USDT
            // network list is null or empty it is appended to bankModels and usdtModels stays
            // empty; otherwise it goes last in usdtModels, after the three wallet rows.
            if (App.Information.usdtNetworkList.isNullOrEmpty()) {
                bankModels?.add(Information(null, null, 0f, null, null, false, true))
            } else {
                // The network row is enabled and prefilled with client_usdt_type.
                usdtModels?.add(Information(
                    mContext.getString(R.string.txt_usdt_wallet), null, 0f,
                    arrayListOf(
                        InformationItem(mContext.getString(R.string.txt_usdt_network), bank.client_usdt_type, enable = true, itemType = "client_usdt_type")
                    )
                ))
                usdtModels?.add(
                    Information(
                        null, null, 0f,
                        arrayListOf(
                            InformationItem(
                                mContext.getString(R.string.txt_usdt_address),
                                bank.client_usdt_address,
                                itemType = "client_usdt_address",
                                hint = mContext.getString(R.string.txt_please_enter) + mContext.getString(R.string.txt_usdt_address)
                            )
                        )
                    )
                )
                // The hint row shows the delete text only when both client_usdt_type and
                // client_usdt_address are non-empty; otherwise its text is "".
                usdtModels?.add(
                    Information(
                        null, null, 0f, arrayListOf(
                            InformationItem(
                                if (bank.client_usdt_type.isNotEmpty() && bank.client_usdt_address.isNotEmpty()) mContext.getString(R.string.txt_information_delete_usdt) else "",
                                itemType = "hint"
                            )
                        )
                    )
                )

                usdtModels?.add(Information(null, null, 0f, null, null, false, true))
            }

            // On the first call from initView, bankAdapter and usdtAdapter are still null, so
            // these ids and the model assignments below do nothing and the lists reach the
            // adapters through their constructors instead. They apply only when initData runs
            // again after initView.
            bankAdapter?.countryId = bank.client_bank_country
            bankAdapter?.provinceId = bank.client_bank_province
            bankAdapter?.bankId = bank.client_bank

            bankAdapter?.models = bankModels ?: return false
            bankAdapter?.notifyDataSetChanged()

            usdtAdapter?.models = usdtModels ?: return false
            usdtAdapter?.notifyDataSetChanged()
            return true
        }
        return false
    }

    /**
     * Shows a loading indicator and asks the server for the bank info update log. The callback
     * then decides, separately for each list, whether it becomes editable or is locked under a
     * progress panel.
     */
    fun editModeEnable() {
        // Both callbacks hide this indicator again, including the dialog path that returns early.
        LoadingUtils.show(mContext)
        // A response that arrives after the fragment's view is gone is ignored.
        APIUtils.apiService.checkBankInfoUpdateLog(APIUtils.postData(Request()))
            .enqueue(object : Callback<ResponseData> {
                override fun onResponse(
                    call: Call<ResponseData>,
                    response: Response<ResponseData>
                ) {
                    LoadingUtils.hide()
                    if (view == null) return
                    // The update log is decoded before the status check because the non-zero
                    // branch reads its bank and usdt records. It may be null, and each use goes
                    // through a null-safe access.
                    val updateLog =
                        EncryptUtil.responseDecrypt(response, BankInfoUpdate::class.java)

                    val json = response.body()
                    // A body with status 0 unlocks both lists at once and hides both panels,
                    // regardless of what updateLog holds.
                    if (json != null && json.status == 0) {
                        view!!.findViewById<RelativeLayout>(R.id.btn_edit).visibility = View.GONE
                        (mContext as? InformationActivity)?.setTabLayoutEnabled(false)
                        (mContext as? InformationActivity)?.editMode = true
                        (mContext as? InformationActivity)?.findViewById<DeactivatedViewPager>(R.id.viewPager)
                            ?.setPagingEnabled(false)

                        view!!.findViewById<LinearLayout>(R.id.view_in_progress).visibility = View.GONE
                        view!!.findViewById<LinearLayout>(R.id.view_in_progress_2).visibility = View.GONE
                        getBankAdapter()?.editMode = true
                        getUsdtAdapter()?.editMode = true
                        getBankAdapter()?.overlayIsEnable = false
                        getUsdtAdapter()?.overlayIsEnable = false
                        getBankAdapter()?.notifyDataSetChanged()
                        getUsdtAdapter()?.notifyDataSetChanged()
                    } else {

                        // With a bank record and no USDT networks, only an error dialog using the
                        // record's icon and message is shown. The method then returns with the
                        // edit button still visible and paging unchanged.
                        if (updateLog?.bank != null && App.Information.usdtNetworkList.isNullOrEmpty()) {
                            DialogUtils.errorDialog(
                                mContext, 0, updateLog.bank!!.icon, updateLog.bank!!.message,
                                null, null, null, false, true
                            )
                            return
                        }

                        // Every other non-zero case enters the edit state for the page, and each
                        // list is then configured separately below.
                        view!!.findViewById<RelativeLayout>(R.id.btn_edit).visibility = View.GONE
                        (mContext as? InformationActivity)?.setTabLayoutEnabled(false)
                        (mContext as? InformationActivity)?.editMode = true
                        (mContext as? InformationActivity)?.findViewById<DeactivatedViewPager>(R.id.viewPager)
                            ?.setPagingEnabled(false)

                        // A bank record locks the bank list: the panel is shown, editMode is off
                        // and the overlay is on. Without a record, the bank list becomes editable.
                        if (updateLog?.bank != null) {
                            view!!.findViewById<LinearLayout>(R.id.view_in_progress).visibility = View.VISIBLE
                            view!!.findViewById<AppCompatImageView>(R.id.iv_in_progress_icon).setImageResource(
                                when (updateLog.bank!!.icon) {
                                    1 -> R.drawable.ic_yes
                                    2 -> R.drawable.ic_alert
                                    3 -> R.drawable.ic_no
                                    4 -> R.drawable.ic_clock
                                    else -> 0
                                }
                            )
                            // Message lines are joined with newlines, and a null message list
                            // gives empty text.
                            view!!.findViewById<TextView>(R.id.tv_in_progress_content).text =
                                TextUtils.join("\n", updateLog.bank!!.message ?: listOf<String>())
                            getBankAdapter()?.editMode = false
                            getBankAdapter()?.overlayIsEnable = true
                        } else {
                            view!!.findViewById<LinearLayout>(R.id.view_in_progress).visibility = View.GONE
                            getBankAdapter()?.editMode = true
                            getBankAdapter()?.overlayIsEnable = false
                        }

                        // The USDT panel is used only when networks exist, matching initData,
                        // which builds USDT rows only in that case.
                        if (updateLog?.usdt != null && !App.Information.usdtNetworkList.isNullOrEmpty()) {
                            view!!.findViewById<LinearLayout>(R.id.view_in_progress_2).visibility = View.VISIBLE
                            view!!.findViewById<AppCompatImageView>(R.id.iv_in_progress_icon_2).setImageResource(
                                when (updateLog.usdt!!.icon) {
                                    1 -> R.drawable.ic_yes
                                    2 -> R.drawable.ic_alert
                                    3 -> R.drawable.ic_no
                                    4 -> R.drawable.ic_clock
                                    else -> 0
                                }
                            )
                            view!!.findViewById<TextView>(R.id.tv_in_progress_content_2).text =
                                TextUtils.join("\n", updateLog.usdt!!.message ?: listOf<String>())
                            getUsdtAdapter()?.editMode = false
                            getUsdtAdapter()?.overlayIsEnable = true

                            // Example: with bank null and usdt set, the bank list is editable and
                            // the USDT list is locked, with forceShowEditButton also set on its
                            // adapter.
                            if (updateLog.bank == null) {
                                getUsdtAdapter()?.forceShowEditButton = true
                            }
                        } else {
                            view!!.findViewById<LinearLayout>(R.id.view_in_progress_2).visibility = View.GONE
                            getUsdtAdapter()?.editMode = true
                            getUsdtAdapter()?.overlayIsEnable = false
                        }

                        // Both lists are redrawn only after all their flags are final.
                        getBankAdapter()?.notifyDataSetChanged()
                        getUsdtAdapter()?.notifyDataSetChanged()
                    }
                }

                // On failure, the indicator is hidden and the string "onApiFailure" is posted on
                // the default EventBus. No view state changes, so the edit button stays visible.
                override fun onFailure(call: Call<ResponseData>, t: Throwable) {
                    LoadingUtils.hide()
                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }

    /**
     * Requires a live view and an InformationActivity host, since the !! and the hard casts throw
     * otherwise. It clears all three flags on both adapters, so a forceShowEditButton set by
     * editModeEnable does not carry over into the next edit.
     */
    fun endEditMode() {
        view!!.findViewById<LinearLayout>(R.id.view_in_progress).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.view_in_progress_2).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.btn_edit).visibility = View.VISIBLE
        (mContext as InformationActivity).editMode = false
        (mContext as InformationActivity).findViewById<DeactivatedViewPager>(R.id.viewPager)
            .setPagingEnabled(true)
        bankAdapter?.editMode = false
        bankAdapter?.overlayIsEnable = false
        bankAdapter?.forceShowEditButton = false
        bankAdapter?.notifyDataSetChanged()
        usdtAdapter?.editMode = false
        usdtAdapter?.overlayIsEnable = false
        usdtAdapter?.forceShowEditButton = false
        usdtAdapter?.notifyDataSetChanged()
    }

    /**
     * Resets only panel and button visibility; the adapter flags and activity paging are left as
     * they are.
     */
    fun showEditBtn() {
        view!!.findViewById<LinearLayout>(R.id.view_in_progress).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.view_in_progress_2).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.btn_edit).visibility = View.VISIBLE
    }

    //Getter/Setter
    fun getBankAdapter(): InformationAdapter? = bankAdapter

    /**
     * Replaces the stored reference only; the RecyclerView keeps whatever adapter initView
     * attached to it.
     */
    fun setBankAdapter(bankAdapter: InformationAdapter?) {
        this.bankAdapter = bankAdapter
    }

    fun getUsdtAdapter(): InformationAdapter? = usdtAdapter

    fun setUsdtAdapter(usdtAdapter: InformationAdapter?) {
        this.usdtAdapter = usdtAdapter
    }
}
