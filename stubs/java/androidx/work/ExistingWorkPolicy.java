/*
 * Stand-in for androidx.work.ExistingWorkPolicy (not served by the registries here): KEEP leaves
 * an unfinished job of the same name in place, REPLACE cancels it.
 */
package androidx.work;

public enum ExistingWorkPolicy { REPLACE, KEEP }
