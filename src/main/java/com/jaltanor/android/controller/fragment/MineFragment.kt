/*
 * Shows the account screen: a header with member id, name and avatar above a RecyclerView menu
 * backed by MineAdapter. initView runs once per created view and fills the header from the cached
 * UserDataUtils model. Guests get a reduced header, the guest label and the default avatar. Every
 * onResume refetches the avatar and rebuilds the menu items, which can start a background check
 * whose result updates the adapter later. Network callbacks write results back to UserDataUtils.
 * Callbacks that touch views first check that the view still exists, because a reply can arrive
 * after the view is destroyed.
 */
package com.jaltanor.android.controller.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.ProfilePicActivity
import com.jaltanor.android.controller.adapter.MineAdapter
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.CustomLinearLayoutManager
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**我的*/
class MineFragment : BaseFragment() {
    /**
     * Created in initView and kept while the fragment lives; the ?. calls in initRecyclerView and
     * its callback do nothing while it is null.
     */
    private var adapter: MineAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsUtils.onPageStart("MinePage")
        // onResume follows onViewCreated, so the views and the adapter built in initView already
        // exist when these two calls use them.
        syncClientIcon()//调用api
        initRecyclerView()//初始化 RecyclerView
    }

    override fun initView() {
        val linearLayoutManager = CustomLinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager=linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        adapter = MineAdapter(mContext)
       requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
       // Keeps up to 100 off-screen item views bound instead of handing them back to the recycled
       // pool.
       requireView().findViewById<RecyclerView>(R.id.recyclerView).setItemViewCacheSize(100)
        // Guests get a header with the id and camera icon hidden and a 50dp square picture
        // container; the id passed below is null, and that null is never seen because tv_id is
        // gone.
        if (UserDataUtils.isGuest()) {
            requireView().findViewById<TextView>(R.id.tv_id).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_profile_camera).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.bn_profile_pic).layoutParams = LinearLayout.LayoutParams(toDpInPx(50f, mContext), toDpInPx(50f, mContext))
            setClientInformation(null, resources.getString(R.string.txt_guest_2))
            setClientIcon(null)
        } else {
            // The cached name is used when present; only an empty or null name triggers the server
            // fetch, which then stores the name for later visits.
            if (UserDataUtils.model().client_full_name.isNullOrEmpty()) {
                syncClientInformation()
            } else {
                setClientInformation(UserDataUtils.model().client_id, UserDataUtils.model().client_full_name)
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.bn_profile_pic).clickWithTrigger {
            // Guest taps are ignored, so only members can open the profile picture screen.
            if (UserDataUtils.isGuest()) return@clickWithTrigger
            startNewActivity(ProfilePicActivity::class.java)
        }
    }

    /**
     * 设置会员编号、姓名
     *
     * @param iclientLoginId：会员编号
     * @param iclientFullName：会员姓名
     */
    private fun setClientInformation(iclientLoginId: String? = null, iclientFullName: String? = null) {
        // The id goes straight into the string template, so a null id shows as the literal text
        // "null" after the label.
        requireView().findViewById<TextView>(R.id.tv_id).text = "${mContext.getString(R.string.account)}：$iclientLoginId"
        requireView().findViewById<TextView>(R.id.tv_name).text = iclientFullName
    }

    /**
     * 设置会员头像
     *
     * @param iconUrl：头像网址
     */
    private fun setClientIcon(iconUrl : String?) {
        // A null or empty URL sets the bundled default avatar without any network load.
        if (iconUrl.isNullOrEmpty()) {
            requireView().findViewById<CircleImageView>(R.id.iv_profile).setImageResource(R.drawable.ic_icon_default_avatar)
        } else {
            // The current drawable serves as the placeholder so the old avatar stays visible while
            // loading; NO_CACHE and NO_STORE skip Picasso's memory cache on read and write, so a
            // new image at the same URL is fetched again.
            requireView().findViewById<CircleImageView>(R.id.iv_profile).drawable.let { drawable ->
                Picasso.get().load(iconUrl)
                    .placeholder(drawable)
                    .error(R.drawable.ic_icon_default_avatar)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(requireView().findViewById<CircleImageView>(R.id.iv_profile))
            }
        }
    }

    //获取客户信息
    private fun syncClientInformation() {
        APIUtils.getApiService()
            .getClientInformation(APIUtils.postData(JsonModel.Request()))
            .enqueue(object : Callback<JsonModel.ResponseData> {
                /**正确回调*/
                override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                    // Only status 0 counts as success; any other status leaves the header as
                    // initView left it, with the name blank.
                    if (response.body()?.status == 0) {
                        // A null decrypt result or a missing personal block stores a null name, so
                        // the next initView fetches again.
                        val clientInformation = EncryptUtil.responseDecrypt(response, JsonModel.GetClientInformation::class.java)
                        val userDefaults = UserDataUtils.model()
                        userDefaults.client_full_name = clientInformation?.personal?.client_full_name
                        UserDataUtils.commit(userDefaults)
                        // requireView would throw once the view is destroyed, hence the view check
                        // before updating the header.
                        if (view != null) setClientInformation(userDefaults.client_id, userDefaults.client_full_name)
                    }
                }

                /**错误回调*/
                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    // On a network failure the header falls back to the cached id and name, and
                    // the "onApiFailure" string goes to the default EventBus for any subscriber.
                    if (view != null) setClientInformation(UserDataUtils.model().client_id, UserDataUtils.model().client_full_name)
                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }

    //获取账号头像
    private fun syncClientIcon() {
        // Guests never ask the server; initView already gave them the default avatar.
        if (UserDataUtils.isGuest()) return
        APIUtils.getApiService()
            .getClientLiveStreamIcon(APIUtils.postData(JsonModel.GetClientLiveStreamIcon()))
            .enqueue(object : Callback<JsonModel.ResponseData> {
                /**正确回调*/
                override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                    if (view == null) return
                    // A non-zero status resets to the default avatar; on success a null result or
                    // URL also ends in the default through setClientIcon.
                    if (response.body()?.status != 0) setClientIcon(null)
                    else EncryptUtil.responseDecrypt(response, JsonModel.ClientLiveStreamIcon::class.java).also {
                        setClientIcon(it?.client_live_stream_icon_url)
                    }
                }

                /**错误回调*/
                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    if (view != null) setClientIcon(null)
                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }

    //初始化 RecyclerView
    private fun initRecyclerView() {
        // Guests get setItem(false, false). Members get setItem(true, false) unless the cached
        // bg_exp_menu is true; then setItem(true, true) is shown at once and the server is asked
        // for bgExpUrl.
        if (UserDataUtils.isGuest()) {
            adapter?.setItem(false, false)
        } else {
            if (UserDataUtils.model().bg_exp_menu != true) adapter?.setItem(true, false)
            else {
                adapter?.setItem(true, true)

                APIUtils.getApiService()
                    .checkBgExpInformation(APIUtils.postData(JsonModel.Request()))
                    .enqueue(object : Callback<JsonModel.ResponseData> {
                        override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                            if (response.body()?.status == 0) {
                                EncryptUtil.responseDecrypt(response, JsonModel.CheckBgExpInformation::class.java).also {
                                    // The adapter is updated only through its bgExpUrl argument,
                                    // so the flags set before the request stay in place.
                                    adapter?.setItem(bgExpUrl = it?.url)
                                }
                            } else {
                                // A non-zero status clears and commits bg_exp_menu, so later
                                // resumes skip this request and show setItem(true, false)
                                // directly.
                                UserDataUtils.model().also {
                                    it.bg_exp_menu = false
                                    UserDataUtils.commit(it)
                                }
                                adapter?.setItem(true, false)
                            }
                        }

                        /**错误回调*/
                        override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                            // On failure the menu keeps setItem(true, true) with a null URL, and
                            // bg_exp_menu stays true, so the next resume tries again.
                            adapter?.setItem(bgExpUrl = null)
                            EventBus.getDefault().post("onApiFailure")
                        }
                    })
            }
        }
    }
}
