package com.example.library.cropiwa.config

import android.graphics.Color
import android.graphics.Paint
import com.example.library.cropiwa.shape.CropIwaOvalShape
import com.example.library.cropiwa.shape.CropIwaShape

/**
 * The crop area drawn over the image: its shape (oval until set) and colours. Takes effect on apply().
 */
class CropIwaOverlayConfig internal constructor(density: Float, private val onApply: () -> Unit) {

    internal var cropShape: CropIwaShape = CropIwaOvalShape(this)
    internal val overlayColor = 0x99000000.toInt()
    internal val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE
        it.color = Color.WHITE
        it.strokeWidth = 2 * density
    }

    fun setCropShape(shape: CropIwaShape): CropIwaOverlayConfig {
        cropShape = shape
        return this
    }

    fun apply() {
        onApply()
    }
}
