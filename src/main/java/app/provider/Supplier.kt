/*
 * A source of one value; OnceProvider and LazyProvider hold these.
 */
package app.provider

fun interface Supplier<T> {
    fun get(): T
}
