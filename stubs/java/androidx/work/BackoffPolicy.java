/*
 * Stand-in for androidx.work.BackoffPolicy (not served by the registries here).
 */
package androidx.work;

public enum BackoffPolicy { EXPONENTIAL, LINEAR }
