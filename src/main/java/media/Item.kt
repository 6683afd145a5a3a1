/*
 * A media item identified by its period uid, and a callback that takes an index, item and result.
 */
package media

import result.Result

class Item(val periodUid: Any)

fun interface Dispatcher {
    fun dispatch(index: Int, item: Item?, result: Result?)
}
