package app.dispatch

import java.util.concurrent.ConcurrentHashMap

object TaskRegistry {
    @JvmField val tasks: MutableSet<Runnable> = ConcurrentHashMap.newKeySet()
}
