/*
 * Shows a PDF stored as a base64 string in the cached terms-and-conditions object on
 * App.Companion.Information, keyed by the bundle's "intent_content" id. When the cache has no
 * entry, it requests the terms with pdf = true, stores the decrypted response in that cache, then
 * looks the id up again. A cache hit skips the request. loadPdf decodes the string, writes it to a
 * private temp.pdf file and loads pdfView from that file.
 */
package com.jaltanor.android.controller.activity.utils

import android.content.Context
import android.os.Bundle
import android.util.Base64

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.StorageUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil

import java.io.File

import kotlinx.android.synthetic.main.activity_pdf.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PdfActivity : BaseActivity() {

    override fun getLayoutResId() = R.layout.activity_pdf

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, true)
        LogUtils.println("PdfActivity => ${intentBundle.getString("intent_content")}")
        val title = intentBundle.getString("intent_title")
        setAppTitle(title ?: "")
        val id = intentBundle.getString("intent_content")
        val base64String = App.Companion.Information.registrationTermsAndConditions?.pdf?.get(id)
        // Also true when the whole cached object or its pdf map is null, so the first visit always
        // fetches.
        if (base64String.isNullOrEmpty()) {
            LoadingUtils.show(this)
            val requestBody = APIUtils.postData(JsonModel.GetRegisterClientTermsAndConditions(pdf = true))
            APIUtils.apiService.getRegisterClientTermsAndConditions(requestBody).enqueue(object : Callback<JsonModel.ResponseData> {

                override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                    LoadingUtils.hide()
                    // Only status 0 updates the cache and shows the PDF. Any other status just
                    // hides the loader and posts nothing.
                    if (response.body()?.status == 0) {
                        App.Companion.Information.registrationTermsAndConditions = EncryptUtil.responseDecrypt(response, JsonModel.RegisterClientTermsAndConditions::class.java)
                        // If the fetched map still has no entry for id, loadPdf gets null and
                        // returns without showing anything.
                        loadPdf(App.Companion.Information.registrationTermsAndConditions?.pdf?.get(id))
                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    LoadingUtils.hide()
                    EventBus.getDefault().post("onApiFailure")
                }
            })
        } else
            loadPdf(base64String)
    }

    private fun loadPdf(base64String: String?) {
        // A null string returns early. Base64.decode throws IllegalArgumentException on malformed
        // input.
        val pdfBytes = Base64.decode(base64String ?: return, Base64.DEFAULT)
        // The fixed name means each load overwrites the previous temp.pdf.
        StorageUtils.InternalStorage.writeFileData(this, "temp.pdf", pdfBytes, Context.MODE_PRIVATE)
        pdfView.fromFile(File(filesDir, "temp.pdf")).load()
    }
}
