package app.futures

// A result that is set once computed, or cancelled.
class SettableResult {
    @Volatile var state: Any? = null
        private set

    fun set(value: Any?) {
        state = value
    }

    fun cancel(mayInterrupt: Boolean) {
        state = Cancelled
    }
}

object Cancelled
