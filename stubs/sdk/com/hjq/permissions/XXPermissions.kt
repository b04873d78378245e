// A stand-in for XXPermissions (com.hjq.permissions), which no registry serves. Checks go through
// ContextCompat.checkSelfPermission and requests through the activity's result registry (the system
// permission dialog); the context must be, or wrap, a ComponentActivity (every AppCompatActivity is).
package com.hjq.permissions

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class XXPermissions private constructor(private val context: Context) {

    companion object {
        private var requestCount = 0

        fun with(context: Context) = XXPermissions(context)

        fun isGrantedPermission(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        fun isGrantedPermission(context: Context, permissions: Array<String>) =
            permissions.all { isGrantedPermission(context, it) }

        /** Opens this app's page in the system settings. */
        fun startApplicationDetails(context: Context) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            if (findActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun findActivity(context: Context): ComponentActivity? = when (context) {
            is ComponentActivity -> context
            is ContextWrapper -> findActivity(context.baseContext)
            else -> null
        }
    }

    private val permissions = ArrayList<String>()

    fun permission(permission: String): XXPermissions {
        permissions.add(permission)
        return this
    }

    fun permission(permissions: Array<String>): XXPermissions {
        this.permissions.addAll(permissions)
        return this
    }

    /**
     * Asks for the permissions not yet granted, then calls onGranted with the granted ones (if any)
     * and onDenied with the denied ones (if any).
     */
    fun request(callback: OnPermissionCallback) {
        val activity = findActivity(context) ?: throw IllegalStateException("Non Activity based context")
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "XXPermissions#" + requestCount++, ActivityResultContracts.RequestMultiplePermissions()
        ) {
            launcher?.unregister()
            val granted = permissions.filter { isGrantedPermission(activity, it) }.toMutableList()
            val denied = permissions.filter { it !in granted }.toMutableList()
            if (granted.isNotEmpty()) callback.onGranted(granted, denied.isEmpty())
            if (denied.isNotEmpty()) {
                // The system no longer asks for a permission denied for good: no rationale is due.
                callback.onDenied(denied, denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
            }
        }
        launcher.launch(permissions.toTypedArray())
    }
}
