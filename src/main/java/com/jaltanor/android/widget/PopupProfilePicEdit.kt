/*
 * Lets the user crop the picture at fileUri inside a dialog, then compresses it and uploads it as
 * a profile icon. A seek bar and the crop view's scale are kept in step in both directions, with
 * progress equal to scale × 100. Commit shows a loading indicator and crops to a 120×120 JPEG in
 * the cache. The crop view's save-complete listener then calls commit, which compresses the file,
 * encodes it as Base64 and posts it. The upload response hides the loading indicator and either
 * closes ProfilePicActivity and this dialog or shows an error dialog.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView

import com.example.library.cropiwa.CropIwaView
import com.example.library.cropiwa.config.CropIwaSaveConfig
import com.example.library.cropiwa.shape.CropIwaOvalShape
import com.example.library.cropiwa.shape.CropIwaRectShape
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.ProfilePicActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.FileUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.PhotoUtils
import com.jaltanor.android.utils.api.APIUtils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import me.shouheng.compress.Compress
import me.shouheng.compress.strategy.Strategies

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PopupProfilePicEdit(
    context: Context, private var fileUri: Uri?
) : Dialog(context, R.style.DialogTheme) {
    private var mContext: Context? = null
    init {
        mContext = context
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    private fun initContent() {
        val view = layoutInflater.inflate(R.layout.activity_profile_pic_edit, null)
        setContentView(view)

        // Progress maps to scale as progress/100; for example, progress 150 sets a scale of 1.5.
        view.findViewById<AppCompatSeekBar>(R.id.seekBar_zoom).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                zoomInOutIconChange(progress)
                findViewById<CropIwaView>(R.id.cropImageView)
                    .configureImage()
                    .setScale(progress.toFloat()/100)
                    .apply()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        view.findViewById<CropIwaView>(R.id.cropImageView).setImageUri(fileUri)
        // The scale range 0.5–2.0 matches progress 50–200, the same ends the zoom icons use, and
        // the view starts fully zoomed out at 0.5.
        view.findViewById<CropIwaView>(R.id.cropImageView).configureImage()
            .setMinScale(0.5f)
            .setMaxScale(2.0f)
            .setScale(0.5f)
            .apply()
        // A pinch or other scale change inside the crop view comes back through here; a scale of
        // 1.25 becomes progress 125, which updates both the icons and the seek bar.
        view.findViewById<CropIwaView>(R.id.cropImageView).configureImage()
            .addConfigChangeListener {
                val progress = (view.findViewById<CropIwaView>(R.id.cropImageView).configureImage().scale * 100).toInt()
                zoomInOutIconChange(progress)
                view.findViewById<AppCompatSeekBar>(R.id.seekBar_zoom).progress = progress
            }
        // Cropping saves asynchronously, so the upload begins only when this listener receives the
        // saved file's URI.
        view.findViewById<CropIwaView>(R.id.cropImageView).setCropSaveCompleteListener { uri -> commit(uri) }
        view.findViewById<AppCompatTextView>(R.id.btn_cancel).clickWithTrigger { dismiss() }
        view.findViewById<AppCompatTextView>(R.id.btn_commit).clickWithTrigger {
            LoadingUtils.show(mContext)
            view.findViewById<CropIwaView>(R.id.cropImageView).run {
                animateToAllowedBounds(false)
                // Crop with a rectangular shape, then restore the oval overlay
                configureOverlay().setCropShape(CropIwaRectShape(configureOverlay())).apply()
                // The file name is fixed, so each commit overwrites the same cache file.
                val file = File(context.cacheDir, "temp.jpg")
                // The crop is saved at quality 100, and commit later compresses it to quality 75.
                crop(
                    CropIwaSaveConfig.Builder(Uri.fromFile(file))
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setSize(120, 120)
                        .setQuality(100)
                        .build()
                )
                configureOverlay().setCropShape(CropIwaOvalShape(configureOverlay())).apply()
            }
        }
    }

    /**
     * The darker icon marks an end of the range: progress 50 for zoom-out and 200 for zoom-in.
     */
    private fun zoomInOutIconChange(progress: Int) {
        // At a middle value such as 120, both icons are white; at 50, only zoom-out is dark; at
        // 200, only zoom-in is dark.
        findViewById<AppCompatImageView>(R.id.iv_zoom_out).setImageResource(
            if(progress <= 50) R.drawable.btn_reduce_deep
            else R.drawable.btn_reduce_white
        )
        findViewById<AppCompatImageView>(R.id.iv_zoom_in).setImageResource(
            if(progress >= 200) R.drawable.btn_enlarge_deep
            else R.drawable.btn_enlarge_white
        )
    }

    fun commit(fileUri: Uri?) {
        // The coroutine runs on the main thread, and get(Dispatchers.IO) suspends it while
        // compression runs off the main thread.
        MainScope().launch {
            // A null URI ends the coroutine with no upload.
            val imageFile = fileUri?:return@launch
            val flImageFile = Compress.with(context,FileUtils.from(context,imageFile))
                .setFormat(Bitmap.CompressFormat.JPEG)
                .setQuality(75)
                .strategy(Strategies.luban())
                .get(Dispatchers.IO)
            val iconBase64 = PhotoUtils.fileToBase64(flImageFile)
            // The suffix is read from the compressed file, not from the cropped original, so it
            // matches the bytes that are sent.
            val iconSuffix = PhotoUtils.getImageType(mContext!!,Uri.fromFile(flImageFile))
            val requestData = APIUtils.postData(JsonModel.UploadClientLiveStreamIcon(
                _icon = iconBase64, _iconSuffix = iconSuffix
            ))
            uploadClientLiveStreamIcon(requestData)
        }
    }

    private fun uploadClientLiveStreamIcon(postData : JsonModel.RequestData) {
        APIUtils.apiService.uploadClientLiveStreamIcon(postData).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                LoadingUtils.hide()
                // Status 0 counts as success; a missing body gives a null status, which goes to
                // the error dialog with null fields.
                when (response.body()?.status) {
                    0 -> {
                        // The profile activity is finished through its static instance before this
                        // dialog is dismissed.
                        ProfilePicActivity.instance?.finish()
                        dismiss()
                    }
                    else -> mContext?.let { context ->
                        DialogUtils.errorDialog(
                            context,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message
                        )
                    }
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                // The loading indicator is hidden on failure too, and the error is broadcast as
                // the same string event the privacy dialog posts.
                LoadingUtils.hide()
                EventBus.getDefault().post("onApiFailure")
            }
        })

    }
}
