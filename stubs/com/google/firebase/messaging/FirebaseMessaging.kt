// Stand-in for the push-messaging library: FirebaseMessaging keeps only the auto-init flag (i sets
// it, e.l() reads it), and h_2, its intent service, keeps each intent it is handed.
package com.google.firebase.messaging

import android.content.Intent

class FirebaseMessaging private constructor() {
    @JvmField val e = AutoInit()

    fun i(enabled: Boolean) {
        e.enabled = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}

class AutoInit {
    @Volatile var enabled = true

    fun l() = enabled
}

open class h_2 {
    @JvmField val handled = ArrayList<Intent?>()

    open fun handleIntent(intent: Intent?) {
        handled.add(intent)
    }
}
