/*
 * Shows the client's current profile picture from the server and lets the user pick a new one.
 * initContent sets the title and an update text button, publishes this activity in the companion
 * field, hides the inline error and starts the icon request. The request is built by
 * APIUtils.postData and sent asynchronously. Its callback decrypts the body and loads the URL with
 * Picasso, or falls back to the default avatar. A picked image goes to PopupProfilePicEdit, while
 * a size error is shown inline and any other format error as a dialog.
 */
package com.jaltanor.android.controller.activity.information

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.example.library.ImagePicker
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.PopupProfilePicEdit
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_profile_pic.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfilePicActivity : BaseActivity() {

    companion object {
        /**
         * Holds the most recently initialized instance so other code can reach it; initContent
         * sets it and onDestroy clears it.
         */
        var instance: ProfilePicActivity? = null
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_profile_pic
    }

    override fun onDestroy() {
        // Clears the field only while it still points here, so destroying an older instance does
        // not unset a newer one that has already replaced it.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(resources.getString(R.string.txt_profile_pic))
        initNavBarStatus(true)

        instance = this

        iv_text.visibility = View.VISIBLE
        iv_text.text = resources.getString(R.string.button_text_update)

        iv_text.clickWithTrigger {
            pickImage()
        }

        // Starts hidden; pickImage shows it only for a size error and hides it again after a
        // successful pick.
        toast_error.visibility = View.GONE
        getClientIcon()
    }

    private fun pickImage() {
        ImagePicker
            .with(this, getString(R.string.txt_edit_profile_pic))
            .start { resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    toast_error.visibility = View.GONE
                    // The picked image's Uri, which may be null, is handed to the edit popup.
                    PopupProfilePicEdit(this, data?.data).show()
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A size error is shown inline, any other format error as a dialog
                    val isSizeError = data?.getStringExtra("extra.error")?.contains("format_error_size") == true
                    if (isSizeError) {
                        toast_error.visibility = View.VISIBLE
                    } else {
                        // The size check must come first, because a message containing
                        // "format_error_size" also contains "format_error"; swapping the order
                        // would turn size errors into dialogs. A canceled result with neither
                        // text, or any other result code, does nothing.
                        val isFormatError = data?.getStringExtra("extra.error")?.contains("format_error") == true
                        if (isFormatError) {
                            DialogUtils.errorDialog(this, resources.getString(R.string.txt_select_image_format_error), false)
                        }
                    }
                }
            }
    }

    private fun getClientIcon() {
        // Hidden in onResponse once the server answers.
        LoadingUtils.show(this)

        val encryptData = APIUtils.postData(
            JsonModel.GetClientLiveStreamIcon()
        )

        APIUtils.getApiService().getClientLiveStreamIcon(encryptData).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                LoadingUtils.hide()
                // Only status 0 counts as success; a missing body yields null and takes the
                // default-avatar branch.
                if (response.body()?.status == 0) {
                    val clientLiveStreamIcon =
                        EncryptUtil.responseDecrypt(response, JsonModel.ClientLiveStreamIcon::class.java)

                    // isNullOrEmpty also covers a null decrypted object, so a null object and an
                    // empty URL both show the default avatar.
                    if (clientLiveStreamIcon?.client_live_stream_icon_url.isNullOrEmpty()) {
                        iv_profile?.setImageResource(R.drawable.ic_icon_default_avatar)
                    } else {
                        // The memory cache is neither read nor written, so a new picture served at
                        // the same URL is fetched again instead of reused from memory; a load
                        // error still falls back to the default avatar.
                        Picasso.get()
                            .load(clientLiveStreamIcon?.client_live_stream_icon_url)
                            .error(R.drawable.ic_icon_default_avatar)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(iv_profile)
                    }
                } else {
                    iv_profile?.setImageResource(R.drawable.ic_icon_default_avatar)
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                iv_profile?.setImageResource(R.drawable.ic_icon_default_avatar)
                // The failure is broadcast as the plain string "onApiFailure" on the default
                // EventBus for whichever subscriber handles it.
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }
}
