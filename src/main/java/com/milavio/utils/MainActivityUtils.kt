/*
 * Chooses which launch activity to open based on the app-type flags of PackageLogic.
 */
package com.milavio.utils

import android.content.Context
import android.content.Intent
import com.milavio.logic.PackageLogic
import com.milavio.ui.activities.BackupAppActivity
import com.milavio.ui.activities.ContactsAppActivity
import com.milavio.ui.activities.MergeAppActivity

object MainActivityUtils {

    fun getMainActivityIntent(context: Context): Intent {
        val packageLogic = PackageLogic.getInstance()
        // The branches are checked in order and the first true flag wins; the dialer and contacts
        // types both open ContactsAppActivity, and no true flag throws.
        val appClass = when {
            packageLogic.isDialerApp -> ContactsAppActivity::class.java
            packageLogic.isContactsApp -> ContactsAppActivity::class.java
            packageLogic.isBackupApp -> BackupAppActivity::class.java
            packageLogic.isMergeApp -> MergeAppActivity::class.java
            else -> throw IllegalArgumentException("Invalid app type")
        }
        return Intent(context, appClass)
    }
}
