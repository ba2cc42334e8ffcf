/*
 * Stand-in for androidx.work.Worker (not served by the registries here): synchronous work run on
 * WorkManager's background thread, with its input, attempt count, stop flag and progress.
 */
package androidx.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class Worker {
    private final Context context;
    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
        this.params = params;
    }

    public abstract Result doWork();

    public final Context getApplicationContext() { return context; }
    public final Data getInputData() { return params.input; }
    public final int getRunAttemptCount() { return params.runAttemptCount; }
    public final boolean isStopped() { return params.job.stopped; }

    public final ListenableFuture<Void> setProgressAsync(Data data) {
        params.job.progress = data;
        WorkFuture<Void> done = new WorkFuture<>();
        done.complete(null);
        return done;
    }

    /** What one run of doWork ended with. */
    public static final class Result {
        enum Kind { SUCCESS, FAILURE, RETRY }
        final Kind kind;

        private Result(Kind kind) { this.kind = kind; }

        public static Result success() { return new Result(Kind.SUCCESS); }
        public static Result failure() { return new Result(Kind.FAILURE); }
        public static Result retry() { return new Result(Kind.RETRY); }
    }
}
