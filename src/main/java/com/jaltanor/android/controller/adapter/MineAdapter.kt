/*
 * Drives the menu list of an account screen as a RecyclerView adapter whose rows are localized
 * labels. setItem rebuilds the labels from the login and questionnaire flags and refreshes the
 * list. Each bound row gets a background by position parity, plus an animated red dot on the
 * questionnaire row. Clicks are dispatched by matching the row's current text against the same
 * string resources, so labels act as both display text and keys. The bgExpUrl field set by setItem
 * is read by the click handler, which fetches a URL from the API when it is empty.
 */
package com.jaltanor.android.controller.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.MainActivity
import com.jaltanor.android.controller.activity.information.AboutActivity
import com.jaltanor.android.controller.activity.information.FAQActivity
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.activity.information.SettingActivity
import com.jaltanor.android.controller.activity.transaction.FundManagementActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.PopupDialog
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MineAdapter(private val context: Context) : RecyclerView.Adapter<MineAdapter.ViewHolder>() {

    /**
     * Row order here fixes row positions, and each label is also what the click handler matches
     * on.
     */
    private var arrayList: ArrayList<String> = arrayListOf()

    /**
     * Null or empty means a click on the questionnaire row must fetch the URL from the server
     * first.
     */
    private var bgExpUrl: String? = null

    fun setItem(isLogin: Boolean? = null, isBgExp: Boolean? = null, bgExpUrl: String? = null) {
        // The URL is stored before the early return, so setItem(bgExpUrl = url) alone updates the
        // URL but leaves the rows and the list unchanged.
        this.bgExpUrl = bgExpUrl

        if (isLogin == null && isBgExp == null) return

        // A new list replaces the old one. With isBgExp true there are 7 rows, otherwise 6. If
        // isLogin is null but isBgExp is set, the last row is the login label, because only
        // isLogin == true selects logout.
        arrayList = arrayListOf()
        arrayList.add(context.getString(R.string.fund_management))
        arrayList.add(context.getString(R.string.information))
        if (isBgExp == true) {
            arrayList.add(context.getString(R.string.txt_investment_questions))
        }
        arrayList.add(context.getString(R.string.settings))
        arrayList.add(context.getString(R.string.faq))
        arrayList.add(context.getString(R.string.about))
        arrayList.add(context.getString(if(isLogin == true) R.string.logout else R.string.btn_login))
        // A full refresh is used because the row count and order may both change.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_mine, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Visibility is reset first because recycled views may have been hidden by an earlier
            // failed bind.
            holder.itemView.visibility = View.VISIBLE
            holder.bind()
        } catch (e: Exception) {
            // Any exception from bind hides the row instead of propagating.
            holder.itemView.visibility = View.GONE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up as nullable, so every use below is null-safe and silently
         * skipped if the id is absent.
         */
        private val item_view: RelativeLayout? = itemView.findViewById(R.id.item_view)
        private val tv_title: TextView? = itemView.findViewById(R.id.tv_title)
        private val iv_red_dot: AppCompatImageView? = itemView.findViewById(R.id.iv_red_dot)
        /**
         * Reads its row from layoutPosition, not the onBindViewHolder position. For example, row 0
         * gets cell_color_selector_2 and row 1 gets cell_color_selector_1.
         */
        fun bind() {
            // Alternate row backgrounds
            item_view?.background =
                if (layoutPosition % 2 == 0) ContextCompat.getDrawable(context, R.drawable.cell_color_selector_2) else ContextCompat.getDrawable(context, R.drawable.cell_color_selector_1)

            tv_title?.text = arrayList[layoutPosition]
            // Only the questionnaire label shows the dot. Every other row hides it explicitly, so
            // recycled views don't keep a stale dot.
            if (tv_title?.text == context.getString(R.string.txt_investment_questions)) {
                iv_red_dot?.visibility = View.VISIBLE
                iv_red_dot?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.inbox_red_dot_animation))
            } else {
                iv_red_dot?.visibility = View.GONE
            }

            // The label is read at click time, and `when` takes the first branch whose string
            // matches. Two resources with identical text would therefore both route to the earlier
            // branch.
            itemView.clickWithTrigger {
                val text = tv_title?.text
                when {
                    text == context.getString(R.string.fund_management) -> {
                        // The event name is chosen by guest status before the guest check, so
                        // guest clicks are logged even though they only get the dialog.
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "funds_click_visitor" else "funds_click_member")

                        if(UserDataUtils.isGuest()) {
                            DialogUtils.guestDialog(context)
                            // Leaves only the click lambda, skipping the activity start below.
                            return@clickWithTrigger
                        }

                        context.startActivity(Intent(context, FundManagementActivity::class.java))
                    }
                    text == context.getString(R.string.information) -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "self_information_click_visitor" else "self_information_click_member")

                        if(UserDataUtils.isGuest()) {
                            DialogUtils.guestDialog(context)
                            return@clickWithTrigger
                        }

                        context.startActivity(Intent(context, InformationActivity::class.java))
                    }
                    text == context.getString(R.string.txt_investment_questions) -> {
                        // Fetch the questionnaire URL when none was supplied
                        if(this@MineAdapter.bgExpUrl.isNullOrEmpty()) {
                            // The loading indicator is hidden in both onResponse and onFailure.
                            LoadingUtils.show(context)
                            // The fetched URL is not saved into bgExpUrl, so each click made while
                            // it is empty triggers a new request.
                            APIUtils.getApiService().checkBgExpInformation(APIUtils.postData(JsonModel.Request()))
                                .enqueue(object : Callback<JsonModel.ResponseData> {
                                    override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                                        LoadingUtils.hide()

                                        // Only status 0 counts as success here. A missing body
                                        // yields a null status and goes to the error dialog.
                                        if(response.body()?.status == 0) {
                                            val info = EncryptUtil.responseDecrypt(response, JsonModel.CheckBgExpInformation::class.java)
                                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info?.url)))
                                            TransitionUtils.animateSlideUp(context)
                                        } else {
                                            // Status, icon and message are passed through as-is
                                            // and may each be null.
                                            DialogUtils.errorDialog(context,
                                                response.body()?.status,
                                                response.body()?.icon,
                                                response.body()?.message)
                                        }
                                    }

                                    override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                                        LoadingUtils.hide()

                                        // Network failures are reported as a plain string event on
                                        // the default EventBus, for whatever subscriber handles
                                        // "onApiFailure".
                                        EventBus.getDefault().post("onApiFailure")
                                    }
                                })
                        } else {
                            // A URL supplied through setItem opens directly in an external viewer,
                            // with no request and no analytics event.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(this@MineAdapter.bgExpUrl)))
                            TransitionUtils.animateSlideUp(context)
                        }
                    }
                    text == context.getString(R.string.settings) -> {
                        // Settings, FAQ and About have no guest check and are open to everyone.
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "setting_click_visitor" else "setting_click_member")
                        context.startActivity(Intent(context, SettingActivity::class.java))
                    }
                    text == context.getString(R.string.faq) -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "faq_click_visitor" else "faq_click_member")
                        context.startActivity(Intent(context, FAQActivity::class.java))
                    }
                    text == context.getString(R.string.about) -> {
                        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "about_us_click_visitor" else "about_us_click_member")
                        context.startActivity(Intent(context, AboutActivity::class.java))
                    }
                    text == context.getString(R.string.logout) -> {
                        AnalyticsUtils.onEvent("logout_click_member")
                        // Logout waits for confirmation. Only the commit button runs
                        // App.instance.logout and moves to the login screen, while closing the
                        // dialog does nothing.
                        PopupDialog(context).apply {
                            imageRes = R.drawable.ic_logout
                            content = context.getString(R.string.txt_is_logout)
                            btn_txt = context.getString(R.string.confirm2)
                            showCloseBtn = true
                            setOnCommitClickListener {
                                App.instance.logout()
                                startLoginActivity()
                            }
                        }.show()
                    }
                    text == context.getString(R.string.btn_login) -> {
                        AnalyticsUtils.onEvent("login_click_visitor")
                        // Login data is initialized before the login screen is opened.
                        AppsConfig.initLoginUserData()
                        startLoginActivity()
                    }
                }
            }
        }

        /**
         * Finishes the MainActivity instance if one is held, so the login screen replaces it. When
         * instance is null, only the new activity is started.
         */
        private fun startLoginActivity() {
            context.startActivity(Intent(context, LoginActivity::class.java))
            MainActivity.instance?.finish()
        }
    }
}
