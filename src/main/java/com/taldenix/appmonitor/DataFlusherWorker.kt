/*
 * Runs a WorkManager job that flushes data held by the AppMonitor instance. It gets the instance,
 * initializes it from the worker's input data if it is not yet initialized, then waits while
 * another flush is in progress, up to 30 seconds. A missing instance or flusher, a failed flush,
 * or a thrown exception returns retry. Missing init params return success.
 */
package com.taldenix.appmonitor

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay

class DataFlusherWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    // Captured once at construction.
    private val endpoint: String? = workerParams.inputData.getString("endpoint")
    private val apiKey: String?   = workerParams.inputData.getString("apiKey")
    private val userId: String?   = workerParams.inputData.getString("userId")

    override suspend fun doWork(): Result {
        val appMonitor = AppMonitor.getInstance(applicationContext)
        if (appMonitor == null) {
            Log.e("DataFlusherWorker", "AppMonitor instance is null — retrying")
            return Result.retry()
        }
        // Ensure AppMonitor is initialized before flushing.
        if (!AppMonitor.isInitialized()) {
            val ep = endpoint
            val ak = apiKey
            val uid = userId
            // Returns success rather than retry, since each rerun gets the same input data and
            // would still lack these values.
            if (ep == null || ak == null || uid == null) {
                Log.e("DataFlusherWorker", "Missing init params — cannot initialize, skipping")
                return Result.success()
            }
            appMonitor.initialize(ep, ak, uid)
        }
        val dataFlusher = appMonitor.dataFlusher
        if (dataFlusher == null) {
            Log.e("DataFlusherWorker", "DataFlusher is null — retrying")
            return Result.retry()
        }
        var waitMs = 0L
        // Polls once a second. After 30 polls the loop ends and the flush starts even if the other
        // flush is still running.
        while (dataFlusher.isFlushing && waitMs < 30_000L) {
            delay(1000L)
            waitMs += 1000L
        }
        return try {
            val flushed = dataFlusher.flushAllExistingData()
            if (flushed.success) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e("DataFlusherWorker", "Worker flush threw exception — will retry", e)
            Result.retry()
        }
    }

    companion object
}
