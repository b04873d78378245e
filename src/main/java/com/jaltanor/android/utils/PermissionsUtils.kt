/*
 * Shows a dialog for a permanently denied permission. Its positive button opens the app's system
 * details page, where the user can grant it, and cancel only closes the dialog.
 */
package com.jaltanor.android.utils

import android.app.AlertDialog
import android.content.Context
import com.hjq.permissions.XXPermissions
import com.jaltanor.android.R

object PermissionsUtils {
  fun permanentDeniedDialog(context: Context, message: String) {
    AlertDialog.Builder(context)
      .setTitle(context.getString(R.string.txt_permission))
      .setMessage(message)
      .setNegativeButton(context.getString(R.string.action_cancel)) { _, _ ->
      }
      .setPositiveButton(context.getString(R.string.txt_go_settings)) { _, _ ->
        XXPermissions.startApplicationDetails(context)
      }
      .show()
  }
}
