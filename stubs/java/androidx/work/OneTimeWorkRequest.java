/*
 * Stand-in for androidx.work.OneTimeWorkRequest (not served by the registries here): the worker
 * class, its input, tags, constraints and backoff of one job.
 */
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final Data input;
    final Set<String> tags;
    final Constraints constraints;
    final BackoffPolicy backoffPolicy;
    final long backoffMillis;

    private OneTimeWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        input = builder.input;
        tags = builder.tags;
        constraints = builder.constraints;
        backoffPolicy = builder.backoffPolicy;
        backoffMillis = builder.backoffMillis;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Data input = new Data.Builder().build();
        private final Set<String> tags = new HashSet<>();
        private Constraints constraints = new Constraints.Builder().build();
        private BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
        private long backoffMillis = 30_000;

        public Builder(Class<? extends Worker> workerClass) { this.workerClass = workerClass; }

        public Builder setInputData(Data data) { input = data; return this; }
        public Builder addTag(String tag) { tags.add(tag); return this; }
        public Builder setConstraints(Constraints value) { constraints = value; return this; }

        /**
         * The library clamps the backoff delay to between 10 seconds and 5 hours, but this stub
         * keeps whatever delay it is given, even zero.
         */
        public Builder setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) {
            backoffPolicy = policy;
            backoffMillis = unit.toMillis(delay);
            return this;
        }

        public OneTimeWorkRequest build() { return new OneTimeWorkRequest(this); }
    }
}
