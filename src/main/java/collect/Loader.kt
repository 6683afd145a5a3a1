/*
 * Supplies the current list of media items each time load is called.
 */
package collect

import media.Item

fun interface Loader {
    fun load(): List<Item>
}
