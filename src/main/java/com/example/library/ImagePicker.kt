package com.example.library

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Picks one image through the system chooser (titled with title): from the gallery, and from the
 * camera too unless galleryOnly() is called. The callback gets RESULT_OK with the image in
 * data.data, or RESULT_CANCELED; a picked file that is not a JPEG/PNG image, or is larger than
 * 10 MB, comes back as RESULT_CANCELED with "extra.error" = "format_error" / "format_error_size".
 * The activity must be a ComponentActivity (every AppCompatActivity is): its result registry
 * delivers the answer.
 */
class ImagePicker private constructor(private val activity: Activity, private val title: String) {

    companion object {
        const val EXTRA_ERROR = "extra.error"
        private const val FORMAT_ERROR = "format_error"
        private const val SIZE_ERROR = "format_error_size"
        private const val MAX_SIZE = 10L * 1024 * 1024
        private val FORMATS = setOf("image/jpeg", "image/jpg", "image/png")
        private var requestCount = 0

        fun with(activity: Activity, title: String) = ImagePicker(activity, title)
    }

    private var galleryOnly = false

    fun galleryOnly(): ImagePicker {
        galleryOnly = true
        return this
    }

    fun start(completionHandler: (resultCode: Int, data: Intent?) -> Unit) {
        val resolver = activity.contentResolver
        // The camera writes its photo into a new MediaStore image. Without the camera permission
        // (an app that declares it must hold it to call the camera) or that entry, only the
        // gallery is offered.
        val cameraUri = if (galleryOnly || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) null else runCatching {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().also { it.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") })
        }.getOrNull()
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        val chooser = Intent.createChooser(gallery, title)
        if (cameraUri != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)))
        }

        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "ImagePicker#" + requestCount++, ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            // The camera answers without a Uri: its photo is the entry made above.
            val uri = if (result.resultCode == Activity.RESULT_OK) result.data?.data ?: cameraUri else null
            if (cameraUri != null && uri != cameraUri) {
                runCatching { resolver.delete(cameraUri, null, null) }
            }
            val error = uri?.let { formatError(it) }
            when {
                uri == null -> completionHandler(Activity.RESULT_CANCELED, result.data)
                error != null -> completionHandler(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR, error))
                else -> completionHandler(Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        launcher.launch(chooser)
    }

    /** null for a usable image, else the error for "extra.error". */
    private fun formatError(uri: Uri): String? {
        val resolver = activity.contentResolver
        val type = resolver.getType(uri) ?: runCatching {
            val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            bounds.outMimeType
        }.getOrNull()
        if (type?.lowercase() !in FORMATS) return FORMAT_ERROR
        val size = if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path ?: "").length()
            else runCatching { resolver.openFileDescriptor(uri, "r")?.use { it.statSize } }.getOrNull() ?: -1L
        return if (size > MAX_SIZE) SIZE_ERROR else null
    }
}
