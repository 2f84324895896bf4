/*
 * Enqueues a single run of IncreaseScoreCoroutineWorker with scoreType "0". WorkManager.enqueue
 * does not merge duplicates, so every call schedules another run.
 */
@file:JvmName("IncreaseScoreCoroutineWorkerKt")

package com.milavio.services

import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

fun startIncreaseScoreCoroutineWorker(context: Context) {



    val workRequest =
        OneTimeWorkRequestBuilder<IncreaseScoreCoroutineWorker>()
            .setInputData(
                Data.Builder()
                    .put("scoreType", "0").build())
            .build()
    WorkManager.getInstance(context).enqueue(workRequest)
}
