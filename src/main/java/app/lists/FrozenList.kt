package app.lists

// An immutable list: its items are copied once and never change.
open class FrozenList(items: Collection<*>) : AbstractList<Any?>() {
    private val items: List<Any?> = ArrayList<Any?>(items)

    override val size: Int get() = items.size

    override fun get(index: Int): Any? = items[index]

    fun frozenIterator(): Iterator<Any?> = iterator()

    companion object {
        @JvmStatic fun copyOf(items: Collection<*>): FrozenList = items as? FrozenList ?: ArrayFrozenList(items)

        @JvmStatic fun empty(): FrozenList = ArrayFrozenList(emptyList<Any?>())
    }
}

class ArrayFrozenList(items: Collection<*>) : FrozenList(items)

class FrozenListBuilder {
    private val items = ArrayList<Any?>()

    fun add(item: Any?): FrozenListBuilder {
        items.add(item)
        return this
    }

    fun build(): ArrayFrozenList = ArrayFrozenList(items)
}

// Keys, each with a frozen list of values, in the order of the map given.
class FrozenMultimap(private val map: Map<String, FrozenList>) {
    fun keys(): FrozenList = FrozenList.copyOf(map.keys)

    fun valuesFor(key: String): FrozenList = map[key] ?: FrozenList.empty()
}
