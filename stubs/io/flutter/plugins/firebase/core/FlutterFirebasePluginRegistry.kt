// Stand-in for the Firebase plugins' registry: keeps the registered plugins by channel name and
// collects each one's constants for an app.
package io.flutter.plugins.firebase.core

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

fun interface FlutterFirebasePlugin {
    fun getPluginConstantsForFirebaseApp(app: Any): Map<String, Any?>
}

object FlutterFirebasePluginRegistry {
    private val plugins = LinkedHashMap<String, FlutterFirebasePlugin>()

    @JvmStatic fun registerPlugin(channelName: String, plugin: FlutterFirebasePlugin) {
        plugins[channelName] = plugin
    }

    // Constants keyed by channel name; the future fails with the first plugin failure.
    @JvmStatic fun getPluginConstantsForFirebaseApp(app: Any): Future<Map<String, Any?>> {
        val result = CompletableFuture<Map<String, Any?>>()
        try {
            result.complete(plugins.mapValues { it.value.getPluginConstantsForFirebaseApp(app) })
        } catch (e: Exception) {
            result.completeExceptionally(e)
        }
        return result
    }
}
