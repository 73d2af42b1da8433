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

    public static final class Result {
        private static final Result SUCCESS = new Result("success");
        private static final Result RETRY = new Result("retry");
        private final String kind;

        private Result(String kind) {
            this.kind = kind;
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }

        @Override
        public String toString() {
            return kind;
        }
    }
}
