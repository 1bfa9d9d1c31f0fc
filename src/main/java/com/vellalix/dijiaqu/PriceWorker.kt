/*
 * Runs sync in the background and turns its per-entry failure flags into a retry or a success
 * result.
 */
package com.vellalix.dijiaqu

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PriceWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        // Only the second half of sync's result is used: one failure flag per entry.
        val (_, failed) = applicationContext.sync()
        // Retry only while an entry reported a failure and fewer than two attempts have run.
        return if (runAttemptCount < 2 && failed.any { it }) Result.retry()
        else Result.success()
    }
}
