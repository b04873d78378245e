package com.jaltanor.android.utils.api

import android.util.Base64

import com.google.gson.Gson
import com.jaltanor.android.App
import com.jaltanor.android.BuildConfig
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.Consts
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.encryption.EncryptUtil

object APIUtils {

    private const val TIMEOUT_SECONDS = 30

    private val services = HashMap<String, APIService>()

    /** The encrypted POST endpoints (client/, apply/, message/, deposit/, withdrawal/). */
    val apiService: APIService
        get() = service("https://${App.apiDomain}/api/")

    /** The CMS site GETs (web_url, articles, calendar, symbols, apps_config, customer_service…). */
    val cmsSiteService: APIService
        get() = service("https://${App.cmsDomain}/site/")

    /** The CMS content GETs (app_banner, notice). */
    val cmsService: APIService
        get() = service("https://${App.cmsDomain}/cms/")

    @JvmName("apiServiceFn")
    fun getApiService() = apiService

    @JvmName("cmsSiteServiceFn")
    fun getCmsSiteService() = cmsSiteService

    @JvmName("cmsServiceFn")
    fun getCmsService() = cmsService

    /**
     * One service per base URL, built on first use, so a changed domain gets its own.
     */
    @Synchronized
    private fun service(baseUrl: String): APIService =
        services.getOrPut(baseUrl) {
            RetrofitUtils.getClient(baseUrl, TIMEOUT_SECONDS).create(APIService::class.java)
        }

    /**
     * The request model as JSON, AES-encrypted with the app key and BuildConfig.IV, in the
     * {"data": …} body every POST takes.
     */
    fun postData(model: Any): JsonModel.RequestData {
        val iv = Base64.decode(BuildConfig.IV, Base64.DEFAULT)
        return JsonModel.RequestData(EncryptUtil.AESEncrypt(Gson().toJson(model), "YOUR_AES_KEY", iv))
    }

    /**
     * Sets the domains at once, so requests made right after (the splash screen's auto login) have
     * them, then starts loading the config on the first call.
     */
    fun initDomainAndConfig(isFirst: Boolean) {
        App.apiDomain = BuildConfig.API_DOMAIN
        App.cmsDomain = BuildConfig.CMS_DOMAIN
        if (isFirst) AppsConfig.init()
    }

    /** The privacy policy page of the CMS site in the user's language. */
    fun getPrivacyPolicyURL(): String {
        return "https://${App.cmsDomain}/site/privacy_policy/${UserDataUtils.model().lang ?: Consts.sc}"
    }
}
