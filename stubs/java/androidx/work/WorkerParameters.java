/*
 * Stand-in for androidx.work.WorkerParameters (not served by the registries here): what one run
 * of a worker is handed.
 */
package androidx.work;

public final class WorkerParameters {
    final Data input;
    final int runAttemptCount;
    final WorkManager.Job job;

    WorkerParameters(Data input, int runAttemptCount, WorkManager.Job job) {
        this.input = input;
        this.runAttemptCount = runAttemptCount;
        this.job = job;
    }
}
