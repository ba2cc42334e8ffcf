/*
 * Gives a one-time trial after a rewarded ad, keyed by a callback string: begin records the
 * request, and reward or dismiss returns true only on the call that completes both events, in
 * either order.
 */
package cn.welbevo.naturesleep;

final class TrialGate {
    private String request;
    private boolean rewarded;
    private boolean dismissed;
    private boolean issued;

    void begin(String callback) {
        request = callback;
        rewarded = false;
        dismissed = false;
        issued = false;
    }

    boolean valid(String callback) {
        return callback != null && callback.equals(request);
    }

    /**
     * Later events stop matching, but the flags stay until the next begin resets them.
     */
    void cancel() { request = null; }

    boolean reward(String callback) {
        if (!valid(callback)) return false;
        rewarded = true;
        return issue();
    }

    boolean dismiss(String callback) {
        if (!valid(callback)) return false;
        dismissed = true;
        return issue();
    }

    boolean rewarded() { return rewarded; }

    // Issues the trial only once, after the ad was both rewarded and dismissed.
    private boolean issue() {
        // Reward then dismiss returns false then true; any later call returns false because issued
        // is set.
        if (!rewarded || !dismissed || issued) return false;
        issued = true;
        return true;
    }
}
