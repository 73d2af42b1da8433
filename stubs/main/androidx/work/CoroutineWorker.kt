// Stand-in for androidx.work's CoroutineWorker: doWork runs to the end on the worker's background thread.
package androidx.work

import android.content.Context
import androidx.work.ListenableWorker.Result
import kotlinx.coroutines.runBlocking

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    abstract suspend fun doWork(): Result

    /**
     * Blocks here, whereas androidx returns a future instead.
     */
    override fun startWork(): Result = runBlocking { doWork() }
}
