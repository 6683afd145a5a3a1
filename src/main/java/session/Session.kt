package session

class Wrapper(val owner: Owner)

class Owner(val state: Any)

class Session {
    var name: String? = null
    val controller = Controller()
}

// Snapshots are kept by handler id; refresh publishes them when the controller is dirty.
class Controller {
    val store = Store()
    var dirty = false
    var published: Map<String, Any> = emptyMap()

    fun refresh() {
        if (dirty) {
            published = HashMap(store.listeners.byId)
            dirty = false
        }
    }
}

class Store {
    val listeners = Listeners()
}

class Listeners {
    val byId = HashMap<String, Any>()
}

interface MessageHandler {
    fun snapshot(): Any?
    fun id(): String
}
