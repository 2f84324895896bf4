/*
 * Context extensions for checking whether the app has been updated since install and whether a
 * runtime permission is granted.
 */
package com.milavio.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun Context.isFreshInstall(): Boolean {
    return with(packageManager.getPackageInfo(packageName, 0)) {
        // The two times are equal only while the app has never been updated since it was first
        // installed.
        firstInstallTime == lastUpdateTime
    }
}

fun Context.isHavePermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
