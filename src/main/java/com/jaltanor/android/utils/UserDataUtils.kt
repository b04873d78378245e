/*
 * Keeps the user's settings as one in-memory JsonModel.UserDefaults, loaded lazily from an
 * AES-encrypted internal file and written back encrypted by commit. Static lookup data is read
 * from a downloaded JSON file chosen by the settings' lang, falling back to a bundled raw
 * resource, and is flattened into the App.Information maps. initInformationModel chains two
 * network calls: the USDT check, whatever its outcome, then leads to getClientInformation. Success
 * there copies contact fields into the settings, commits them and posts "refresh" on EventBus,
 * while failures post string events instead.
 */
package com.jaltanor.android.utils

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.jaltanor.android.App
import com.jaltanor.android.BuildConfig
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.StorageUtils.InternalStorage
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.AesCipher
import com.jaltanor.android.utils.encryption.EncryptUtil
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object UserDataUtils {

    /**
     * Null until the first model() call, and replaced by each commit.
     */
    private var cachedModel: JsonModel.UserDefaults? = null

    /**
     * Decryption runs outside the try, so its exceptions reach the caller; a Gson exception or a
     * null parse result (as from empty JSON) falls back to a fresh default model.
     */
    private fun init(context: Context) {
        val data = AesCipher.decrypt("YOUR_AES_KEY",
            InternalStorage.readFileData(context, "UserDefaults"),
            BuildConfig.IV).data
        try {
            val model =  Gson().fromJson(data, JsonModel.UserDefaults::class.java)
            cachedModel = if (model == null) JsonModel.UserDefaults() else model
        } catch (e : Exception) {
            cachedModel = JsonModel.UserDefaults()
        }
    }

    /**
     * The first call loads from the given context or App.instance, and later calls return the same
     * cached object, so callers that mutate it must call commit to persist.
     */
    fun model(context: Context? = null): JsonModel.UserDefaults {
        cachedModel ?: init(context ?: App.instance)
        // This fallback default is not cached, so changes made to it are lost unless committed.
        return cachedModel ?: JsonModel.UserDefaults()
    }

    fun commit(model: JsonModel.UserDefaults) {
        // The cache is set before the write, so model() already returns the new values if writing
        // throws.
        cachedModel = model
        val data = Gson().toJson(model)
        // Here the IV is Base64-decoded to bytes, whereas init passes BuildConfig.IV to
        // AesCipher.decrypt as the string.
        val result = EncryptUtil.AESEncrypt(data, "YOUR_AES_KEY", Base64.decode(BuildConfig.IV, Base64.DEFAULT))
        InternalStorage.writeFileData(App.instance, "UserDefaults", result, Context.MODE_PRIVATE)
    }

    fun isGuest(): Boolean {
        return model().client_id == "guest"
    }

    /**
     * The JvmName annotations keep these getters from clashing with the JVM signatures of
     * isGuest() and getStaticData().
     */
    @get:JvmName("isGuestValue") val isGuest: Boolean get() = isGuest()
    @get:JvmName("staticDataValue") val staticData: JsonModel.StaticDataList get() = getStaticData()

    fun getStaticData() : JsonModel.StaticDataList {

        // Any lang other than "sc", including null, selects the tc file.
        val name = if (UserDataUtils.model().lang == "sc") "static_data_list_sc.json" else "static_data_list_tc.json"
        var data = InternalStorage.readFileData(App.instance, name)
        // A missing or empty downloaded file falls back to the bundled raw resource of the same
        // language.
        if (data == null || data.isEmpty()) {
            val resource = App.instance.resources.openRawResource(
                if (UserDataUtils.model().lang == "sc") R.raw.static_data_list_sc  else R.raw.static_data_list_tc)
            data = resource.bufferedReader().use { it.readText() }
        }
        return  Gson().fromJson(data, JsonModel.StaticDataList::class.java)
    }

    fun initStaticData()  {
        // The maps are replaced rather than cleared, so references taken earlier keep the old
        // data.
        App.Information.countryList = LinkedHashMap()
        App.Information.provinceList = LinkedHashMap()
        App.Information.cityList = LinkedHashMap()
        App.Information.bankList = LinkedHashMap()

        val name = if (model().lang == "sc") "static_data_list_sc.json" else "static_data_list_tc.json"
        var data = InternalStorage.readFileData(App.instance, name)
        if (data == null || data.isEmpty()) {
            val resource = App.instance.resources.openRawResource(
                if (model().lang == "sc") R.raw.static_data_list_sc  else R.raw.static_data_list_tc)
            data = resource.bufferedReader().use { it.readText() }
        }

        val m = Gson().fromJson(data, JsonModel.StaticDataList::class.java)

        // A missing id becomes the key "", so several id-less entries collapse into one, holding
        // the last name.
        if (m.country != null) {
            m.country.forEach { map ->
                App.Information.countryList.put(map.get("country_id") ?: "", map.get("country_name") ?: "")
            }
        }

        if (m.province != null) {
            m.province.forEach { map ->
                App.Information.provinceList.put(map.get("province_id") ?: "", map.get("province_name") ?: "")
            }
        }

        // cityList maps each province id to its own city map, plus the key "all" for every city.
        // Example: city 1 "A" in p1 and city 2 "B" in p2 give p1 to {1:A}, p2 to {2:B}, all to
        // {1:A, 2:B}.
        if (m.city != null) {
            val allCity : LinkedHashMap<String, String> = LinkedHashMap()
            m.city.forEach { map ->
                if (App.Information.cityList[map.get("city_province_id") ?: ""] == null) {
                    App.Information.cityList.put(map.get("city_province_id") ?: "", LinkedHashMap())
                }
                val city : LinkedHashMap<String, String> = App.Information.cityList[map.get("city_province_id") ?: ""]!!
                city.put(map.get("city_id") ?: "", map.get("city_name") ?: "")

                allCity.put(map.get("city_id") ?: "", map.get("city_name") ?: "")

                App.Information.cityList.put(map.get("city_province_id") ?: "", city)
                App.Information.cityList.put("all", allCity)
            }
        }

        // The bank group keys are ignored; every bank goes into one flat map, and a repeated
        // bank_id keeps the last name.
        if (m.bank != null) {
            m.bank.forEach { map ->
                map.value.forEach { item ->
                    App.Information.bankList.put(item.get("bank_id") ?: "", item.get("bank_name") ?: "")
                }
            }
        }


    }

    fun initInformationModel(context: Context) {
        LoadingUtils.show(context)

        val data = APIUtils.postData(JsonModel.Request())
        APIUtils.apiService.checkUSDTEnable(data).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                // A transport failure empties the USDT list but still requests client information.
                App.Information.usdtNetworkList = arrayListOf()
                getClientInformation()
                EventBus.getDefault().post("onApiFailure")
            }

            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                val responseData = response.body()
                if (responseData?.status == 0) {
                    val m: JsonModel.USDTNetwork? = EncryptUtil.responseDecrypt(response, JsonModel.USDTNetwork::class.java)
                    // This can store null if the decrypted response has no list.
                    App.Information.usdtNetworkList = m?.usdt_network_list
                } else App.Information.usdtNetworkList = arrayListOf()
                getClientInformation()
            }
        })
    }

    internal fun getClientInformation() {
        val data = APIUtils.postData(JsonModel.Request())
        APIUtils.apiService.getClientInformation(data).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {

                // A transport failure posts both "failure" and "onApiFailure", while a non-zero
                // status or missing body posts only "failure".
                EventBus.getDefault().post("failure")
                EventBus.getDefault().post("onApiFailure")
            }

            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                val responseData = response.body()
                if (responseData?.status == 0) {
                    App.Information.informationModel = EncryptUtil.responseDecrypt(response, JsonModel.GetClientInformation::class.java)

                    val model = model()

                    model.client_mobile_tel = App.Information.informationModel?.personal?.client_mobile_tel ?: ""
                    // The token fields are cleared on every successful refresh, whatever they held
                    // before.
                    model.client_mobile_tel_token = ""

                    model.client_reserve_tel = App.Information.informationModel?.personal?.client_reserve_tel ?: ""

                    model.client_reserve_tel_token = ""

                    model.client_email = App.Information.informationModel?.personal?.client_email ?: ""
                    model.client_email_token = ""

                    commit(model)

                    EventBus.getDefault().post("refresh")
                } else EventBus.getDefault().post("failure")
            }
        })
    }



}
