/*
 * Stand-in for androidx.work.WorkManager (not served by the registries here): keeps one job per
 * unique name, runs each worker on a background thread once its network constraint holds, and
 * runs it again after its backoff when it asks to retry. Jobs live as long as the process.
 */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static WorkManager instance;
    private final Context context;
    private final Map<String, Job> unique = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "work");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) { this.context = context.getApplicationContext(); }

    /** One per application; a new application (a new process, or a new test) gets its own. */
    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new WorkManager(context);
        return instance;
    }

    public synchronized Operation enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        Job existing = unique.get(name);
        if (existing != null && !existing.state.isFinished()) {
            if (policy == ExistingWorkPolicy.KEEP) return new Operation() {};
            existing.stopped = true;
            existing.state = WorkInfo.State.CANCELLED;
        }
        Job job = new Job(request);
        unique.put(name, job);
        executor.execute(() -> run(job));
        return new Operation() {};
    }

    /**
     * Only the latest job under the name is reported. A replaced job is dropped from the map once
     * its replacement is stored.
     */
    public synchronized ListenableFuture<List<WorkInfo>> getWorkInfosForUniqueWork(String name) {
        List<WorkInfo> infos = new ArrayList<>();
        Job job = unique.get(name);
        if (job != null) infos.add(new WorkInfo(job.state, job.progress));
        WorkFuture<List<WorkInfo>> future = new WorkFuture<>();
        future.complete(infos);
        return future;
    }

    private void run(Job job) {
        if (job.stopped) return;
        if (job.request.constraints.requiredNetworkType == NetworkType.CONNECTED && !connected()) {
            executor.schedule(() -> run(job), 1, TimeUnit.SECONDS);
            return;
        }
        job.state = WorkInfo.State.RUNNING;
        Worker.Result result;
        try {
            Worker worker = job.request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(job.request.input, job.attempts, job));
            result = worker.doWork();
        } catch (ReflectiveOperationException | RuntimeException e) {
            result = Worker.Result.failure();
        }
        if (job.stopped) return;
        if (result.kind == Worker.Result.Kind.RETRY) {
            job.attempts++;
            job.state = WorkInfo.State.ENQUEUED;
            // The library caps every backoff at five hours, but this stub only caps the shift at
            // 20 doublings. With the default 30 s, the 21st attempt would wait 30000 << 20 ms,
            // over 8,700 hours.
            long delay = job.request.backoffPolicy == BackoffPolicy.LINEAR
                    ? job.request.backoffMillis * job.attempts
                    : job.request.backoffMillis << Math.min(job.attempts - 1, 20);
            executor.schedule(() -> run(job), delay, TimeUnit.MILLISECONDS);
        } else {
            job.state = result.kind == Worker.Result.Kind.SUCCESS ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
        }
    }

    private boolean connected() {
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static final class Job {
        final OneTimeWorkRequest request;
        volatile WorkInfo.State state = WorkInfo.State.ENQUEUED;
        volatile Data progress = new Data.Builder().build();
        volatile boolean stopped;
        int attempts;

        Job(OneTimeWorkRequest request) { this.request = request; }
    }
}
