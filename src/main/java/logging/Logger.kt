/*
 * A singleton that writes debug messages to the Android log under the given tag.
 */
package logging

import android.util.Log

object Logger {
    @JvmStatic fun get() = this

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
