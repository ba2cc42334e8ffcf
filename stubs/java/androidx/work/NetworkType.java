/*
 * Stand-in for androidx.work.NetworkType (not served by the registries here).
 */
package androidx.work;

public enum NetworkType { NOT_REQUIRED, CONNECTED }
