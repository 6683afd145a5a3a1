/*
 * Keeps the latest outcome set; @Volatile makes it visible to other threads.
 */
package app.completion

class ResultFuture {
    @Volatile var outcome: Result<Any?>? = null
        private set

    fun success(value: Any?) {
        outcome = Result.success(value)
    }

    fun failure(error: Throwable) {
        outcome = Result.failure(error)
    }
}
