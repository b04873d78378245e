package com.example.library.cropiwa.config

/**
 * Zoom of the image in a CropIwaView. Scale minScale shows the image just covering the crop area;
 * scale 2 × minScale shows it twice as large. Setters take effect on apply(), which also tells
 * every ConfigChangeListener.
 */
class CropIwaImageViewConfig internal constructor(private val onApply: () -> Unit) {

    internal var min = 1f
    internal var max = 1f
    private var value = 1f
    private val listeners = ArrayList<ConfigChangeListener>()

    val scale: Float
        get() = value

    fun setMinScale(minScale: Float): CropIwaImageViewConfig {
        min = minScale
        return this
    }

    fun setMaxScale(maxScale: Float): CropIwaImageViewConfig {
        max = maxScale
        return this
    }

    fun setScale(scale: Float): CropIwaImageViewConfig {
        value = scale
        return this
    }

    fun addConfigChangeListener(listener: ConfigChangeListener) {
        listeners.add(listener)
    }

    /** Keeps the scale between min and max, redraws, then calls the listeners. */
    fun apply() {
        value = value.coerceIn(min, maxOf(min, max))
        onApply()
        listeners.forEach { it.onConfigChanged() }
    }
}

fun interface ConfigChangeListener {
    fun onConfigChanged()
}
