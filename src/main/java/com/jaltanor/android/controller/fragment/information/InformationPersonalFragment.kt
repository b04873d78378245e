/*
 * Shows the signed-in user's personal profile as a grouped RecyclerView list and switches it into
 * an edit mode that is shared with the hosting activity. initView calls initData, which builds the
 * sections from the cached personal record in App.Companion.Information and from the contact
 * fields in UserDataUtils. initView then attaches an InformationAdapter over those sections and
 * wires the edit button. editModeEnable and endEditMode change the same editMode flags on the
 * activity and the adapter, and lock or unlock paging. Every view access uses view!!, so these
 * methods must run only while the fragment's view exists.
 */
package com.jaltanor.android.controller.fragment.information

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.adapter.InformationAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.model.JsonModel.InformationItem
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.widget.CustomLinearLayoutManager
import com.jaltanor.android.widget.DeactivatedViewPager
import kotlinx.android.synthetic.main.fragment_information.view.*

/**
 * 基本資料-個人資料
 */
class InformationPersonalFragment : BaseFragment() {

    // Stays null until initView creates it after initData succeeds.
    var adapter: InformationAdapter? = null
    // Each entry is one visual section holding one or more rows, not one row.
    private var models: ArrayList<JsonModel.Information>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is rebuilt here, including when restored from saved state.
        initView()
    }

    override fun initView() {
        // initData returns false when no personal record is cached. In that case the progress view
        // stays visible, and no adapter or button listener is set.
        if (!initData()) return

        view!!.view_in_progress.setVisibility(View.GONE)

        // This fallback cannot trigger, because a true result from initData means models was just
        // assigned.
        adapter = InformationAdapter(mContext, models ?: return)
        view!!.recyclerView.apply {
            layoutManager = CustomLinearLayoutManager(mContext)
            setHasFixedSize(true)
            // Up to 100 off-screen row views are kept and reused without rebinding.
            setItemViewCacheSize(100)
            adapter = this@InformationPersonalFragment.adapter
        }
        // This tab shows only the first list, so the second list and its progress view are hidden.
        view!!.view_in_progress_2.setVisibility(View.GONE)
        view!!.recyclerView_2.setVisibility(View.GONE)

        view!!.btn_edit.clickWithTrigger {
            editModeEnable()
        }
    }

    // Each step uses a safe cast. If the host is not an InformationActivity, only the button and
    // the adapter change. Paging and tabs are locked so the user cannot leave the tab while
    // editing.
    fun editModeEnable() {
        view!!.btn_edit.visibility = View.GONE
        (mContext as? InformationActivity)?.editMode = true
        (mContext as? InformationActivity)?.findViewById<DeactivatedViewPager>(R.id.viewPager)
            ?.setPagingEnabled(false)
        (mContext as? InformationActivity)?.setTabLayoutEnabled(false)
        adapter?.editMode = true
        // Rebinds every row so each one redraws in its editable form.
        adapter?.notifyDataSetChanged()
    }

    fun initData(): Boolean {
        // Returns false when either informationModel or its personal field is null. info_update
        // may be null, and the rules below treat that case as allowed.
        val personal = App.Companion.Information.informationModel?.personal ?: return false
        val info_update = App.Companion.Information.informationModel?.info_update

        // A new list is built on each call, so calling this again replaces rows instead of
        // duplicating them.
        models = ArrayList()

        //基本資料
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_full_name), value = personal.client_full_name, show_detail = true)
        )))
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_gender), value = personal.client_gender, show_detail = true,showPicker = "gender"),
            InformationItem(title = mContext.getString(R.string.txt_client_dob), value = personal.client_dob, show_detail = true)
        )))
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_nationality), value = personal.client_nationality, show_detail = true,showPicker = "country")
        )))
        // !(x == false) is false only when client_address is explicitly false. For example, a null
        // info_update gives true, and so does a null client_address or a true one.
        models?.add(JsonModel.Information(title = mContext.getString(R.string.txt_client_address), marginTop = 12f, items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_residence), value = personal.client_residence, show_detail = !(info_update?.client_address == false),showPicker = "country",isAddress = true),
            InformationItem(title = mContext.getString(R.string.txt_client_province), value = personal.client_province, show_detail = !(info_update?.client_address == false),showPicker = "province",isAddress = true),
            InformationItem(title = mContext.getString(R.string.txt_client_city), value = personal.client_city, show_detail = !(info_update?.client_address == false),showPicker = "city",isAddress = true),
            InformationItem(title = mContext.getString(R.string.txt_client_full_address), value = personal.client_address, show_detail = !(info_update?.client_address == false),showPicker = "client_address",hint = mContext.getString(R.string.txt_please_enter_address))
        ), post_image_id = "client_address", show_image = !(info_update?.client_address == false)))
        // The address-image row follows the same visibility rule as the residential address
        // section above it.
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_address_image),showPicker = "image")
        ),show_image = !(info_update?.client_address == false)))
        // The mailing address rows pass no show_detail, so they take the adapter model's default
        // value.
        models?.add(JsonModel.Information(title = mContext.getString(R.string.txt_client_mail_address), marginTop = 12f, items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_residence), value = personal.client_mail_country,showPicker = "mail_country",isAddress = true),
            InformationItem(title = mContext.getString(R.string.txt_client_province), value = personal.client_mail_province,showPicker = "mail_province",isAddress = true),
            InformationItem(title = mContext.getString(R.string.txt_client_city), value = personal.client_mail_city,showPicker = "mail_city",isAddress = true),
            InformationItem(title = mContext.getString(R.string.txt_client_full_address), value = personal.client_mail_address,showPicker = "client_mail_address",hint = mContext.getString(R.string.txt_please_enter_address))
        ), post_image_id = "client_mail_address"))

        // The phone and email rows read from UserDataUtils.model() instead of personal. Each value
        // becomes null when that model is null.
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_mobile_tel), value = UserDataUtils.model()?.client_mobile_tel,showPicker = "mobile",hint = mContext.getString(R.string.txt_please_enter))
        )))
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_reserve_tel), value = UserDataUtils.model()?.client_reserve_tel,showPicker = "mobile2",hint = mContext.getString(R.string.txt_please_enter))
        )))
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_email), value = UserDataUtils.model()?.client_email,showPicker = "email",hint = mContext.getString(R.string.txt_please_enter_email))
        )))
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_wechat), value = personal.client_wechat,showPicker = "client_wechat",hint = mContext.getString(R.string.txt_please_enter_wechat))
        )))
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_qq), value = personal.client_qq,showPicker = "client_qq",hint = mContext.getString(R.string.txt_please_enter_qq))
        )))

        // The hint is two localized strings joined together, with no separator between them.
        models?.add(JsonModel.Information(items = arrayListOf(
            InformationItem(title = mContext.getString(R.string.txt_client_nickname), value = personal.client_live_stream_nickname,showPicker = "client_live_stream_nickname",hint = "${mContext.getString(R.string.txt_please_enter)}${mContext.getString(R.string.txt_client_nickname)}")
        )))

        // Adds a final section with no items that only switches on the hint layout.
        models?.add(JsonModel.Information(addHintLayout = true))
        // These values, and the assignments below, reach the adapter only when it already exists.
        // On the first call from initView the adapter is still null, so these lines do nothing.
        adapter?.countryId = personal.client_residence
        adapter?.provinceId = personal.client_province
        adapter?.mailCountryId = personal.client_mail_country
        adapter?.mailProvinceId = personal.client_mail_province
        // models was assigned above, so the return false branch is not reached.
        adapter?.models = models ?: return false
        adapter?.notifyDataSetChanged()
        return true
    }

    // Undoes editModeEnable. It uses hard casts, so it throws ClassCastException if the host is
    // not an InformationActivity. It throws a NullPointerException if the activity has no
    // viewPager.
    fun endEditMode() {
        view!!.btn_edit.visibility = View.VISIBLE
        (mContext as InformationActivity).editMode = false
        (mContext as InformationActivity).findViewById<DeactivatedViewPager>(R.id.viewPager).setPagingEnabled(true)
        adapter?.editMode = false
        adapter?.notifyDataSetChanged()
    }

    // Only restores the button's visibility; it leaves the edit flags unchanged.
    fun showEditBtn() {
        view!!.btn_edit.visibility = View.VISIBLE
    }
}
