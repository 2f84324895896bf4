/*
 * Starts BackupLogic's initial backup in the background only when a user is present, the opt-in
 * preference is set and contacts permissions are held. Otherwise it does nothing and still returns
 * success. doWork moves the check and start onto the IO dispatcher.
 */
package com.milavio.services

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.orhanobut.logger.Logger
import com.milavio.logic.BackupLogic
import com.milavio.logic.OptOutLogic
import com.milavio.logic.UserManager
import com.milavio.utils.PermissionUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SilentBackupCoroutineWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    private fun uploadBackup() {
        Logger.i("SilentBackupJob uploadBackup")
        val user = UserManager.instance.user
        // The conditions are checked left to right, so with no user the preference and permissions
        // are never read.
        if (user != null && OptOutLogic.getInstance().readOptInPref() &&
            PermissionUtils.hasContactsPermissions(applicationContext)
        ) {
            BackupLogic.getInstance().startInitialBackup(applicationContext)
        }
    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                uploadBackup()
                Result.success()
            } catch (e: Exception) {
                Logger.d(e)
                Result.failure()
            }
        }
    }

    companion object {

        /**
         * These tags label recurring versus one-off requests for this worker.
         */
        const val TAG_RECURRING_RUN = "tag_recurring_run"
        const val TAG_SINGLE_RUN = "tag_single_run"
    }
}
