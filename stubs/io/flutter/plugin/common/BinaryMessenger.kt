// Stand-in for the Flutter engine's Dart side, which is not to be had here: it keeps one handler per
// channel name, hands each message sent on that channel to it and returns the handler's reply.
package io.flutter.plugin.common

fun interface MessageHandler {
    fun onMessage(message: Any?): Any?
}

fun interface Reply {
    fun reply(reply: Any?)
}

open class BinaryMessenger {
    private val handlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler) {
        handlers[channel] = handler
    }

    // A channel with no handler answers null, as the engine does when nothing listens on the Dart side.
    fun send(channel: String, message: Any?): Any? = handlers[channel]?.onMessage(message)
}

// A method call goes to the Dart side as [method, arguments]; the callback gets the reply.
class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun invokeMethod(method: String, arguments: Any?, callback: Reply?) {
        val reply = messenger.send(name, listOf(method, arguments))
        callback?.reply(reply)
    }
}
