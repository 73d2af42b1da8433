// Stand-in for androidx.work's ListenableWorker: a worker and its Result; startWork runs it to the end.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext.getApplicationContext();
        this.params = params;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final int getRunAttemptCount() {
        return params.getRunAttemptCount();
    }

    /** Runs the work on the calling (background) thread and gives its result. */
    public abstract Result startWork();

    /**
     * Unlike androidx, only success and retry exist, with no failure or output data.
     */
    public static final class Result {
        private static final Result SUCCESS = new Result();
        private static final Result RETRY = new Result();

        private Result() {}

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }
    }
}
