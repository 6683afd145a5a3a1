// Stand-in for the push-messaging library: FirebaseMessaging keeps only the auto-init flag, and
// EnhancedIntentService, its intent service, keeps each intent it is handed.
package com.google.firebase.messaging

import android.content.Intent

class FirebaseMessaging private constructor() {
    @Volatile private var autoInitEnabled = true

    fun setAutoInitEnabled(enabled: Boolean) {
        autoInitEnabled = enabled
    }

    fun isAutoInitEnabled() = autoInitEnabled

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}

open class EnhancedIntentService {
    @JvmField val handled = ArrayList<Intent?>()

    open fun handleIntent(intent: Intent?) {
        handled.add(intent)
    }
}
