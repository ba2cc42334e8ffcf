/*
 * Reports whether now falls in the half-open window from issuedAt to issuedAt + validityMs.
 */
package cn.welbevo.naturesleep;

final class OfflineLease {
    static boolean valid(long issuedAt, long now, long validityMs) {
        return issuedAt >= 0
                && now >= issuedAt
                && validityMs > 0
                && now - issuedAt < validityMs;
    }
}
