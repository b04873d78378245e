/*
 * Saves a screenshot of an Activity to the media store and reports the result in a timed popup,
 * and turns image URIs or files into a type suffix, a Base64 string or a decoded bitmap. Each
 * function catches its own exceptions and returns an empty string, a failure message or null
 * instead of throwing.
 */
package com.jaltanor.android.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Base64OutputStream
import com.jraska.falcon.Falcon
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.widget.PopupDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

object PhotoUtils {
    fun takeScreenshot(context: Context) {
        var strNotification: String
        try {
            // The cast requires an Activity; any other Context throws and ends in the failure
            // message.
            val bitmap = Falcon.takeScreenshotBitmap(context as Activity)
            val savedUri = MediaStore.Images.Media.insertImage(
                context.contentResolver,
                bitmap,
                "image_file",
                "file"
            )
            // insertImage returns null when the media store does not store the image, which
            // selects the failure text.
            strNotification = context.getString(
                if (savedUri != null) R.string.txt_save_success else R.string.txt_save_fail
            )
        } catch (e: Exception) {
            strNotification = context.getString(R.string.txt_save_fail)
        }
        val dialog = PopupDialog(context)
        dialog.setAutoCountDown(true)
        dialog.setImageRes(R.drawable.ic_yes)
        dialog.setContent(strNotification)
        dialog.setCountDownTime(2000)
        dialog.show()
    }

    fun getImageType(context: Context, fileUri: Uri?): String {
        if (fileUri == null) {
            return ""
        }
        return try {
            // Unlisted or missing MIME types fall back to the text after the last dot of the path,
            // so "/a/b.webp" gives "webp"; with no dot the whole path is returned, and a null path
            // throws and yields "".
            when (context.contentResolver.getType(fileUri)?.lowercase()) {
                "image/jpg" -> "jpg"
                "image/jpeg" -> "jpeg"
                "image/png" -> "png"
                else -> fileUri.path!!.substring(fileUri.path!!.lastIndexOf(".") + 1)
            }
        } catch (e: Exception) {
            ""
        }
    }

    fun fileToBase64(file: File?): String {
        if (file == null) {
            return ""
        }
        return try {
            val output = ByteArrayOutputStream()
            // Closing the Base64 stream through use writes its final padded block before output is
            // read.
            Base64OutputStream(output, Base64.DEFAULT).use { bos ->
                FileInputStream(file).use { fis ->
                    fis.copyTo(bos)
                }
            }
            output.toString()
        } catch (e: java.lang.Exception) {
            ""
        }
    }

    @SuppressLint("NewApi")
    fun getBitmap(fileUri: Uri?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = if (Build.VERSION.SDK_INT >= 28) {
                ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(
                        App.getInstance().contentResolver,
                        fileUri!!
                    )
                ) { decoder, _, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.isMutableRequired = true
                }
            } else {
                MediaStore.Images.Media.getBitmap(App.getInstance().contentResolver, fileUri)
            }
        } catch (e: Exception) {
        }
        // Stays null for a null URI or any decoding failure.
        return bitmap
    }
}
