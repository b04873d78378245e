package com.jaltanor.android.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * An amount field that shows thousands separators while typing, e.g. "1234567.5" as
 * "1,234,567.5". cleanStringValue() gives the amount without them.
 */
class CurrencyEditText : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (s == null) return
            val clean = s.toString().replace(",", "")
            // Only the whole part is grouped; the decimal point and decimals stay as typed.
            val whole = clean.substringBefore(".")
            val grouped = whole.toBigIntegerOrNull()?.let { DecimalFormat("#,###", DecimalFormatSymbols(Locale.US)).format(it) } ?: whole
            val formatted = grouped + clean.substring(whole.length)
            if (formatted == s.toString()) return
            // The cursor keeps its distance from the end of the text.
            val fromEnd = s.length - selectionEnd
            removeTextChangedListener(this)
            setText(formatted)
            setSelection((formatted.length - fromEnd).coerceIn(0, formatted.length))
            addTextChangedListener(this)
        }
    }

    init {
        addTextChangedListener(watcher)
    }

    fun cleanStringValue(): String {
        return text?.toString()?.replace(",", "") ?: ""
    }
}
