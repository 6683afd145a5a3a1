/*
 * A callback for errors tied to an item index, plus an index and item pair.
 */
package events

import media.Item

fun interface Listener {
    fun reportError(index: Int, item: Item?, error: Exception?)
}

class Entry(val index: Int, val item: Item?)
