/*
 * Hosts a two-tab screen for viewing and editing personal and bank details, with a pager holding
 * one fragment per tab. The pager adapter is built only in initFragment, which runs when an
 * EventBus "refresh" or "failure" string arrives. Edits go out through editCommit, which picks the
 * request from the current page, builds its body in getPostData from the shared information model
 * and the picked image, and sends it with Retrofit. Every reply comes back through
 * updateOnResponse, which resets edit state, asks for confirmation and resends, or shows an error.
 * The editMode flag, the picked image files and the tab overlay views are shared by the back
 * button, tab switching and the response handler.
 */
package com.jaltanor.android.controller.activity.information

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.TabPagerAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.controller.fragment.information.InformationBankFragment
import com.jaltanor.android.controller.fragment.information.InformationPersonalFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.PhotoUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.widget.ConfirmUsdtInfoDialog
import com.jaltanor.android.widget.DeactivatedViewPager
import com.jaltanor.android.widget.PopupDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class InformationActivity : BaseActivity() {

    private var tabPagerAdapter: TabPagerAdapter? = null
    /**
     * Replaced in initFragment by any restored fragment of the same type, so the pager and these
     * fields refer to one instance.
     */
    private var fragment_1 = InformationPersonalFragment()
    private var fragment_2 = InformationBankFragment()

    /**
     * Public so other classes can set it; while true, back and tab switching go through a
     * confirmation popup. It is reset to false here only after a successful or no-change update.
     */
    var editMode = false
    /**
     * One-shot value from the launch bundle that opens a tab straight into edit mode; it is
     * cleared once used so later refresh events don't apply it again.
     */
    private var initEditMode: String? = null

    /**
     * Image picked for upload. getPostData sends it as the personal photo on tab 0 and as the
     * passbook photo on tab 1. Both files are cleared on page change and after an update is
     * applied.
     */
    var imageFile_1: File? = null
    var imageFile_2: File? = null

    /**
     * Runs on the main thread for string events; any other string is ignored. Both outcomes hide
     * the loading view and build or refresh the pages, so the screen settles even when the load
     * fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        if (state == "refresh" || state == "failure") {
            LoadingUtils.hide()
            initFragment()
        }
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_information
    }

    /**
     * Reloads the personal page when it is showing and at least one contact token is present. It
     * does nothing until initFragment has created the adapter, because tabPagerAdapter is still
     * null before then.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsUtils.onPageStart("InformationPage")

        val defaults = UserDataUtils.model()
        // The safe call makes a missing view compare as null, which is not 0, so the reload is
        // skipped.
        if (findViewById<DeactivatedViewPager>(R.id.viewPager)?.currentItem == 0) {
            val isPhoneNullOrEmpty = defaults.client_mobile_tel_token.isNullOrEmpty()
            val isReservePhoneNullOrEmpty = defaults.client_reserve_tel_token.isNullOrEmpty()
            val isEmailNullOrEmpty = defaults.client_email_token.isNullOrEmpty()

            if (!isPhoneNullOrEmpty || !isReservePhoneNullOrEmpty || !isEmailNullOrEmpty) {
                (tabPagerAdapter?.getItem(0) as? InformationPersonalFragment)?.initData()
            }
        }
    }

    /**
     * In edit mode the screen only closes when the popup is confirmed, so dismissing it keeps the
     * unsaved edits.
     */
    override fun onBackPressed() {
        hideKeyboard()
        if (editMode) {
            cancelEditPopup {
                finish()
                TransitionUtils.animateSlideRight(this)
            }
            return
        }

        finish()
        TransitionUtils.animateSlideRight(this)
    }

    /**
     * The listener runs only on the popup's commit button. Each caller passes what should happen
     * once the user agrees to drop the edits.
     */
    private fun cancelEditPopup(listener: View.OnClickListener) {
        val dialog = PopupDialog(this)
        dialog.setContent(getString(R.string.txt_cancel_update_and_leave))
        dialog.setImageRes(R.drawable.ic_alert)
        dialog.setBtn_txt(resources.getString(R.string.confirm2))
        dialog.setShowCloseBtn(true)
        dialog.setOnCommitClickListener(listener)
        dialog.show()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(getString(R.string.information))
        initNavBarStatus(true, true, true)

        // init
        UserDataUtils.initStaticData()
        UserDataUtils.initInformationModel(this)
        initEditMode = intentBundle.getString("editMode")

        // init tab layout
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))
        findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_FIXED
        findViewById<TabLayout>(R.id.tabLayout).tabGravity = TabLayout.GRAVITY_FILL
        (findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as LinearLayout).run {
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = ContextCompat.getDrawable(this@InformationActivity, R.drawable.tablayout_divider_vertical)
            dividerPadding = 3f.toDpInPx(this@InformationActivity)
        }

        findViewById<DeactivatedViewPager>(R.id.viewPager).apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int) {

                }

                // Order matters: the new page reloads first, then the page in the adapter's
                // lastPosition leaves edit mode, and only then is lastPosition updated. Updating
                // it earlier would end edit mode on the new page instead.
                override fun onPageSelected(position: Int) {
                    hideKeyboard()
                    // A picked image belongs to the page being left, so it is dropped to keep it
                    // from being uploaded with the other tab's data.
                    imageFile_1 = null
                    imageFile_2 = null

                    when (position) {
                        0 -> fragment_1.initData()
                        1 -> fragment_2.initData()
                    }

                    when (tabPagerAdapter?.lastPosition) {
                        0 -> fragment_1.endEditMode()
                        1 -> fragment_2.endEditMode()
                    }
                    tabPagerAdapter?.lastPosition = position
                }
            })
        }

        // These overlays cover the tabs while editing (see setTabLayoutEnabled). A tap on the
        // overlay for the other tab asks before leaving. For example, editing on page 0 and
        // tapping overlay index 1 shows the popup, and on confirm the model is reloaded, the tabs
        // are freed and page 1 is shown. A tap on the current tab's overlay does nothing.
        listOf(
            findViewById<View>(R.id.tabLayout_disable_1),
            findViewById(R.id.tabLayout_disable_2)
        ).forEachIndexed { index, view ->
            view.clickWithTrigger {
                if (findViewById<DeactivatedViewPager>(R.id.viewPager).currentItem != index) {
                    cancelEditPopup {
                        UserDataUtils.initInformationModel(this)
                        setTabLayoutEnabled(true)
                        findViewById<DeactivatedViewPager>(R.id.viewPager).currentItem = index
                    }
                }
            }
        }
    }

    /**
     * On the first call the adapter is null, so it is built and attached. On later calls only the
     * visible page is reset to view mode and reloaded, and its edit button is shown again. The
     * launch edit mode is applied after both branches.
     */
    private fun initFragment() {
        if (findViewById<DeactivatedViewPager>(R.id.viewPager)?.adapter == null) {
            // After a restore the pager shows the tabs the system brought back: the fields point at those.
            supportFragmentManager.fragments.forEach {
                if (it is InformationPersonalFragment) fragment_1 = it
                if (it is InformationBankFragment) fragment_2 = it
            }
            tabPagerAdapter = TabPagerAdapter(
                supportFragmentManager,
                arrayListOf<BaseFragment>(
                    fragment_1,
                    fragment_2
                ),
                arrayListOf(
                    getString(R.string.tab_text_jbzl),
                    getString(R.string.tab_text_yhzl)
                )
            )

            findViewById<DeactivatedViewPager>(R.id.viewPager).adapter = tabPagerAdapter
            // The limit is higher than the two pages, so both fragments stay alive and their
            // adapters can be reached from here at any time.
            findViewById<DeactivatedViewPager>(R.id.viewPager).offscreenPageLimit = 5
        } else {
            when (findViewById<DeactivatedViewPager>(R.id.viewPager).currentItem) {
                0 -> {
                    // Both flags are cleared before initData, so the reloaded rows draw in view
                    // mode.
                    fragment_1.adapter?.editMode = false
                    fragment_1.adapter?.forceShowEditButton = false

                    fragment_1.initData()
                    fragment_1.showEditBtn()
                }

                1 -> {
                    fragment_2.getBankAdapter()?.editMode = false
                    fragment_2.getBankAdapter()?.forceShowEditButton = false

                    fragment_2.getUsdtAdapter()?.editMode = false
                    fragment_2.getUsdtAdapter()?.forceShowEditButton = false

                    fragment_2.initData()
                    fragment_2.showEditBtn()
                }
            }
        }

        // Switches to the requested tab and puts its fragment into edit mode. Any value other than
        // the two handled here is left untouched.
        initEditMode?.let {
            when (it) {
                "information_edit" -> {
                    findViewById<DeactivatedViewPager>(R.id.viewPager)?.currentItem = 0
                    (tabPagerAdapter?.getItem(0) as? InformationPersonalFragment)?.editModeEnable()
                    initEditMode = null
                }

                "bank_edit" -> {
                    findViewById<DeactivatedViewPager>(R.id.viewPager)?.currentItem = 1
                    (tabPagerAdapter?.getItem(1) as? InformationBankFragment)?.editModeEnable()
                    initEditMode = null
                }
            }
        }
    }

    /**
     * The overlays work the other way round from the argument: enabling the tabs hides them with
     * GONE, and disabling makes them VISIBLE so they catch taps.
     */
    fun setTabLayoutEnabled(isEnabled: Boolean) {
        listOf(
            findViewById<View>(R.id.tabLayout_disable_1),
            findViewById<View>(R.id.tabLayout_disable_2)
        ).forEach {
            it.visibility = if (isEnabled) View.GONE else View.VISIBLE
        }
    }

    /**
     * Sends the visible page's edits. Every network outcome, including transport failure, goes
     * through updateOnResponse, which hides the loading view shown here.
     */
    fun editCommit() {
        LoadingUtils.show(this@InformationActivity)

        when (findViewById<DeactivatedViewPager>(R.id.viewPager).currentItem) {
            0 -> {
                val postData = getPostData("information_edit")
                postData ?: return

                APIUtils.getApiService().updatePersonalInformation(postData).enqueue(object : Callback<JsonModel.ResponseData> {
                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        updateOnResponse(null)
                        EventBus.getDefault().post("onApiFailure")
                    }

                    override fun onResponse(
                            call: Call<JsonModel.ResponseData>,
                            response: Response<JsonModel.ResponseData>) {

                        updateOnResponse(response)
                    }
                })
            }

            1 -> {
                // Step "1" is the first bank submit. updateOnResponse resends with "2" once the
                // user confirms the USDT details.
                val postData = getPostData("bank_edit", "1")
                postData ?: return

                APIUtils.getApiService().updateBankInformation(postData).enqueue(object : Callback<JsonModel.ResponseData> {
                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                        updateOnResponse(null)
                        // Failures pass null so the handler only hides loading, and the failure is
                        // broadcast as a string event for other subscribers.
                        EventBus.getDefault().post("onApiFailure")
                    }

                    override fun onResponse(
                            call: Call<JsonModel.ResponseData>,
                            response: Response<JsonModel.ResponseData>) {

                        updateOnResponse(response)
                    }
                })
            }
        }
    }

    /**
     * Builds the body for the personal or bank update from the shared information model, using ""
     * for every missing value. It returns null for any other type, and the callers then send
     * nothing. The step argument only reaches the bank request, as its status field.
     */
    private fun getPostData(type: String,
                            step: String = ""): JsonModel.RequestData? {

        when (type) {
            "information_edit" -> {
                val client_photo = PhotoUtils.fileToBase64(imageFile_1)
                val client_photo_filename = PhotoUtils.getImageType(this@InformationActivity, imageFile_1?.let { Uri.fromFile(it) })

                val userData = UserDataUtils.model()
                val personalData = App.Information.informationModel?.personal

                val client_nationality = personalData?.client_nationality ?: ""
                val client_residence = personalData?.client_residence ?: ""
                val client_province = personalData?.client_province ?: ""
                val client_city = personalData?.client_city ?: ""
                val client_address = personalData?.client_address ?: ""
                val client_mail_country = personalData?.client_mail_country ?: ""
                val client_mail_province = personalData?.client_mail_province ?: ""
                val client_mail_city = personalData?.client_mail_city ?: ""
                val client_mail_address = personalData?.client_mail_address ?: ""

                // A token is sent only when its matching value is present. For example, if
                // client_mobile_tel is empty, "" is sent even when a stored mobile token exists.
                val client_mobile_tel_token = if (userData.client_mobile_tel.isNullOrEmpty()) {
                    ""
                } else {
                    userData.client_mobile_tel_token ?: ""
                }

                val client_reserve_tel_token = if (userData.client_reserve_tel.isNullOrEmpty()) {
                    ""
                } else {
                    userData.client_reserve_tel_token ?: ""
                }

                val client_email_token = if (userData.client_email.isNullOrEmpty()) {
                    ""
                } else {
                    userData.client_email_token ?: ""
                }

                val client_wechat = personalData?.client_wechat ?: ""
                val client_qq = personalData?.client_qq ?: ""
                val client_live_stream_nickname = personalData?.client_live_stream_nickname ?: ""

                return APIUtils.postData(
                    JsonModel.UpdatePersonalInformation(
                        client_nationality = client_nationality,
                        client_residence = client_residence,
                        client_province = client_province,
                        client_city = client_city,
                        client_address = client_address,
                        client_photo = client_photo,
                        client_photo_filename = client_photo_filename,
                        client_mail_country = client_mail_country,
                        client_mail_province = client_mail_province,
                        client_mail_city = client_mail_city,
                        client_mail_address = client_mail_address,
                        client_reserve_tel_token = client_reserve_tel_token,
                        client_mobile_tel_token = client_mobile_tel_token,
                        client_email_token = client_email_token,
                        client_wechat = client_wechat,
                        client_qq = client_qq,
                        client_live_stream_nickname = client_live_stream_nickname
                    )
                )
            }

            "bank_edit" -> {
                val passbook_photo = PhotoUtils.fileToBase64(imageFile_1)
                val passbook_photo_filename = PhotoUtils.getImageType(this@InformationActivity, imageFile_1?.let { Uri.fromFile(it) })

                val bankData = App.Information.informationModel?.bank

                val client_bank_country = bankData?.client_bank_country ?: ""
                // The bank code is kept only when the country is "1". Otherwise "" is sent.
                val client_bank = if (App.Information.informationModel?.bank?.client_bank_country != "1") {
                    ""
                } else {
                    App.Information.informationModel?.bank?.client_bank ?: ""
                }
                val client_bank_province = bankData?.client_bank_province ?: ""
                val client_bank_city = bankData?.client_bank_city ?: ""
                val client_bank_branch = bankData?.client_bank_branch ?: ""
                // The free-text bank name is sent when the country is not "1" or the bank code is
                // "999". For example, country "1" with bank "12" sends bank "12" and name "".
                // Country "1" with bank "999" sends both. Country "2" sends bank "" and the name.
                val client_bank_name = if (App.Information.informationModel?.bank?.client_bank_country != "1" || App.Information.informationModel?.bank?.client_bank == "999") {
                    App.Information.informationModel?.bank?.client_bank_name ?: ""
                } else {
                    ""
                }
                val rem_code = bankData?.client_bank_rem_code ?: ""
                val bank_num = bankData?.client_bank_account_number ?: ""

                val usdtType = bankData?.client_usdt_type ?: ""
                val usdtAddress = bankData?.client_usdt_address ?: ""

                return APIUtils.postData(
                    JsonModel.UpdateBankInformation(
                        client_bank_country = client_bank_country,
                        client_bank = client_bank,
                        client_bank_province = client_bank_province,
                        client_bank_city = client_bank_city,
                        client_bank_branch = client_bank_branch,
                        client_bank_name = client_bank_name,
                        rem_code = rem_code,
                        bank_num = bank_num,
                        passbook_photo = passbook_photo,
                        passbook_photo_filename = passbook_photo_filename,
                        client_usdt_type = usdtType,
                        client_usdt_address = usdtAddress,
                        status = step
                    )
                )
            }
        }

        return null
    }

    /**
     * Always hides the loading view first. It returns true when the reply was handled here
     * (success, USDT confirmation or no change) and false for null or any other error.
     */
    fun updateOnResponse(response: Response<JsonModel.ResponseData>?): Boolean {
        LoadingUtils.hide()

        if (response == null) {
            return false
        }

        // success
        if (response.body()?.status == 0) {
            imageFile_1 = null
            imageFile_2 = null
            editMode = false

            // Turns off the bank list's edit overlay, since the bank page may have been the one
            // being edited.
            fragment_2.getBankAdapter()?.overlayIsEnable = false

            findViewById<DeactivatedViewPager>(R.id.viewPager).setPagingEnabled(true)
            setTabLayoutEnabled(true)
            UserDataUtils.initInformationModel(this)

            DialogUtils.errorDialog(
                context = this,
                status = response.body()?.status,
                icon = response.body()?.icon,
                message = response.body()?.message,
                disAppearWhenOK = true,
                disAppearSecond = 2000L)
            return true
        }

        when {
            // The server asks for the USDT details to be confirmed. The dialog shows the stored
            // type and address, and its commit resends the bank data with step "2". That reply
            // comes back into this method, so it can end in success or in another error dialog.
            response.body()?.error?.contains("msg_client.please_confirm_usdt_info") == true -> {
                ConfirmUsdtInfoDialog(this).apply {
                    setImageRes(response.body()?.icon)
                    setContent(response.body()?.message?.get(0) ?: "")
                    setUsdtType(App.Information.informationModel?.bank?.client_usdt_type
                        ?: "")
                    setUsdtAddress(App.Information.informationModel?.bank?.client_usdt_address
                        ?: "")
                    setOnCommitClickListener {
                        val postData = getPostData("bank_edit", "2")
                        postData ?: return@setOnCommitClickListener

                        APIUtils.getApiService().updateBankInformation(postData).enqueue(object : Callback<JsonModel.ResponseData> {
                            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                                updateOnResponse(null)
                                EventBus.getDefault().post("onApiFailure")
                            }

                            override fun onResponse(
                                call: Call<JsonModel.ResponseData>,
                                response: Response<JsonModel.ResponseData>) {

                                updateOnResponse(response)
                            }
                        })
                    }
                }.show()
                return true
            }

            // Nothing changed on the server side. Edit state is reset only when the dialog's close
            // button is tapped, so until then the screen stays in edit mode behind the dialog.
            response.body()?.error?.contains("msg_client.no_info_update") == true -> {
                DialogUtils.errorDialog(
                    context = this,
                    status = response.body()?.status,
                    icon = response.body()?.icon,
                    message = response.body()?.message,
                    listener = View.OnClickListener {
                        imageFile_1 = null
                        imageFile_2 = null
                        editMode = false
                        fragment_2.getBankAdapter()?.overlayIsEnable = false

                        findViewById<DeactivatedViewPager>(R.id.viewPager).setPagingEnabled(true)
                        setTabLayoutEnabled(true)
                        UserDataUtils.initInformationModel(this)
                    },
                    isBorderHide = true,
                    showOnlyCloseBtn = true)
                return true
            }
        }

        // Any other reply, including a missing body, shows a plain error dialog and leaves edit
        // mode and the picked images in place, so the user can correct the data and submit again.
        DialogUtils.errorDialog(
            context = this,
            status = response.body()?.status,
            icon = response.body()?.icon,
            message = response.body()?.message)
        return false
    }
}
