/*
 * Fetches remote app configuration, static lookup data and banner data, keeps the user's saved
 * login state, and shows the maintenance and update dialogs. Every network call is an asynchronous
 * Retrofit enqueue. Results land in internal-storage JSON files or in bannerModel, and outcomes
 * are announced as EventBus string events ("onApiFailure", "success", "failure"). get() reads the
 * cached apps_config.json and falls back to the bundled raw copy, so whatever initAppsConfig or
 * versionCheck last wrote decides what later get() calls return.
 */
package com.jaltanor.android.utils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import io.github.g00fy2.versioncompare.Version
import com.google.gson.Gson
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.StorageUtils.InternalStorage
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.utils.push.PushUtils

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AppsConfig {

    /**
     * Stays null until a banner response arrives, and is reset to null when the request fails.
     */
    var bannerModel: JsonModel.Banner? = null
    /**
     * The explicit JVM name keeps this function from clashing with the getter that Kotlin
     * generates for the bannerModel property.
     */
    @JvmName("getBannerModelFn") fun getBannerModel() = bannerModel
    /**
     * Keeps the last update dialog so that a later check can dismiss it before showing a new one.
     */
    private var versionCheckDialog: AlertDialog? = null

    /**
     * Starts two independent requests; neither waits for the other, and their callbacks may arrive
     * in either order.
     */
    fun init() {
        initAppsConfig()
        initBanner()
    }

    fun initAppsConfig() {
        APIUtils.cmsSiteService.appsConfig.enqueue(object : Callback<JsonModel.AppsConfig> {
            override fun onFailure(
                call: Call<JsonModel.AppsConfig>,
                t: Throwable,
            ) {
                // Only signals the failure; the cached file is left alone, so get() keeps
                // returning the previous copy or the bundled one.
                EventBus.getDefault().post("onApiFailure")
            }

            override fun onResponse(
                call: Call<JsonModel.AppsConfig>,
                response: Response<JsonModel.AppsConfig>,
            ) {
                // Retrofit gives a null body for unsuccessful HTTP responses, so those leave the
                // cache unchanged and post no event.
                if (response.body() == null) return
                // Stores the parsed model re-serialised by Gson rather than the raw response, so
                // fields the model does not declare are dropped.
                InternalStorage.writeFileData(
                    App.getInstance(),
                    "apps_config.json",
                    Gson().toJson(response.body()),
                    Context.MODE_PRIVATE
                )
            }
        })
    }

    /**
     * 負責返回config的json object,無快取時使用內建的apps_config
     */
    fun get(): JsonModel.AppsConfig? {
        // Both a null and an empty result trigger the bundled fallback.
        var jsonData = InternalStorage.readFileData(App.getInstance(), "apps_config.json")
        if (jsonData.isNullOrEmpty()) {
            // If resources is null, jsonData stays null and Gson returns null for a null string,
            // so callers must handle a null config.
            jsonData = App.getInstance().resources
                ?.openRawResource(R.raw.apps_config)
                ?.bufferedReader()
                ?.use { it.readText() }
        }
        return Gson().fromJson(
            jsonData,
            JsonModel.AppsConfig::class.java
        )
    }

    fun initStaticDataList() {
        // Does nothing until a language is set, because the cache file name depends on it.
        if (UserDataUtils.model().lang == null) return
        val jsonObj = APIUtils.postData(
            JsonModel.GetStaticDataList(
                data_list = "bank,country,province,city,country_info,questionnaire_list"
            )
        )

        APIUtils.apiService.getStaticDataList(jsonObj)
            .enqueue(object : Callback<JsonModel.ResponseData?> {
                override fun onFailure(
                    call: Call<JsonModel.ResponseData?>,
                    t: Throwable,
                ) {
                    EventBus.getDefault().post("onApiFailure")
                }

                override fun onResponse(
                    call: Call<JsonModel.ResponseData?>,
                    response: Response<JsonModel.ResponseData?>,
                ) {
                    // Only status 0 writes data; any other status or a null body is silently
                    // ignored and posts no event.
                    if (response.body()?.status == 0) {
                        val responseData = EncryptUtil.responseDecrypt(
                            response,
                            JsonModel.StaticDataList::class.java
                        )
                        // Any lang other than "sc", for example "tc", is written to the tc file.
                        InternalStorage.writeFileData(
                            App.getInstance(),
                            if (UserDataUtils.model().lang == "sc") "static_data_list_sc.json" else "static_data_list_tc.json",
                            Gson().toJson(
                                responseData,
                                JsonModel.StaticDataList::class.java
                            ),
                            Context.MODE_PRIVATE
                        )
                        // Called only after the new file has been written.
                        UserDataUtils.initStaticData()
                    }
                }
            })
    }

    private fun initBanner() {
        // Uses "sc" when no language is set.
        APIUtils.cmsService.getBanner(UserDataUtils.model().lang ?: "sc")
            .enqueue(object : Callback<JsonModel.Banner> {
                override fun onFailure(call: Call<JsonModel.Banner>, t: Throwable) {
                    bannerModel = null
                    EventBus.getDefault().post("onApiFailure")
                }

                override fun onResponse(
                    call: Call<JsonModel.Banner>,
                    response: Response<JsonModel.Banner>,
                ) {
                    // On an HTTP error the body is null, so bannerModel becomes null here as well,
                    // but no failure event is posted.
                    bannerModel = response.body()
                }
            })
    }

    fun login() {
        // Without an API domain the method returns without resetting the user or posting any
        // event.
        if (App.apiDomain == null) return

        val clientId = UserDataUtils.model().client_id
        val clientPassword = UserDataUtils.model().client_password

        // Auto-login needs save_password set to true and a non-empty id and password; otherwise
        // the user is reset to guest and "failure" is posted synchronously.
        if (UserDataUtils.model().save_password == true && !clientId.isNullOrEmpty() && !clientPassword.isNullOrEmpty()) {

            val jsonObj = APIUtils.postData(
                JsonModel.ReqLogin(
                    client_id = clientId,
                    client_password = clientPassword
                )
            )

            APIUtils.apiService.login(jsonObj)
                .enqueue(object : Callback<JsonModel.ResponseData?> {
                    override fun onFailure(
                        call: Call<JsonModel.ResponseData?>,
                        t: Throwable,
                    ) {
                        // A transport failure resets to guest and posts both "failure" and
                        // "onApiFailure".
                        initLoginUserData()
                        EventBus.getDefault().post("failure")
                        EventBus.getDefault().post("onApiFailure")
                    }

                    override fun onResponse(
                        call: Call<JsonModel.ResponseData?>,
                        response: Response<JsonModel.ResponseData?>,
                    ) {
                        if (response.body()?.status == 0) {
                            val responseData = EncryptUtil.responseDecrypt(
                                response,
                                JsonModel.ResLogin::class.java
                            )
                            // Saves the credentials captured before the request rather than
                            // re-reading them; the name and secret become null if decryption
                            // yields null.
                            val userData = UserDataUtils.model()
                            userData.save_password = true
                            userData.client_password = clientPassword
                            userData.client_id = clientId
                            userData.client_full_name = responseData?.client_full_name
                            userData.client_api_secret = responseData?.client_api_secret
                            UserDataUtils.commit(userData)

                            // Device registration for push runs only after the updated user data
                            // is committed.
                            PushUtils.updateDeviceId(App.getInstance(), clientId)
                            EventBus.getDefault().post("success")
                        } else {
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

    /**
     * Resets the stored user to the "guest" id, clears the credentials and turns off both
     * save-password flags.
     */
    fun initLoginUserData() {
        val userData = UserDataUtils.model()
        userData.save_password = false
        userData.mt5_save_password = false
        userData.client_id = "guest"
        userData.client_password = null
        userData.client_full_name = null
        userData.client_api_secret = null
        UserDataUtils.commit(userData)
    }

    /**
     * Reads the cached or bundled config; a null config or a missing flag counts as not in
     * maintenance.
     */
    fun maintenanceCheck(context: Context): Boolean {
        val appsConfig = AppsConfig.get()
        val maintenance = appsConfig?.maintenance_mode == true
        if (maintenance) DialogUtils.maintenanceDialog(context)
        return maintenance
    }

    fun versionCheck(context: Context) {
        // A one-shot gate. Only an explicit false stops the check, and the flag is cleared before
        // the request, so a failed request is not retried unless the flag is set again.
        if (App.isCheckUpdate == false) return
        App.isCheckUpdate = false
        var config: JsonModel.AppsConfig? = null
        APIUtils.cmsSiteService.appsConfig.enqueue(object :
            Callback<JsonModel.AppsConfig?> {
            override fun onFailure(
                call: Call<JsonModel.AppsConfig?>,
                t: Throwable,
            ) {
                EventBus.getDefault().post("onApiFailure")
            }

            override fun onResponse(
                call: Call<JsonModel.AppsConfig?>,
                response: Response<JsonModel.AppsConfig?>,
            ) {
                if (response.body() == null) return
                InternalStorage.writeFileData(
                    App.getInstance(),
                    "apps_config.json",
                    Gson().toJson(response.body()),
                    Context.MODE_PRIVATE
                )
                // Re-reads the file that was just written so that config matches the response.
                config = get()

                val versionName = App.getInstance().packageManager.getPackageInfo(App.getInstance().packageName, 0).versionName
                val appVersion = Version(versionName)

                // A forced update applies when this build's version is below min_version. That dialog gets no
                // neutral button and cannot be cancelled, so the only way out is the update
                // button, which exits the app.
                val isForceUpdate =
                    appVersion.isLowerThan(config?.android?.min_version)

                // Example: app 1.2.0, min_version 1.3.0, current_version 1.5.0 gives true for both
                // values, and the forced branch below is taken first; with app 1.4.0 only isUpdate
                // is true.
                val isUpdate = appVersion.isLowerThan(config?.android?.current_version)

                LogUtils.println("Version Check App $versionName , appsConfig ${config?.android?.current_version}")

                if (isUpdate || isForceUpdate) {
                    // Returns from onResponse without showing any dialog when no download URL is
                    // configured.
                    val downloadUrl = config?.android?.download_url ?: return
                    val uri = Uri.parse(downloadUrl)
                    // Both messages append current_version, even in the forced case.
                    val forceUpdateMessage: String =
                        context.getString(R.string.txt_app_force_update) + config?.android?.current_version
                    val updateMessage: String =
                        context.getString(R.string.txt_app_update) + config?.android?.current_version
                    val btnUpdate: String = context.getString(R.string.confirm2)
                    val btnNotUpdate: String = context.getString(R.string.cancel)

                    val builder = AlertDialog.Builder(context)

                    if (isForceUpdate) {
                        builder.setMessage(forceUpdateMessage)
                    } else if (isUpdate) {
                        builder.setMessage(updateMessage)
                        builder.setNeutralButton(btnNotUpdate) { _: DialogInterface?, _: Int ->
                            versionCheckDialog?.dismiss()
                        }
                    } else {
                        builder.setMessage(updateMessage)
                        builder.setNeutralButton(btnNotUpdate) { _: DialogInterface?, _: Int ->
                            versionCheckDialog?.dismiss()
                        }
                    }

                    // For both kinds of update, the button opens the download URL and then exits
                    // the app.
                    builder.setPositiveButton(btnUpdate) { _: DialogInterface?, _: Int ->
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        TransitionUtils.animateSlideUp(context)
                        App.getInstance().exit()
                    }

                    // Back presses and outside taps cannot close the dialog, so an optional update
                    // can only be dismissed through its neutral button.
                    builder.setCancelable(false)

                    // Dismisses any earlier dialog before replacing the reference, so only one
                    // update dialog is shown at a time.
                    versionCheckDialog?.dismiss()
                    versionCheckDialog = builder.create()
                    versionCheckDialog?.show()
                }
            }
        })
    }

}
