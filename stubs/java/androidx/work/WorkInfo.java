/*
 * Stand-in for androidx.work.WorkInfo (not served by the registries here): the state and last
 * progress of one job.
 */
package androidx.work;

public final class WorkInfo {
    private final State state;
    private final Data progress;

    WorkInfo(State state, Data progress) {
        this.state = state;
        this.progress = progress;
    }

    public State getState() { return state; }
    public Data getProgress() { return progress; }

    public enum State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED;

        public boolean isFinished() { return this == SUCCEEDED || this == FAILED || this == CANCELLED; }
    }
}
