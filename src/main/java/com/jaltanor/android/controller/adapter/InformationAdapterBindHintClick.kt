/*
 * Handles a text view click by opening CustomerServiceUtils' display with the adapter's context.
 */
package com.jaltanor.android.controller.adapter

import android.widget.TextView
import com.jaltanor.android.utils.CustomerServiceUtils

class InformationAdapterBindHintClick(
    private val adapter: InformationAdapter
) : (TextView) -> Unit {
    override fun invoke(it: TextView) {
        CustomerServiceUtils.show(adapter.context)
    }
}
