/*
 * Gates a caller-ID banner on a stored counter read and written through FilesUtils, which
 * bannerShowed raises at most once per process thanks to an in-memory flag.
 */
package com.milavio.logic.kotlin

import com.milavio.utils.FilesUtils

object CallerIdBannerManager {
    private const val PREF_ENABLE_DIALOG_COUNT = "caller_id_enable_dialog_count"

    private var bannerShownThisSession = false

    fun bannerShowed() {
        if (bannerShownThisSession) return
        bannerShownThisSession = true

        val enableDialogCount = FilesUtils.getIntFromPreferences(PREF_ENABLE_DIALOG_COUNT, 0)
        FilesUtils.saveToPreferences(PREF_ENABLE_DIALOG_COUNT, enableDialogCount + 1)
    }

    fun isNeedCallerIdBanner(): Boolean {
        val enableDialogCount = FilesUtils.getIntFromPreferences(PREF_ENABLE_DIALOG_COUNT, 0)
        // The counter starts at 0, so this stays true until bannerShowed has run in four separate
        // sessions: a count of 3 returns true and 4 returns false.
        return enableDialogCount < 4
    }
}
