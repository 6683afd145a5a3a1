package app.common

import app.messaging.ChannelMessenger
import io.flutter.plugin.common.Reply

// A named channel to the Dart side; the codec and task queue are kept as the caller gives them.
class BasicChannel(val messenger: ChannelMessenger, val name: String, val codec: Any?, val taskQueue: Any?) {
    fun send(message: Any?, reply: Reply?) {
        val answer = messenger.send(name, message)
        reply?.reply(answer)
    }
}
