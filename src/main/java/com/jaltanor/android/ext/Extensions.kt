package com.jaltanor.android.ext

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.text.HtmlCompat
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * A click listener that ignores taps coming less than delay ms after the last one it let through,
 * so a double tap opens a screen or sends a request only once.
 */
fun <T : View> T.clickWithTrigger(delay: Long = 600, block: (T) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClick >= delay) {
            lastClick = now
            block(this)
        }
    }
}

/**
 * Renders the current text as HTML. Links only become clickable through handleUrlClicks.
 */
fun TextView.setHtml() {
    text = HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
}

/**
 * Makes the links of the (HTML) text clickable and hands each tap to onClicked with the link text as
 * title and the link target as url, instead of opening a browser.
 */
fun TextView.handleUrlClicks(onClicked: ((title: String, url: String) -> Unit)?) {
    val spannable = SpannableStringBuilder(text)
    for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        val flags = spannable.getSpanFlags(span)
        val title = spannable.subSequence(start, end).toString()
        spannable.removeSpan(span)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClicked?.invoke(title, span.url)
            }
        }, start, end, flags)
    }
    text = spannable
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Sets the background and keeps its resource id in tag, so callers can tell which state the field
 * shows (for example the error background).
 */
fun View.setBackgroundResourceWithTag(@DrawableRes res: Int) {
    setBackgroundResource(res)
    tag = res
}

/** dp to whole pixels: 94 dp at density 3 gives 282. */
fun toDpInPx(dp: Float, context: Context): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}

fun Number.toDpInPx(context: Context): Int = toDpInPx(toFloat(), context)

/** Calls block with the new text after every change. */
fun EditText.afterTextChanged(block: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            block(s.toString())
        }
    })
}

fun Context.copyToClipboard(text: String?) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
}

/** A long press on a tab no longer shows its title as a tooltip. */
fun BottomNavigationView.disableTooltip() {
    val menuView = getChildAt(0) as? ViewGroup ?: return
    for (i in 0 until menuView.childCount) {
        menuView.getChildAt(i).setOnLongClickListener { true }
    }
}

/** A copy turned clockwise by degrees. */
fun Bitmap.rotate(degrees: Int): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * value true: the field takes no focus and no typing. inputType is set either way.
 */
fun EditText.setReadOnly(value: Boolean, inputType: Int) {
    isFocusable = !value
    isFocusableInTouchMode = !value
    this.inputType = inputType
}

fun TextView.setUnderline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}
