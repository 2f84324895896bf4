/*
 * Reads this app's version code and version name from the PackageManager info for the context's
 * own package.
 */
package com.milavio.utils

import android.content.Context

class AppUtils {
    companion object {
        fun getVersionCode(context: Context) : Int =
           context.packageManager.getPackageInfo(context.packageName, 0).versionCode

        fun getVersionName(context: Context) : String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName

    }
}
