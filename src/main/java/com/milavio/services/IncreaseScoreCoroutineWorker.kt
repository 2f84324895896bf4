/*
 * Sends one score-increase request to the user API as foreground work, with a notification shown
 * while it waits. doWork first promotes the worker with createForegroundInfo, which on API 26+
 * registers the notification's channel through ensureNotificationChannel. increaseScore then reads
 * "scoreType" from the input data, sends it with the user's bearer token, and suspends until
 * Retrofit calls back. Errors from the call are reported to analytics rather than thrown, so the
 * worker returns success whenever a callback runs. A result code of 0 also stores "scoreSent" in
 * preferences.
 */
package com.milavio.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.orhanobut.logger.Logger
import com.milavio.R
import com.milavio.logic.UserManager
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.requests.IncreaseScoreRequest
import com.milavio.model.responds.BaseResponse
import com.milavio.ui.activities.BaseAppLauncherActivity
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.FilesUtils

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IncreaseScoreCoroutineWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    private fun createForegroundInfo(): ForegroundInfo {
        val title = applicationContext.getString(R.string.app_name)
        // Channels exist only from API 26, so older versions pass an empty ID, which
        // NotificationCompat ignores there.
        val channelId =
            // This only requires on API 26 and above (Android 8)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ensureNotificationChannel(applicationContext.packageName + ".RegisterAnonymousLoginService", "My Background Service")
            } else ""

        val intent = Intent(
            applicationContext,
            BaseAppLauncherActivity::class.java
        )
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        // Request code 0 means later runs update the same PendingIntent.
        val pendingIntent = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val notification = NotificationCompat.Builder(
            applicationContext, channelId)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_launcher_merge)
            .setContentIntent(pendingIntent)
            .build()
        // The fixed notification ID 1 makes every run reuse the same notification slot.
        return ForegroundInfo(1, notification)
    }

    /**
     * Create the notification channel on API 26 and higher
     * @param channelId - Channel ID
     * @param channelName - Channel name
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun ensureNotificationChannel(channelId: String, channelName: String): String {
        val notificationChannel = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        notificationChannel.lightColor = Color.BLUE

        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not change its importance, so running
        // this every time keeps the first settings.
        manager.createNotificationChannel(notificationChannel)
        return channelId // return the channelId
    }

    /**
     * Sends the score increase request and waits for its result.
     */
    private suspend fun increaseScore() = suspendCoroutine<Unit> { continuation ->

        val scoreType = inputData.getString("scoreType")
        val remoteApi: RemoteUserApi = ApiController.createService(RemoteUserApi::class.java)
        // A null token is rendered as the text "null" in the header.
        val bearerToken = "bearer ${UserManager.instance.token}"
        // The scoreType may be null if the input data lacks the key;
        // startIncreaseScoreCoroutineWorker always supplies "0".
        val request = IncreaseScoreRequest(scoreType)
        remoteApi.increaseScore(bearerToken,request).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>,
                                    response: Response<BaseResponse>
            ) {
                if (response.isSuccessful) {
                    // A missing body also counts as failure. In that case resultCode is null, not
                    // 0, so it is logged as -1.
                    if (response.body()?.resultCode != 0) {
                        logIncreaseScoreFailure(response.body()?.resultCode ?: -1, -1, response.body()?.message)
                    } else {
                        FilesUtils.saveToPreferences("scoreSent", true)
                    }
                } else {
                    // -1 fills fields that do not apply; here only the HTTP status, for example
                    // 500, is known.
                    logIncreaseScoreFailure(- 1, response.code(), null)
                }
                // Retrofit calls exactly one of onResponse or onFailure, so the continuation
                // resumes once.
                continuation.resume(Unit)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                // Network or conversion errors land here. The worker resumes normally, so doWork
                // still reports success.
                logIncreaseScoreFailure(-1, -1, t.message)
                continuation.resume(Unit)
            }
        })
    }

    private fun logIncreaseScoreFailure(resultCode: Int, httpCode: Int,
                                         errorMsg: String?) {
        AnalyticsUtils.increaseScoreFailed(applicationContext, resultCode, httpCode, errorMsg)
    }

    override suspend fun doWork(): Result {
        // The worker is promoted to foreground before the request starts, so the notification
        // covers the whole wait.
        setForeground(createForegroundInfo())
        try {
            increaseScore()
            return Result.success()
        } catch (e: Exception) {
            Logger.d(e)
            return Result.failure()
        }
    }
}
