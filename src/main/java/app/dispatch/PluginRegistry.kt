package app.dispatch

import appcore.AppOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PluginRegistry {
    companion object {
        // The pool that kind-0 lookups run on, off the main thread.
        @JvmField val cache: ExecutorService = Executors.newCachedThreadPool()

        @JvmStatic fun optionsOf(options: AppOptions): Map<String, Any?> =
            mapOf("apiKey" to options.apiKey, "appId" to options.appId, "projectId" to options.projectId)
    }
}

class PluginData {
    var name: String? = null
    var options: Map<String, Any?>? = null
    var dataCollectionEnabled: Boolean? = null
    var pluginConstants: Map<Any?, Any?>? = null
}
