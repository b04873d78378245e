package com.example.library.cropiwa.shape

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import com.example.library.cropiwa.config.CropIwaOverlayConfig

/**
 * The outline of the crop area. The saved image keeps only what lies inside it.
 */
abstract class CropIwaShape(protected val config: CropIwaOverlayConfig) {

    abstract fun path(rect: RectF): Path

    fun drawBorder(canvas: Canvas, rect: RectF) {
        canvas.drawPath(path(rect), config.borderPaint)
    }
}

class CropIwaRectShape(config: CropIwaOverlayConfig) : CropIwaShape(config) {
    override fun path(rect: RectF) = Path().also { it.addRect(rect, Path.Direction.CW) }
}

/** Outside the oval the saved image is transparent (black in a JPEG). */
class CropIwaOvalShape(config: CropIwaOverlayConfig) : CropIwaShape(config) {
    override fun path(rect: RectF) = Path().also { it.addOval(rect, Path.Direction.CW) }
}
