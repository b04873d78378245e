// A stand-in for the Compressor library (me.shouheng.compress), which no registry serves: the "luban"
// strategy. The image is read at a power-of-two fraction that keeps its long side at 1280 pixels
// or more, turned upright as its EXIF orientation says, then written in the chosen format and
// quality to a new file in the cache directory.
package me.shouheng.compress.strategy.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

class Luban internal constructor() {

    private lateinit var context: Context
    private lateinit var file: File
    private var format = Bitmap.CompressFormat.JPEG
    private var quality = 75

    internal fun setSource(context: Context, file: File, format: Bitmap.CompressFormat, quality: Int) {
        this.context = context
        this.file = file
        this.format = format
        this.quality = quality
    }

    /** The compressed file; the source file itself when it cannot be read as an image. */
    suspend fun get(dispatcher: CoroutineContext): File = withContext(dispatcher) {
        val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1280) sampleSize *= 2
        var bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().also { it.inSampleSize = sampleSize })
            ?: return@withContext file
        val degrees = when (runCatching { ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }.getOrNull()) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        if (degrees != 0) {
            val matrix = Matrix().also { it.postRotate(degrees.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val suffix = when (format) {
            Bitmap.CompressFormat.PNG -> ".png"
            Bitmap.CompressFormat.JPEG -> ".jpg"
            else -> ".webp"
        }
        val output = File.createTempFile("compress", suffix, context.cacheDir)
        output.outputStream().use { bitmap.compress(format, quality, it) }
        output
    }
}
