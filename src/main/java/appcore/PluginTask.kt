package appcore

class AppOptions(val apiKey: String, val appId: String, val projectId: String?)

// An initialized app; its checks fail once it has been deleted.
class PluginTask(val name: String?, val options: AppOptions, private val dataCollectionEnabled: Boolean) {
    @Volatile var deleted = false

    fun checkNotDeleted() = check(!deleted) { "App $name was deleted" }

    fun isDataCollectionEnabled() = dataCollectionEnabled
}
