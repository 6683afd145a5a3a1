// Stand-in for the Firebase messaging plugin's background service: its executor hands a message intent
// to the Dart background isolate and counts the latch down once the Dart side has answered.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField var flutterBackgroundExecutor = FlutterFirebaseMessagingBackgroundExecutor(BinaryMessenger())
    }
}

class FlutterFirebaseMessagingBackgroundExecutor(val messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "plugins.flutter.io/firebase_messaging_background")

    fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch?) {
        val extras = intent.extras
        val message = extras?.keySet()?.associateWith { extras.getString(it) }
        channel.invokeMethod("MessagingBackground#onMessage", mapOf("message" to message)) { latch?.countDown() }
    }
}
