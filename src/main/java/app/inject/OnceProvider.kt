package app.inject

import app.provider.Supplier

// A provider that may be set only once; handler waits for it until then.
class OnceProvider(var handler: ((Supplier<*>) -> Unit)?) {
    var provider: Supplier<*> = NOT_PROVIDED

    companion object {
        @JvmField val NOT_PROVIDED: Supplier<*> = Supplier { null }
    }
}

// Suppliers are kept in providers until values are made; later ones add their value directly.
class LazyProvider {
    var values: MutableSet<Any?>? = null
    val providers = HashSet<Supplier<*>>()
}
