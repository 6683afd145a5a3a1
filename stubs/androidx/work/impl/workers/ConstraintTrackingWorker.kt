// Stand-in for the work library's constraint-tracking worker: its lock, its flag for unmet constraints
// and the future that its work completes.
package androidx.work.impl.workers

import java.util.concurrent.CompletableFuture

class ConstraintTrackingWorker {
    @JvmField val lock = Any()
    @JvmField @Volatile var areConstraintsUnmet = false
    @JvmField val future = SettableFuture()
}

class SettableFuture : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)

    fun setException(e: Throwable) = completeExceptionally(e)
}
