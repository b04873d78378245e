/*
 * Declares the app's HTTP endpoints as a Retrofit interface, whose implementation Retrofit
 * generates at runtime from the annotations, so no method here has a body. GET methods build their
 * URLs by substituting @Path arguments into the relative path and mostly return maps or lists
 * parsed from the response. POST methods send a JsonModel.RequestData body and get back the shared
 * JsonModel.ResponseData wrapper, so the signature does not say which fields an endpoint reads or
 * fills; the caller decides that. Every method only returns an unstarted Call, and nothing reaches
 * the network until the caller executes or enqueues it. Each Call can run once, so a repeated
 * request needs a new call or clone().
 */
package com.jaltanor.android.utils.api

import com.jaltanor.android.model.JsonModel

import java.util.ArrayList
import java.util.LinkedHashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface APIService {

    @GET("web_url/{lang}/{location}")
    fun getWebUrl(@Path("lang") lang: String?, @Path("location") region: String): Call<JsonModel.WebUrl>

    @GET("app_banner/{lang}")
    fun getBanner(@Path("lang") lang: String): Call<JsonModel.Banner>

    /**
     * offset and limit are written into the path as decimal text, so offset 20 and limit 10 give
     * article_topic/20/10/{lang}/cn; the trailing cn is a fixed segment, not a parameter. A
     * LinkedHashMap iterates in insertion order, so entries come out in the order they were added
     * while parsing the response.
     */
    @GET("article_topic/{offset}/{limit}/{lang}/cn")
    fun getArticleTopic(@Path("offset") offset: Int, @Path("limit") limit: Int, @Path("lang") lang: String?): Call<LinkedHashMap<Int, JsonModel.DataItem>>

    @GET("article_strategy/{offset}/{limit}/{lang}/cn")
    fun getArticleStrategy(@Path("offset") offset: Int, @Path("limit") limit: Int, @Path("lang") lang: String): Call<LinkedHashMap<Int, JsonModel.DataItem>>

    @GET("article_expert/{offset}/{limit}/{lang}/cn")
    fun getArticleExpert(@Path("offset") offset: Int, @Path("limit") limit: Int, @Path("lang") lang: String?): Call<LinkedHashMap<Int, JsonModel.DataItem>>

    /**
     * Unlike the article and rapid news lists, this path ends at the language segment with no
     * fixed cn segment, so the list endpoints do not share one URL pattern.
     */
    @GET("notice/{offset}/{limit}/{lang}")
    fun getNotice(@Path("offset") offset: Int, @Path("limit") limit: Int, @Path("lang") lang: String?): Call<LinkedHashMap<Int, JsonModel.DataItem>>

    @GET("aboutus_menu/{lang}/{location}")
    fun getAboutUsMenu(@Path("lang") lang: String?, @Path("location") location: String): Call<LinkedHashMap<Int, JsonModel.AboutUsMenu>>

    @POST("client/get_client_information")
    @Headers("content-Type: application/json")
    fun getClientInformation(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    /**
     * This posts under client/, while clientForgetPassword posts to apply/client_forget_password;
     * the two reach different paths, so choose between them by path rather than by name.
     */
    @POST("client/forget_password")
    @Headers("content-Type: application/json")
    fun forgetPassword(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/login")
    @Headers("content-Type: application/json")
    fun login(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/logout")
    @Headers("content-Type: application/json")
    fun logout(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    /**
     * The default for location applies only to Kotlin callers that omit the argument; the
     * generated proxy receives the resolved value like any other argument.
     */
    @GET("symbols/{lang}/{location}")
    fun getQuotationSymbol(@Path("lang") lang: String, @Path("location") location: String = ""): Call<LinkedHashMap<String, JsonModel.QuotesSymbol>>

    @POST("client/get_static_data_list")
    @Headers("content-Type: application/json")
    fun getStaticDataList(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    /**
     * Unlike the other lookups, this one is parsed as an ArrayList, so results are read by
     * position rather than by key.
     */
    @GET("country/{lang}")
    fun getCalendarCountry(@Path("lang") lang: String?): Call<ArrayList<JsonModel.CalendarCountry>>

    @GET("{type}/{date}/{lang}/cn")
    fun getCalendarEvent(@Path("type") type: String, @Path("date") date: String, @Path("lang") lang: String?): Call<LinkedHashMap<Int, JsonModel.CalendarEvent>>

    @GET("bankrate/{lang}/cn")
    fun getCalendarBankRate(@Path("lang") lang: String?): Call<LinkedHashMap<Int, JsonModel.CalendarBankRate>>

    /**
     * Five values fill the path in this order: date, order, country, importance, lang. importance
     * is an Int and is written as its decimal text, e.g. 3 gives the segment 3.
     */
    @GET("calendar/{date}/{order}/{country}/{importance}/{lang}/cn")
    fun getCalendar(@Path("date") date: String, @Path("order") order: String, @Path("country") country: String, @Path("importance") importance: Int, @Path("lang") lang: String?): Call<LinkedHashMap<Int, JsonModel.Calendar>>

    @GET("country_calendar/{country}/{lang}/cn")
    fun getCalendarForCountry(@Path("country") country: String, @Path("lang") lang: String?): Call<LinkedHashMap<Int, JsonModel.Calendar>>

    @POST("client/client_get_trade_url")
    @Headers("content-Type: application/json")
    fun clientGetTradeUrl(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/send_verification_code")
    @Headers("content-Type: application/json")
    fun sendVerificationCode(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("message/get_client_message")
    @Headers("content-Type: application/json")
    fun getClientMessage(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/transaction_record")
    @Headers("content-Type: application/json")
    fun transactionRecord(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    /**
     * Takes no arguments, so every call requests the same fixed path.
     */
    @GET("get_server_time")
    fun getServerTime(): Call<JsonModel.GetServerTime>

    /**
     * Shares the offset/limit/lang/cn layout of the article lists but parses each entry as
     * JsonModel.NewsFeed.
     */
    @GET("rapid_news/{offset}/{limit}/{lang}/cn")
    fun getRapidNews(@Path("offset") offset: Int, @Path("limit") limit: Int, @Path("lang") lang: String?): Call<LinkedHashMap<Int, JsonModel.NewsFeed>>

    @POST("client/check_verification_code")
    @Headers("content-Type: application/json")
    fun checkVerificationCode(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("apply/register_client")
    @Headers("content-Type: application/json")
    fun registerClient(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("apply/get_apply_status")
    @Headers("content-Type: application/json")
    fun getApplyStatus(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("apply/verify_registration_token")
    @Headers("content-Type: application/json")
    fun verifyRegistrationToken(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("apply/get_register_client_terms_and_conditions")
    @Headers("content-Type: application/json")
    fun getRegisterClientTermsAndConditions(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("apply/client_forget_password")
    @Headers("content-Type: application/json")
    fun clientForgetPassword(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/update_client_notice")
    @Headers("content-Type: application/json")
    fun updateClientNotice(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/check_client_gov_id_number")
    @Headers("content-Type: application/json")
    fun checkClientGovIdNumber(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/check_bg_exp_information")
    @Headers("content-Type: application/json")
    fun checkBgExpInformation(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("apply/update_apply_information")
    @Headers("content-Type: application/json")
    fun updateApplyInformation(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("message/toggle_bookmark_client_message")
    @Headers("content-Type: application/json")
    fun toggleBookmarkClientMessage(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("message/delete_client_message")
    @Headers("content-Type: application/json")
    fun deleteClientMessage(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("message/view_client_message")
    @Headers("content-Type: application/json")
    fun viewClientMessage(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("message/toggle_read_client_message")
    @Headers("content-Type: application/json")
    fun toggleReadClientMessage(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/update_bank_information")
    @Headers("content-Type: application/json")
    fun updateBankInformation(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("deposit/get_available_currency")
    @Headers("content-Type: application/json")
    fun getAvailableCurrency(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("deposit/get_deposit_gateway")
    @Headers("content-Type: application/json")
    fun getDepositGateway(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("deposit/pay")
    @Headers("content-Type: application/json")
    fun depositPay(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("deposit/verify_deposit_gateway")
    @Headers("content-Type: application/json")
    fun verifyDepositGateway(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/check_bank_info_update_log")
    @Headers("content-Type: application/json")
    fun checkBankInfoUpdateLog(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("withdrawal/check_allow_withdrawal")
    @Headers("content-Type: application/json")
    fun checkAllowWithdrawal(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("deposit/get_terms_and_conditions")
    @Headers("content-Type: application/json")
    fun getDepositTermsAndConditions(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("withdrawal/get_terms_and_conditions")
    @Headers("content-Type: application/json")
    fun getWithdrawalTermsAndConditions(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("withdrawal/get_withdrawal_option")
    @Headers("content-Type: application/json")
    fun getWithdrawalOption(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("withdrawal/verify_withdrawal")
    @Headers("content-Type: application/json")
    fun verifyWithdrawal(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("withdrawal/offline")
    @Headers("content-Type: application/json")
    fun withdrawalOffline(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/change_password")
    @Headers("content-Type: application/json")
    fun changePassword(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/check_password_for_apps")
    @Headers("content-Type: application/json")
    fun checkPassword(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/check_usdt_enable")
    @Headers("content-Type: application/json")
    fun checkUSDTEnable(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    /**
     * The GET annotation sits on the property getter, so each read of appsConfig goes through the
     * proxy and returns a new, unstarted Call rather than a cached value.
     */
    @get:GET("apps_config")
    val appsConfig: Call<JsonModel.AppsConfig>

    @POST("client/get_live_stream_url")
    @Headers("content-Type: application/json")
    fun getLiveStreamUrl(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/upload_client_live_stream_icon")
    @Headers("content-Type: application/json")
    fun uploadClientLiveStreamIcon(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/update_personal_information")
    @Headers("content-Type: application/json")
    fun updatePersonalInformation(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/get_client_notice_status")
    @Headers("content-Type: application/json")
    fun getClientNoticeStatus(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("message/get_client_message_status")
    @Headers("content-Type: application/json")
    fun getClientMessageStatus(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/get_client_live_stream_icon")
    @Headers("content-Type: application/json")
    fun getClientLiveStreamIcon(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/socket_token")
    @Headers("content-Type: application/json")
    fun getSocketToken(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/update_device_id")
    @Headers("content-Type: application/json")
    fun updateDeviceId(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    @POST("client/change_mt_password")
    @Headers("content-Type: application/json")
    fun changeMtPassword(@Body postData: JsonModel.RequestData): Call<JsonModel.ResponseData>

    /**
     * Like appsConfig, each read returns a fresh Call; cn here is part of the fixed path.
     */
    @get:GET("customer_service/cn")
    val customerService: Call<JsonModel.CustomerService>

    /**
     * Declared as a function, but like the properties above each invocation returns a new Call for
     * the same fixed path.
     */
    @GET("terminal/json")
    fun getTerminalJson(): Call<JsonModel.WebTerminal>
}
