/*
 * Groups of Android runtime permissions requested together during onboarding. Each subclass
 * supplies its list as a constructor default, so callers normally build one with no arguments.
 */
package com.milavio.features.onboarding_permissions

import android.Manifest
import android.os.Build

sealed class Permission private constructor(val permissionsList: List<String>) {

    class Contacts(
        permissions: List<String> =
            listOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS
            )

    ) : Permission(permissions)

    class PhoneCalls(
        permissions: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listOf(
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS
            )
        } else {
            listOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG
            )
        }
    ) : Permission(permissions)

}
