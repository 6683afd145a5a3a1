/*
 * A callback that receives one long value per call.
 */
package app.signal

fun interface ValueListener {
    fun onValue(value: Long)
}
