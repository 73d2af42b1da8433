// Stand-in for androidx.work's WorkManager: runs each enqueued worker on a background thread, again
// after a doubling backoff (from 30 s) while it asks for a retry.
package androidx.work;

import android.content.Context;
import android.util.Log;

public final class WorkManager {
    private static WorkManager instance;
    private final Context appContext;

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Unlike androidx, work lives only in memory.
     */
    public void enqueue(OneTimeWorkRequest request) {
        Thread thread = new Thread(() -> {
            try {
                for (int attempt = 0; ; attempt++) {
                    ListenableWorker worker = request.workerClass
                            .getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(appContext, new WorkerParameters(request.inputData, attempt));
                    if (worker.startWork() != ListenableWorker.Result.retry()) return;
                    // Backoff stops doubling at 30 s × 512 (256 minutes), below androidx's 5-hour
                    // cap.
                    Thread.sleep(30_000L << Math.min(attempt, 9));
                }
            } catch (Exception e) {
                Log.e("WorkManager", "Work " + request.workerClass.getName() + " failed", e);
            }
        }, "WorkManager");
        thread.setDaemon(true);
        thread.start();
    }
}
