// Stand-in for the work library's constraint-tracking worker: its lock (X), its stopped flag (Y) and
// the future (Z) that its work completes.
package androidx.work.impl.workers

import java.util.concurrent.CompletableFuture

class ConstraintTrackingWorker {
    @JvmField val X = Any()
    @JvmField @Volatile var Y = false
    @JvmField val Z = SettableFuture()
}

class SettableFuture : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)

    fun setException(e: Throwable) = completeExceptionally(e)
}
