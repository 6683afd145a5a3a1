package app.websocket

// A web socket that records why it failed.
class WebSocket {
    @Volatile var failure: Exception? = null
        private set

    fun fail(message: String, response: Any?, e: Exception) {
        failure = Exception(message, e)
    }
}
