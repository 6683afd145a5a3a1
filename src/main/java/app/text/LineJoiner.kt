/*
 * Joins parts with the separator using toString, with no trailing separator.
 */
package app.text

class LineJoiner(private val separator: String) {
    fun join(parts: Iterable<*>): String = parts.joinToString(separator)
}
