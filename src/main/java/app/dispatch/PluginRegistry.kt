/*
 * Turns app options into the plain map a plugin reports, and holds one plugin's name, options and
 * constants.
 */
package app.dispatch

import appcore.AppOptions

class PluginRegistry {
    companion object {
        /**
         * Only these three fields of the options are copied.
         */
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
