/*
 * Handles an image view click by building a PopupAddressHint on the adapter's context and showing
 * it immediately.
 */
package com.jaltanor.android.controller.adapter

import android.widget.ImageView
import com.jaltanor.android.widget.PopupAddressHint

class InformationAdapterBindImageViewClick(
    private val adapter: InformationAdapter
) : (ImageView) -> Unit {
    override fun invoke(it: ImageView) {
        PopupAddressHint(adapter.context).show()
    }
}
