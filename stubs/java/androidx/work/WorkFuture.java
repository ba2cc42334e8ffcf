/*
 * Part of the androidx.work stand-in: a CompletableFuture that is also the ListenableFuture the
 * WorkManager API hands out.
 */
package androidx.work;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

final class WorkFuture<T> extends CompletableFuture<T> implements ListenableFuture<T> {
    @Override public void addListener(Runnable listener, Executor executor) {
        whenComplete((value, error) -> executor.execute(listener));
    }
}
