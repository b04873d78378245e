/*
 * Handles a button click by hiding the keyboard, then calling editCommit on the adapter's context,
 * which is skipped when that context is not an InformationActivity.
 */
package com.jaltanor.android.controller.adapter

import android.widget.Button
import com.jaltanor.android.controller.activity.information.InformationActivity

class InformationAdapterBindBottomClick(
    private val adapter: InformationAdapter
) : (Button) -> Unit {
    override fun invoke(it: Button) {
        adapter.hideKeyboard()
        val activity = adapter.context as? InformationActivity
        activity?.editCommit()
    }
}
