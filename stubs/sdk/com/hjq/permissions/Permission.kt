// A stand-in for XXPermissions (com.hjq.permissions), which no registry serves: permission names.
package com.hjq.permissions

import android.Manifest

object Permission {
    const val CAMERA = Manifest.permission.CAMERA
}
