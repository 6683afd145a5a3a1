// Stand-in for the work library's constraint-tracking worker: its lock (X), its stopped flag (Y) and
// the future (Z) that its work completes.
package androidx.work.impl.workers

class ConstraintTrackingWorker {
    @JvmField val X = Any()
    @JvmField @Volatile var Y = false
    @JvmField val Z = SettableFuture()
}

class SettableFuture {
    @Volatile var outcome: Result<Any?>? = null
        private set

    fun set(value: Any?) {
        outcome = Result.success(value)
    }

    fun setException(e: Throwable) {
        outcome = Result.failure(e)
    }
}
