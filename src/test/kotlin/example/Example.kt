/*
 * Posts a DispatchTask that sends "greet" over a method channel and a kind-3 TaskRunnable that
 * reads the clock, then drains the main looper so both run in post order and print what they
 * produced.
 */
package example

import android.os.Handler
import android.os.Looper
import app.base.Clock
import app.dispatch.DispatchTask
import app.signal.ValueListener
import app.task.TaskRunnable
import bridge.Bridge
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageHandler
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Posts one task of each class to the main looper, as the app does, and prints what each did.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = BinaryMessenger()
        // Registering a handler before anything is posted means the bridge's message is printed
        // rather than answered with null.
        dart.setMessageHandler("app/bridge", MessageHandler { println("Dart side received $it"); null })
        val handler = Handler(Looper.getMainLooper())
        handler.post(DispatchTask(Bridge(MethodChannel(dart, "app/bridge")), "greet", "hello", 10))
        handler.post(TaskRunnable(Clock(), ValueListener { println("Clock read $it ms") }, 3))
        // Without draining the looper neither task runs before the test ends, and nothing is
        // printed.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
