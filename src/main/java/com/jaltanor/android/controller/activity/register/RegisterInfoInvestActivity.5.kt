package com.jaltanor.android.controller.activity.register

import android.content.DialogInterface
import com.jaltanor.android.controller.activity.utils.BaseActivity

/**
 * Each dismiss handler below takes one DialogInterface and returns Unit, which matches
 * DialogInterface.OnDismissListener, so any of them can be passed where that listener is expected.
 */
class RegisterInfoInvestActivity : BaseActivity() {

    // Dismiss handlers for the select dialogs: each clears the focus of the
    // currently focused view on the activity.
    private fun clearFocusOnDismiss45(dialog: DialogInterface) {
        // currentFocus is null when no view in the window holds focus; the safe call then does
        // nothing, so a dismiss with nothing focused is harmless.
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss49(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss53(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss57(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss61(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss65(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss69(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss73(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss77(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss81(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss85(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss89(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss93(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }

    private fun clearFocusOnDismiss97(dialog: DialogInterface) {
        currentFocus?.clearFocus()
    }
}
