/*
 * Stand-in for androidx.work.Operation (not served by the registries here): what enqueueUniqueWork
 * hands back; the job's own state is read through WorkManager.getWorkInfosForUniqueWork.
 */
package androidx.work;

public interface Operation {}
