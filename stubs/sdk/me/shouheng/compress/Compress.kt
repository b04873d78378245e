// A stand-in for the Compressor library (me.shouheng.compress), which no registry serves. Compression
// is done for real with BitmapFactory and Bitmap.compress (strategy.luban.Luban).
package me.shouheng.compress

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import me.shouheng.compress.strategy.luban.Luban

/** Compress.with(context, file).setFormat(…).setQuality(…).strategy(…).get(dispatcher) */
class Compress private constructor(private val context: Context, private val file: File) {

    companion object {
        fun with(context: Context, file: File) = Compress(context, file)
    }

    private var format = Bitmap.CompressFormat.JPEG
    private var quality = 75

    fun setFormat(format: Bitmap.CompressFormat): Compress {
        this.format = format
        return this
    }

    fun setQuality(quality: Int): Compress {
        this.quality = quality
        return this
    }

    fun strategy(strategy: Luban): Luban {
        strategy.setSource(context, file, format, quality)
        return strategy
    }
}
