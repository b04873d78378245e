package com.jaltanor.android.utils.push

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Push: no push service is part of this build, so the device is identified by its Android id.
 */
object PushUtils {

    private data class UpdateDeviceId(
        val client_id: String?,
        val device_id: String?,
        val lang: String?
    )

    /**
     * Binds this device to clientId on the server, in the current language; a null clientId
     * unbinds it (logout, language change before login).
     */
    @SuppressLint("HardwareIds")
    fun updateDeviceId(context: Context, clientId: String?) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val body = APIUtils.postData(UpdateDeviceId(clientId, deviceId, UserDataUtils.model().lang))
        APIUtils.apiService.updateDeviceId(body).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {}

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }
}
