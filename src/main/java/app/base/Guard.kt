/*
 * Argument, state and null checks that throw the matching standard exception without a message,
 * plus error logging, locale-fixed formatting and an elapsed-realtime clock.
 */
package app.base

import android.util.Log
import java.util.Locale

object Guard {
    @JvmStatic fun checkArgument(condition: Boolean) {
        if (!condition) throw IllegalArgumentException()
    }

    @JvmStatic fun checkState(condition: Boolean) {
        if (!condition) throw IllegalStateException()
    }

    @JvmStatic fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException()

    @JvmStatic fun logError(tag: String, message: String, error: Throwable?) {
        Log.e(tag, message, error)
    }
}

object Platform {
    /**
     * Locale.US keeps digits and decimal points the same whatever the device's locale.
     */
    @JvmStatic fun formatInvariant(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}

class Clock {
    fun read(): Long = android.os.SystemClock.elapsedRealtime()
}
