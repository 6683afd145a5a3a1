package app.webview

import android.util.Log
import app.messaging.ChannelMessenger
import io.flutter.plugin.common.Reply

// A JavaScript channel of a web view; its api reaches the Dart side through the registrar.
class WebViewChannel(val api: WebViewApi)

class WebViewApi(val registrar: Registrar)

class Registrar(val binaryMessenger: ChannelMessenger, private val codec: Any? = null) {
    fun codec() = codec
}

// No reply means nothing listens on the channel; a list of more than one item is an error
// [code, message, details].
class ReplyAdapter(kind: Int, private val callback: ReplyCallback) : Reply {
    override fun reply(reply: Any?) = callback.onResult(
        when {
            reply !is List<*> -> Result.failure(IllegalStateException("Unable to establish connection on channel."))
            reply.size > 1 -> Result.failure(IllegalStateException("${reply[0]}: ${reply[1]}"))
            else -> Result.success(Unit)
        }
    )
}

// A failed call is logged; a success needs nothing more.
class ReplyCallback(kind: Int) {
    fun onResult(result: Result<Unit>) {
        result.exceptionOrNull()?.let { Log.e("JavaScriptChannel", "postMessage failed", it) }
    }
}
