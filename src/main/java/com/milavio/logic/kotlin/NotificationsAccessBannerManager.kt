/*
 * Decides whether to show a notifications-access banner from a stored show count plus two
 * per-session flags. bannerShowed raises the count once per session, and dismiss only changes the
 * current session's answer. isHaveNotificationAccess checks whether this app's package is among
 * the enabled notification listeners.
 */
package com.milavio.logic.kotlin

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import com.milavio.utils.FilesUtils

object NotificationsAccessBannerManager {
    private const val PREF_BANNER_COUNT = "notifications_access_banner_count"

    private var bannerShownThisSession = false
    private var dismissed = false

    fun bannerShowed() {
        if (bannerShownThisSession) return

        bannerShownThisSession = true

        val bannerCount = FilesUtils.getIntFromPreferences(PREF_BANNER_COUNT, 0)
        FilesUtils.saveToPreferences(PREF_BANNER_COUNT, bannerCount + 1)
    }

    fun dismiss() {
        dismissed = true
    }

    fun isHaveNotificationAccess(context: Context): Boolean {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
    }


    fun isNeedNotificationsAccessBanner(): Boolean {
        val count = FilesUtils.getIntFromPreferences(PREF_BANNER_COUNT, 0)
        // Counts 0 and 1 always show the banner. Otherwise the second clause keeps it visible
        // within the session that called bannerShowed until dismiss runs, so showing at count 1
        // (which raises the count to 2) doesn't hide the banner at once.
        return count < 2 || (bannerShownThisSession && !dismissed)
    }
}
