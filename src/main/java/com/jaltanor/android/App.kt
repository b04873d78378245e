/*
 * Application subclass that sets up process-wide services when the app starts. onCreate records
 * the instance, registers lifecycle tracking, then initialises DNS, network, analytics, API
 * domains, socket, image loading, refresh-layout defaults and two chat SDKs, in that order. The
 * companion and the nested objects hold mutable state that screens share: domains, the DNS
 * service, open activities, and registration, message, deposit and withdrawal data. logout clears
 * web, login, socket, push and chat state before calling the server. exit finishes every tracked
 * activity.
 */
package com.jaltanor.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.alibaba.sdk.android.httpdns.HttpDnsService
import com.facebook.drawee.backends.pipeline.Fresco
import com.jaltanor.android.App.Deposit as DepositObject
import com.jaltanor.android.App.Information as InformationObject
import com.jaltanor.android.App.Message as MessageObject
import com.jaltanor.android.App.Withdrawal as WithdrawalObject
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.HttpDnsUtils
import com.jaltanor.android.utils.NetworkUtils
import com.jaltanor.android.utils.SocketUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.push.PushUtils
import com.jaltanor.android.widget.CustomRefreshFooter
import com.jaltanor.android.widget.CustomRefreshHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.umeng.analytics.MobclickAgent
import im.crisp.client.Crisp
import java.io.File
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import zendesk.chat.Chat

class App : Application() {
    companion object {
        @JvmField var apiDomain: String? = null
        @JvmField var cmsDomain: String? = null
        @JvmField var httpDns: HttpDnsService? = null

        /**
         * Assigned at the start of onCreate. Reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        @JvmName("getAppInstance")
        fun getInstance(): App = instance

        // 集合存放所有的Activity
        private val activityList = ArrayList<Activity>()

        /**
         * This getter always returns "PRO".
         */
        val buildType: String
            get() = "PRO"

        fun getApiDomain(): String? {
            return apiDomain
        }

        fun setApiDomain(apiDomain: String?) {
            App.apiDomain = apiDomain
        }

        fun getCmsDomain(): String? {
            return cmsDomain
        }

        fun setCmsDomain(cmsDomain: String?) {
            App.cmsDomain = cmsDomain
        }

        fun getHttpDns(): HttpDnsService? {
            return httpDns
        }

        fun setHttpDns(httpDns: HttpDnsService?) {
            App.httpDns = httpDns
        }

        var isCheckUpdate: Boolean = true

        // The objects below are App's own, so App.Information reaches them; these properties
        // let App.Companion.Information reach them too.
        val Information: InformationObject get() = InformationObject
        val Message: MessageObject get() = MessageObject
        val Deposit: DepositObject get() = DepositObject
        val Withdrawal: WithdrawalObject get() = WithdrawalObject
    }

        /**
         * Registration data that is kept for the whole process: server models, the signature
         * bitmap, captured image files and lookup lists. LinkedHashMap keeps entries in insertion
         * order when iterated.
         */
        object Information {
            var registrationDocModel: JsonModel.ClientRegistration? = null
            var registrationApplyModel: JsonModel.ApplyStatus? = null
            var informationModel: JsonModel.GetClientInformation? = null
            var registrationModel: JsonModel.ClientRegistration? = null
            var registrationTermsAndConditions: JsonModel.RegisterClientTermsAndConditions? = null
            var registrationSignBitmap: Bitmap? = null

            var cardFrontImageFile: File? = null
            var cardReverseImageFile: File? = null
            var addressImageFile: File? = null
            var bankFrontImageFile: File? = null

            var countryList = LinkedHashMap<String, String>()
            var provinceList = LinkedHashMap<String, String>()
            /**
             * Two-level map in which each outer key owns its own ordered map of entries.
             */
            var cityList = LinkedHashMap<String, LinkedHashMap<String, String>>()
            var bankList = LinkedHashMap<String, String>()
            var usdtNetworkList: ArrayList<String>? = null
        }

        /**
         * enableMessageBadge reads this state. For guests, guestSize is compared with the number
         * of ids in guestReadList.
         */
        object Message {
            var enableBadge = false
            var guestSize = 0
            var guestReadList = ArrayList<String>()
        }

        /**
         * Deposit-flow values that one screen stores and later screens read. They start as null
         * and are only changed by assignment.
         */
        object Deposit {
            // [Deposit] Amount
            var depositRequestAmount: String? = null

            // [Deposit] Currency ID
            var depositCurrency: String? = null

            // [Deposit] Currency Name
            var depositCurrencyName: String? = null

            // [Deposit] GatewayType
            var depositType: String? = null

            // [Deposit] GatewayLabel
            var depositGatewayLabel: String? = null

            // [Deposit] GatewayID
            var depositGatewayId: Int? = null

            // [Deposit] GatewayIcon
            var depositGatewayIcon: String? = null

            // [Deposit] ImageSrc
            var depositReceiptSrcUrl: String? = null

            // [Deposit] Gateway Offline Url
            var depositGatewayOfflineUrl: JsonModel.DepositGatewayOfflineUrl? = null

            // [Deposit] Gateway
            var depositGateway: ArrayList<JsonModel.DepositGatewayItem>? = null

            // [Deposit] Gateway Offline Account
            var depositGatewayOfflineAccount: ArrayList<JsonModel.DepositGatewayOfflineAccount>? =
                null
        }

        /**
         * Withdrawal-flow values shared across screens, and they start as null.
         */
        object Withdrawal {
            // [Withdrawal] Amount
            var withdrawalRequestAmount: String? = null

            // [Withdrawal] Method
            var withdrawalMethod: String? = null
        }

    override fun onCreate() {
        super.onCreate()

        // Set before any other setup, so anything the following calls reach through getInstance
        // finds a ready reference.
        instance = this

        // Registered before any activity can start, so the tracker sees every activity's
        // lifecycle.
        registerActivityLifecycleCallbacks(AppLifecycleTracker())

        HttpDnsUtils.init()
        NetworkUtils.initNetworkChangeReceiver(this)

        AnalyticsUtils.init()

        APIUtils.initDomainAndConfig(true)

        // Socket
        SocketUtils.initSocketURL()
        SocketUtils.initSymbolStatus()

        // Fresco
        Fresco.initialize(this)

        // SmartRefreshLayout
        initSmartRefreshLayout()

        // Zendesk，主要用于调用系统内置的在线客服系统，原生集成。
        Chat.INSTANCE.init(this, "YOUR_ZENDESK_CHAT_ACCOUNT_KEY")

        Crisp.configure(this, "YOUR_CRISP_WEBSITE_ID")

        // Clears any previous chat session on every launch. logout does the same.
        Crisp.resetChatSession(this)
    }

    /**
     * Installs global defaults that every SmartRefreshLayout created later picks up. It runs in
     * onCreate, so these defaults are in place before any layout is inflated.
     */
    private fun initSmartRefreshLayout() {
        SmartRefreshLayout.setDefaultRefreshInitializer { context: Context, layout: RefreshLayout ->
            layout.setPrimaryColorsId(
                R.color.color_normal_bg
            ) //主体颜色
        }

        // Each layout gets a fresh header instance. The last expression of the lambda is the value
        // it returns.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context: Context, layout: RefreshLayout ->
            var header =
                CustomRefreshHeader(context)
            header
        }

        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context: Context, layout: RefreshLayout ->
            var footer =
                CustomRefreshFooter(context)
            footer
        }
    }

    /**
     * Guests get a badge while unread items remain. For example, with guestSize 5 and three read
     * ids, 3 < 5 gives true, and at five read ids it gives false. Logged-in users get the stored
     * enableBadge flag.
     */
    fun enableMessageBadge(): Boolean {
        var res = false
        res = if (UserDataUtils.isGuest()) {
            Message.guestReadList.size < Message.guestSize
        } else {
            Message.enableBadge
        }
        return res
    }

    /**
     * Local state is cleared first: web storage, cookies, login data, socket, push id and chat
     * session. Only then is the server logout requested.
     */
    fun logout() {
        // 重置登录方式
        WebStorage.getInstance().deleteAllData()
        // The null callback means no one is told when removal finishes. flush then writes the
        // cookie store to persistent storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        // 注销本地登录数据
        AppsConfig.initLoginUserData()

        // 注销Socket服务
        SocketUtils.disconnect()

        // 解绑PUSH_ID
        PushUtils.updateDeviceId(this, null)

        // 重置在线客服系统的识别码
        Crisp.resetChatSession(this)

        // 调用退出登录接口
        APIUtils.getApiService().logout(APIUtils.postData(JsonModel.Request()))
            .enqueue(object : Callback<JsonModel.ResponseData> {
                // Every HTTP response is ignored, including error statuses. Local logout has
                // already happened above, so the server's answer changes nothing here.
                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {

                }

                override fun onFailure(
                    call: Call<JsonModel.ResponseData>,
                    t: Throwable
                ) {
                    // On a network failure, the plain string "onApiFailure" is posted on the
                    // default EventBus for any String subscriber.
                    EventBus.getDefault().post("onApiFailure")
                }
            })
    }

    fun addActivity(activity: Activity) {
        activityList.add(activity)
    }

    fun removeActivity(activity: Activity) {
        // ArrayList.remove drops only the first matching entry. It does nothing if the activity is
        // absent.
        activityList.remove(activity)
    }

    fun exit() {
        // Analytics is told about the process ending before the activities are finished.
        // Afterwards the list is emptied so that no references remain.
        MobclickAgent.onKillProcess(this)
        for (activity in activityList) {
            activity.finish() // finish()方法 结束指定Activity
        }
        activityList.clear()
    }
}
