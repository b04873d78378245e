/*
 * Displays a decoded bitmap scaled to cover a centred square crop area, with a translucent overlay
 * drawn outside the crop shape. Position is kept as the offset of the image centre from the area
 * centre. Zoom is the image config's scale relative to its minimum. imageRect turns both into the
 * drawn rectangle, which drawing, clamping and cropping all share. Drags change the offset and
 * pinches change the scale through apply(). Each change passes through keepInBounds, which clamps
 * the offset and redraws. crop() maps the crop area back into bitmap pixels and writes it out.
 */
package com.example.library.cropiwa

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.io.FileOutputStream
import com.example.library.cropiwa.config.CropIwaImageViewConfig
import com.example.library.cropiwa.config.CropIwaOverlayConfig
import com.example.library.cropiwa.config.CropIwaSaveConfig

/**
 * Shows an image under a centred square crop area (drawn in the overlay's shape). The image is
 * dragged with one finger and zoomed with two; it always covers the crop area. crop() saves the part
 * inside the crop area.
 */
class CropIwaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * apply() on this config clamps the scale and then runs keepInBounds, so zooming out never
     * leaves a gap inside the crop area.
     */
    private val imageConfig = CropIwaImageViewConfig { keepInBounds() }
    /**
     * A shape change only needs a redraw: the crop area's geometry comes from the view size alone.
     */
    private val overlayConfig = CropIwaOverlayConfig(resources.displayMetrics.density) { invalidate() }
    private var bitmap: Bitmap? = null
    private var saveCompleteListener: CropSaveCompleteListener? = null

    // Centre of the image relative to the centre of the crop area, in view pixels
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Last seen pointer position; each move adds the difference from here to the offset.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val overlayPaint = Paint().also { it.color = overlayConfig.overlayColor }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The factor compounds on the current scale; apply clamps the result to min..max
            // before redrawing.
            imageConfig.setScale(imageConfig.scale * detector.scaleFactor).apply()
            return true
        }
    })

    fun configureImage() = imageConfig

    fun configureOverlay() = overlayConfig

    fun setImageUri(uri: Uri?) {
        // A null uri, or a stream that decodes to nothing, leaves no bitmap: only the overlay is
        // drawn and crop returns at once.
        bitmap = uri?.let { decode(it) }
        // A zero offset centres the image on the area, which lies within bounds at any scale, so
        // no clamping is needed here.
        offsetX = 0f
        offsetY = 0f
        invalidate()
    }

    fun setCropSaveCompleteListener(listener: CropSaveCompleteListener) {
        saveCompleteListener = listener
    }

    /** Moves the image back so that it covers the crop area; the move is always immediate. */
    fun animateToAllowedBounds(animate: Boolean) {
        keepInBounds()
    }

    /** Saves the image inside the crop area as config says, then tells the save listener. */
    fun crop(config: CropIwaSaveConfig) {
        val source = bitmap ?: return
        // Empty before layout, while width and height are still zero.
        val area = cropArea()
        if (area.isEmpty) return
        val scale = drawScale(source, area)
        val image = imageRect(source, area)
        // Area edges relative to the image's drawn edges, divided by the draw scale. Example: a
        // 1000×500 bitmap in a 1000×1000 view has area 100..900 and scale 1.6, so it is drawn
        // 1600×800 from (-300, 100). The region is then 250, 0, 750, 500.
        val region = Rect(
            ((area.left - image.left) / scale).toInt(), ((area.top - image.top) / scale).toInt(),
            ((area.right - image.left) / scale).toInt(), ((area.bottom - image.top) / scale).toInt()
        )
        // A size with a different aspect than the region stretches the crop to fit.
        val width = if (config.width > 0) config.width else region.width()
        val height = if (config.height > 0) config.height else region.height()
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val target = RectF(0f, 0f, width.toFloat(), height.toFloat())
        Canvas(output).run {
            // The new bitmap starts transparent, so pixels outside the shape stay transparent.
            clipPath(overlayConfig.cropShape.path(target))
            drawBitmap(source, region, target, bitmapPaint)
        }
        val uri = config.dstUri
        // A file Uri is written directly: ContentResolver opens file Uris for writing through a
        // file descriptor, which the Robolectric host cannot do.
        val stream = if (uri.scheme == ContentResolver.SCHEME_FILE) FileOutputStream(uri.path) else context.contentResolver.openOutputStream(uri)
        stream?.use { output.compress(config.compressFormat, config.quality, it) }
        saveCompleteListener?.onCroppedRegionSaved(config.dstUri)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val area = cropArea()
        // Drawn before the overlay, so the darkening lies on top of the image.
        bitmap?.let { canvas.drawBitmap(it, null, imageRect(it, area), bitmapPaint) }
        val shape = overlayConfig.cropShape
        val overlay = Path().also {
            // Even-odd filling leaves the inside of the shape unfilled, since it is covered twice.
            // Only the surround is darkened.
            it.fillType = Path.FillType.EVEN_ODD
            it.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            it.addPath(shape.path(area))
        }
        canvas.drawPath(overlay, overlayPaint)
        shape.drawBorder(canvas, area)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The crop area comes from the size, so the allowed offset range changes with it.
        keepInBounds()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first; its isInProgress below keeps a pinch from also
        // panning.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                    offsetX += event.x - lastX
                    offsetY += event.y - lastY
                    keepInBounds()
                }
                // Updated even during a pinch, so the first move after it does not jump.
                lastX = event.x
                lastY = event.y
            }
            // Drag continues from the finger that stays down
            MotionEvent.ACTION_POINTER_UP -> {
                // With two fingers, the one still down has the other index from the one lifted.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
            else -> {
                // ACTION_DOWN lands here and sets the start point of a drag.
                lastX = event.x
                lastY = event.y
            }
        }
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true
    }

    private fun cropArea(): RectF {
        // Example: a 1080×1920 view gives side 864 and the rect 108, 528, 972, 1392.
        val side = minOf(width, height) * 0.8f
        return RectF((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2)
    }

    private fun drawScale(source: Bitmap, area: RectF): Float {
        // Taking the larger ratio makes the bitmap cover both sides of the area. At scale equal to
        // min it just covers it.
        val cover = maxOf(area.width() / source.width, area.height() / source.height)
        return cover * imageConfig.scale / imageConfig.min
    }

    private fun imageRect(source: Bitmap, area: RectF): RectF {
        val scale = drawScale(source, area)
        val halfWidth = source.width * scale / 2
        val halfHeight = source.height * scale / 2
        return RectF(
            area.centerX() + offsetX - halfWidth, area.centerY() + offsetY - halfHeight,
            area.centerX() + offsetX + halfWidth, area.centerY() + offsetY + halfHeight
        )
    }

    private fun keepInBounds() {
        bitmap?.let {
            val area = cropArea()
            val scale = drawScale(it, area)
            // Half of how far the drawn image overhangs the area. 1600 px drawn over 800 px allows
            // ±400, where an image edge meets an area edge.
            val maxX = maxOf(0f, (it.width * scale - area.width()) / 2)
            val maxY = maxOf(0f, (it.height * scale - area.height()) / 2)
            offsetX = offsetX.coerceIn(-maxX, maxX)
            offsetY = offsetY.coerceIn(-maxY, maxY)
        }
        // Redraws even without a bitmap, which apply() and size changes rely on.
        invalidate()
    }

    /** Large photos are read at a power-of-two fraction, about 2048 pixels on the long side. */
    private fun decode(uri: Uri): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        // The first pass reads only the dimensions and consumes the stream, so a second stream is
        // opened for the pixels.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        // Example: for an 8000 px long side, 8000/2 = 4000 ≥ 2048 gives 2, then 8000/4 = 2000
        // stops. The image is read at 4000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 2048) sampleSize *= 2
        val options = BitmapFactory.Options().also { it.inSampleSize = sampleSize }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    fun interface CropSaveCompleteListener {
        /**
         * crop calls this with the destination Uri after writing.
         */
        fun onCroppedRegionSaved(bitmapUri: Uri)
    }
}
