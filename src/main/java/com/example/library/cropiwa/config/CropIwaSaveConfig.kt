/*
 * Holds the settings crop reads. Builder starts from JPEG, quality 90 and size 0×0, and build
 * copies its current values into a config that later Builder calls do not change.
 */
package com.example.library.cropiwa.config

import android.graphics.Bitmap
import android.net.Uri

/**
 * Where and how CropIwaView.crop saves: dstUri, image format, size in pixels (0 keeps the size of
 * the cropped region) and quality 0-100.
 */
class CropIwaSaveConfig private constructor(
    val dstUri: Uri,
    val compressFormat: Bitmap.CompressFormat,
    val width: Int,
    val height: Int,
    val quality: Int
) {

    class Builder(private val dstUri: Uri) {
        private var compressFormat = Bitmap.CompressFormat.JPEG
        private var width = 0
        private var height = 0
        private var quality = 90

        fun setCompressFormat(compressFormat: Bitmap.CompressFormat): Builder {
            this.compressFormat = compressFormat
            return this
        }

        /**
         * crop treats each side on its own: a zero side takes the region's. So 0 and 300 gives an
         * image 300 px tall and as wide as the region.
         */
        fun setSize(width: Int, height: Int): Builder {
            this.width = width
            this.height = height
            return this
        }

        fun setQuality(quality: Int): Builder {
            this.quality = quality
            return this
        }

        fun build() = CropIwaSaveConfig(dstUri, compressFormat, width, height, quality)
    }
}
