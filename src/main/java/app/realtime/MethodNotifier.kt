package app.realtime

import io.flutter.plugin.common.MethodChannel

// Hands realtime events to the Dart side as method calls.
class MethodNotifier(private val channel: MethodChannel) {
    fun send(map: Map<String, Any?>, method: String) = channel.invokeMethod(method, map, null)
}
