/*
 * Fetches startup data from the backend with asynchronous Retrofit calls and caches it. Responses
 * go either into internal-storage JSON files or into the shared UserDataUtils model. The private
 * Boolean flags record which terms-and-conditions and static-data downloads have already
 * succeeded. A flag stays false after a failed or rejected response, so the next call retries.
 * initTAC clears the terms flags so they are downloaded again. login replays saved credentials and
 * reports the result as a plain "success" or "failure" string on the default EventBus.
 */
package com.jaltanor.android.utils.api

import com.google.gson.Gson
import com.jaltanor.android.App
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.StorageUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.push.PushUtils

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AppConfig {
    /**
     * Each flag is checked when a request is sent but set only inside the response callback. Two
     * calls made before the first response arrives therefore both send requests.
     */
    private var depositSCIsLoaded = false
    private var depositTCIsLoaded = false
    private var staticDataIsLoaded = false
    private var withdrawalSCIsLoaded = false
    private var withdrawalTCIsLoaded = false

    /**
     * Stays null until a banner response arrives. It becomes null again on network failure, and
     * also when Retrofit gives no body for a non-2xx reply.
     */
    var bannerModel: JsonModel.Banner? = null

    private fun initAppsConfig() {
        val apiCallObj = APIUtils.apiService.appsConfig
        apiCallObj.enqueue(object : Callback<JsonModel.AppsConfig?> {
            override fun onFailure(call: Call<JsonModel.AppsConfig?>, t: Throwable) {
            }

            override fun onResponse(call: Call<JsonModel.AppsConfig?>, response: Response<JsonModel.AppsConfig?>) {
                val responseModel = response.body()
                // No body means a non-2xx reply or an empty payload; the previously stored
                // appsConfig.json is then left untouched.
                if (responseModel == null) return
                val gson = Gson()
                StorageUtils.InternalStorage.writeFileData(App.instance, "appsConfig.json", gson.toJson(responseModel), 0)
            }
        })
    }

    private fun initBanner() {
        val apiCallObj =
            APIUtils.apiService.getBanner(UserDataUtils.model().lang ?: "sc")
        apiCallObj.enqueue(object : Callback<JsonModel.Banner?> {
            override fun onFailure(call: Call<JsonModel.Banner?>, t: Throwable) {
                bannerModel = null
            }

            override fun onResponse(call: Call<JsonModel.Banner?>, response: Response<JsonModel.Banner?>) {
                bannerModel = response.body()
            }
        })
    }

    private fun initServerTime() {
        val apiCallObj = APIUtils.apiService.serverTime
        apiCallObj.enqueue(object : Callback<JsonModel.GetServerTime?> {
            override fun onFailure(call: Call<JsonModel.GetServerTime?>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<JsonModel.GetServerTime?>,
                response: Response<JsonModel.GetServerTime?>
            ) {
                // Local time is truncated to whole seconds so it can be subtracted from
                // server_time. With server_time 1000 and a local value of 940, the stored offset
                // is 60. A missing body stores 0.
                val currentTimeStamp = System.currentTimeMillis() / 1000

                val model = UserDataUtils.model()
                // Offset in seconds between the server clock and the local clock
                model.timeStampDifferent =
                    if (response.body() == null) 0 else response.body()!!.server_time - currentTimeStamp
                // Commit persists the updated model; other fields read from UserDataUtils.model()
                // just before are written back unchanged.
                UserDataUtils.commit(model)
            }
        })
    }

    /**
     * The three requests are enqueued independently, so their callbacks may complete in any order
     * and none waits for another.
     */
    fun init() {
        initServerTime()
        initAppsConfig()
        initBanner()
    }

    /**
     * Downloads both the "sc" and "tc" terms whatever the current language is, each guarded by its
     * own flag so a language that already succeeded is not fetched again.
     */
    fun initDepositTAC() {
        if (!depositSCIsLoaded) {
            val request = APIUtils.postData(
                JsonModel.Request(
                    lang = "sc"
                )
            )
            val apiCallObj = APIUtils.apiService.getDepositTermsAndConditions(request)
            apiCallObj.enqueue(object : Callback<JsonModel.ResponseData?> {
                override fun onFailure(call: Call<JsonModel.ResponseData?>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<JsonModel.ResponseData?>,
                    response: Response<JsonModel.ResponseData?>
                ) {
                    // A null body gives a null status, which is not 0, so HTTP errors and non-zero
                    // API statuses both skip caching and leave the flag false.
                    if (response.body()?.status == 0){
                        // The payload is decrypted into the typed model before being re-serialized
                        // as plain JSON for the cache file.
                        val responseModel = EncryptUtil.responseDecrypt(
                            response,
                            JsonModel.DepositTermsAndConditions::class.java
                        )
                        val gson = Gson()
                        StorageUtils.InternalStorage.writeFileData(
                            App.instance,
                            "deposit_tac_sc.json",
                            gson.toJson(responseModel, JsonModel.DepositTermsAndConditions::class.java),
                            0
                        )
                        // Set only after the file write returns, so later calls skip this language
                        // until initTAC clears the flag.
                        depositSCIsLoaded = true
                    }
                }
            }
            )
        }
        // Same sequence as the "sc" block, writing deposit_tac_tc.json and setting its own flag;
        // the two requests run concurrently.
        if (!depositTCIsLoaded) {
            val request = APIUtils.postData(
                JsonModel.Request(
                    lang = "tc"
                )
            )
            val apiCallObj = APIUtils.apiService.getDepositTermsAndConditions(request)
            apiCallObj.enqueue(
                object : Callback<JsonModel.ResponseData?> {
                    override fun onFailure(call: Call<JsonModel.ResponseData?>, t: Throwable) {
                    }

                    override fun onResponse(
                        call: Call<JsonModel.ResponseData?>,
                        response: Response<JsonModel.ResponseData?>
                    ) {
                        if (response.body()?.status == 0){
                            val responseModel = EncryptUtil.responseDecrypt(
                                response,
                                JsonModel.DepositTermsAndConditions::class.java
                            )
                            val gson = Gson()
                            StorageUtils.InternalStorage.writeFileData(
                                App.instance,
                                "deposit_tac_tc.json",
                                gson.toJson(responseModel, JsonModel.DepositTermsAndConditions::class.java),
                                0
                            )
                            depositTCIsLoaded = true
                        }
                    }
                }
            )
        }
    }

    /**
     * Switches the stored account to "guest" and clears the credentials and API secret. Fields not
     * listed here, such as lang, keep their values.
     */
    fun initLoginUserData() {
        val model = UserDataUtils.model()
        model.save_password = false
        model.mt5_save_password = false
        model.client_id = "guest"
        model.client_password = null
        model.client_full_name = null
        model.client_api_secret = null
        UserDataUtils.commit(model)
    }

    fun initStaticDataList() {
        // Unlike the terms flags, staticDataIsLoaded is never cleared in this object, so after one
        // success later calls do nothing.
        if (staticDataIsLoaded) return
        // Without a language there is no cache file name to choose, so nothing is requested; a
        // later call after lang is set will try again.
        if (UserDataUtils.model().lang == null) return
        val request = APIUtils.postData(
            JsonModel.GetStaticDataList(
                types = "bank,country,province,city,work_exp,inv_exp"
            )
        )
        val apiCallObj = APIUtils.apiService.getStaticDataList(request)
        apiCallObj.enqueue(object : Callback<JsonModel.ResponseData?> {
            override fun onFailure(call: Call<JsonModel.ResponseData?>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<JsonModel.ResponseData?>,
                response: Response<JsonModel.ResponseData?>
            ) {
                if (response.body()?.status == 0){
                    val model = EncryptUtil.responseDecrypt(
                        response,
                        JsonModel.StaticDataList::class.java
                    )
                    val gson = Gson()
                    // Language is read again when the response arrives, not when the request is
                    // sent. Any value other than "sc", including null, writes the "tc" file.
                    val lang = UserDataUtils.model().lang
                    StorageUtils.InternalStorage.writeFileData(
                        App.instance,
                        if (lang == "sc") "static_data_list_sc.json" else "static_data_list_tc.json",
                        gson.toJson(model, JsonModel.StaticDataList::class.java),
                        0
                    )
                    staticDataIsLoaded = true
                }
            }
        })
    }

    /**
     * Only clears flags; the cached files stay on disk until the next successful download
     * overwrites them.
     */
    fun initTAC() {
        depositTCIsLoaded = false
        depositSCIsLoaded = false
        withdrawalTCIsLoaded = false
        withdrawalSCIsLoaded = false
    }

    /**
     * Mirrors initDepositTAC for the withdrawal terms, with its own pair of flags and file names.
     */
    fun initWithdrawalTAC() {
        if (!withdrawalSCIsLoaded) {
            val request = APIUtils.postData(
                JsonModel.Request(
                    lang = "sc"
                )
            )
            val apiCallObj = APIUtils.apiService.getWithdrawalTermsAndConditions(request)
            apiCallObj.enqueue(object : Callback<JsonModel.ResponseData?> {
                override fun onFailure(call: Call<JsonModel.ResponseData?>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<JsonModel.ResponseData?>,
                    response: Response<JsonModel.ResponseData?>
                ) {
                    if (response.body()?.status == 0){
                        val responseModel = EncryptUtil.responseDecrypt(
                            response,
                            JsonModel.WithdrawalTermsAndConditions::class.java
                        )
                        val gson = Gson()
                        StorageUtils.InternalStorage.writeFileData(
                            App.instance,
                            "withdrawal_tac_sc.json",
                            gson.toJson(responseModel, JsonModel.WithdrawalTermsAndConditions::class.java),
                            0
                        )
                        withdrawalSCIsLoaded = true
                    }
                }
            }
            )
        }
        if (!withdrawalTCIsLoaded) {
            val request = APIUtils.postData(
                JsonModel.Request(
                    lang = "tc"
                )
            )
            val apiCallObj = APIUtils.apiService.getWithdrawalTermsAndConditions(request)
            apiCallObj.enqueue(
                object : Callback<JsonModel.ResponseData?> {
                    override fun onFailure(call: Call<JsonModel.ResponseData?>, t: Throwable) {
                    }

                    override fun onResponse(
                        call: Call<JsonModel.ResponseData?>,
                        response: Response<JsonModel.ResponseData?>
                    ) {
                        if (response.body()?.status == 0){

                            val responseModel = EncryptUtil.responseDecrypt(
                                response,
                                JsonModel.WithdrawalTermsAndConditions::class.java
                            )
                            val gson = Gson()
                            StorageUtils.InternalStorage.writeFileData(
                                App.instance,
                                "withdrawal_tac_tc.json",
                                gson.toJson(responseModel, JsonModel.WithdrawalTermsAndConditions::class.java),
                                0
                            )
                            withdrawalTCIsLoaded = true
                        }
                    }
                }
            )
        }
    }

    fun login() {
        // Without an API domain, login returns silently and no EventBus event is posted, so
        // listeners waiting for a result get none.
        if (App.apiDomain == null)
            return

        // The credentials are captured before the request, so the values saved on success are
        // exactly the ones that were sent.
        val client_id = UserDataUtils.model().client_id
        val client_password = UserDataUtils.model().client_password
        val save_password = UserDataUtils.model().save_password

        // Auto-login needs save_password to be explicitly true and both credentials non-empty.
        // Otherwise the account is reset to guest and "failure" is posted right away, before this
        // method returns.
        if (save_password == true && !client_id.isNullOrEmpty() && !client_password.isNullOrEmpty()) {
            val request = APIUtils.postData(
                JsonModel.ReqLogin(
                    client_id = client_id, client_password = client_password
                )
            )
            val apiCallObj = APIUtils.apiService.login(request)
            apiCallObj.enqueue(object : Callback<JsonModel.ResponseData?> {
                override fun onFailure(call: Call<JsonModel.ResponseData?>, t: Throwable) {
                    // A network error is treated like a rejected login: the saved credentials are
                    // wiped and the user falls back to guest.
                    initLoginUserData()
                    EventBus.getDefault().post("failure")
                }

                override fun onResponse(
                    call: Call<JsonModel.ResponseData?>,
                    response: Response<JsonModel.ResponseData?>
                ) {
                    // Status 0 is the only accepted result; a missing body or any other status
                    // clears the credentials.
                    if (response.body()?.status == 0){
                        val responseModel = EncryptUtil.responseDecrypt(
                            response,
                            JsonModel.ResLogin::class.java
                        )
                        val model = UserDataUtils.model()
                        // save_password is set to true again to keep the auto-login condition
                        // satisfied for the next launch.
                        model.save_password = true
                        model.client_password = client_password
                        model.client_id = client_id
                        // responseModel may be null, in which case the name and API secret are
                        // stored as null while the login still counts as successful.
                        model.client_full_name = responseModel?.client_full_name
                        model.client_api_secret = responseModel?.client_api_secret
                        UserDataUtils.commit(model)
                        // The device registration is tied to the client id that just logged in.
                        PushUtils.updateDeviceId(App.instance, client_id)
                        // Subscribers receive a bare String, so they must compare against
                        // "success" and "failure" exactly.
                        EventBus.getDefault().post("success")
                    }else{
                        initLoginUserData()
                        EventBus.getDefault().post("failure")
                    }
                }
            })
        } else {
            initLoginUserData()
            EventBus.getDefault().post("failure")
        }
    }
}
