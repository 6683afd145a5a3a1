/*
 * An index and an optional media item that are waiting to be dispatched.
 */
package pending

import media.Item

class Pending(val index: Int, val item: Item?)
