/*
 * Stand-in for androidx.work.Constraints (not served by the registries here): the network a job
 * waits for before it runs.
 */
package androidx.work;

public final class Constraints {
    final NetworkType requiredNetworkType;

    private Constraints(NetworkType type) { requiredNetworkType = type; }

    public static final class Builder {
        private NetworkType type = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) { type = networkType; return this; }
        public Constraints build() { return new Constraints(type); }
    }
}
