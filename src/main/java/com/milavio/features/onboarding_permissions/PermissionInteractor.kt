/*
 * Tracks which permission groups onboarding still has to request, chosen from the app type when
 * the interactor is built. The caller takes the head group, requests it, and passes the grant
 * results back. The group is dropped only when PermissionUtils.verifyPermissions accepts those
 * results, so a denied group is offered again next time. Once the list is empty, everything is
 * granted.
 */
package com.milavio.features.onboarding_permissions

import com.milavio.logic.PackageLogic
import com.milavio.utils.PermissionUtils

class PermissionInteractor {

    /**
     * List order is request order, with contacts always first. The contacts and dialer apps also
     * need phone permissions, and any other type throws on construction.
     */
    private val pendingPermissions: MutableList<Permission> =
        when (PackageLogic.getInstance().getAppType()) {
            PackageLogic.APP_TYPE_CONTACTS -> {
                mutableListOf(Permission.Contacts(), Permission.PhoneCalls())
            }
            PackageLogic.APP_TYPE_BACKUP -> {
                mutableListOf(Permission.Contacts())
            }
            PackageLogic.APP_TYPE_MERGE -> {
                mutableListOf(Permission.Contacts())
            }
            PackageLogic.APP_TYPE_DIALER -> {
                mutableListOf(Permission.Contacts(), Permission.PhoneCalls())
            }
            else -> {
                throw IllegalArgumentException("App type ${PackageLogic.getInstance().getAppType()} not supported")
            }
        }

    fun getNextPermissionsRequest(): Permission {
        // Throws NoSuchElementException when nothing is pending, so check isAllPermissionsGranted
        // first.
        return pendingPermissions.first()
    }

    fun isAllPermissionsGranted(): Boolean {
        return pendingPermissions.isEmpty()
    }

    fun isRequestSuccess(result: IntArray): Boolean {
        val isSuccess = PermissionUtils.verifyPermissions(result)
        if (isSuccess) {
            pendingPermissions.removeFirst()
        }
        return isSuccess
    }


}
