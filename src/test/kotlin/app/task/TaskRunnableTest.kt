/*
 * Runs TaskRunnable on the Robolectric main looper for one kind number after another and checks
 * the side effects each kind leaves on its two arguments. Every case goes through post, which
 * queues the runnable and then drains the looper, so the effects are in place by the next
 * assertion. The messenger-based cases record what reaches the Dart side through listen, and the
 * playback cases build their starting and target states through state.
 */
package app.task

import android.app.job.JobParameters
import android.content.Intent
import android.os.*
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.analytics.EventCallback
import app.audio.*
import app.base.Clock
import app.common.Box
import app.completion.ResultFuture
import app.concurrent.InnerFuture
import app.events.ChannelEvent
import app.futures.*
import app.media.MediaTimeline
import app.media.MediaTimeline.Period
import app.player.*
import app.realtime.MethodNotifier
import app.signal.ValueListener
import app.socket.*
import app.subscription.Subscription
import app.webview.*
import app.websocket.WebSocket
import app.work.StoppedException
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import io.flutter.plugin.common.*
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.*
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val main = Handler(Looper.getMainLooper())

    /**
     * Idling the looper runs the posted task at once on the test thread, so a test can assert
     * straight after post returns.
     */
    private fun post(first: Any?, second: Any?, kind: Int) {
        main.post(TaskRunnable(first, second, kind))
        shadowOf(main.looper).idle()
    }

    // What the Dart side receives on a channel.
    private fun listen(messenger: BinaryMessenger, channel: String, reply: Any? = null) =
        ArrayList<Any?>().also { messenger.setMessageHandler(channel) { m -> it.add(m); reply } }

    /**
     * The same startUs is passed as both positions of the state, and ad keeps its default of -1
     * unless a test gives an ad index.
     */
    private fun state(timeline: MediaTimeline, id: Any?, startUs: Long, ad: Int = -1) = PlaybackState(timeline, PeriodId(id, ad), startUs, startUs)

    /**
     * The recorder is itself the list of events it has received, so a test can compare it directly
     * with an expected list.
     */
    class Recorder(override val player: PlayerController) : AudioListener, ArrayList<Event>() {
        override fun onEvent(event: Event) { add(event) }
    }

    /**
     * A live PendingTask puts the result of its block, 6 * 7 = 42, into the future. A cancelled
     * one never runs its block, because fail() would throw, and leaves Cancelled instead.
     */
    @Test fun kind0() {
        val future = SettableResult()
        post(PendingTask(SettableResult()) { 6 * 7 }, future, 0)
        assertEquals(42, future.state)
        post(PendingTask(SettableResult().apply { cancel(true) }) { fail() }, future, 0)
        assertSame(Cancelled, future.state)
    }

    /**
     * An existing path completes with success(null), while a path under a plain file fails with
     * FileNotFoundException.
     */
    @Test fun kind1() {
        val path = File.createTempFile("data", null).path
        val future = ResultFuture()
        post(path, future, 1)
        assertEquals(Result.success(null), future.outcome)
        post("$path/none", future, 1)
        assertTrue(future.outcome!!.exceptionOrNull() is FileNotFoundException)
    }

    @Test fun kind2() {
        val got = listen(FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.messenger, "plugins.flutter.io/firebase_messaging_background")
        val latch = CountDownLatch(1)
        // The intent extras reach the Dart side as a message map, and the latch count drops to 0
        // only after the handler has answered.
        post(Intent().putExtra("id", "m1"), latch, 2)
        assertEquals("[[MessagingBackground#onMessage, {message={id=m1}}], 0]", "${got + latch.count}")
    }

    @Test fun kind3() {
        var value = -1L
        post(Clock(), ValueListener { value = it }, 3)
        assertEquals(SystemClock.elapsedRealtime(), value)
    }

    @Test fun kind4StoppedWorkerFails() {
        val worker = ConstraintTrackingWorker()
        val inner = InnerFuture()
        // A worker with its constraints met has its future set to the inner future itself. One
        // with unmet constraints fails with StoppedException.
        post(worker, inner, 4)
        assertSame(inner, worker.future.get())
        val stopped = ConstraintTrackingWorker().apply { areConstraintsUnmet = true }
        post(stopped, inner, 4)
        assertTrue(assertThrows(ExecutionException::class.java) { stopped.future.get() }.cause is StoppedException)
    }

    @Test fun kind9() {
        val messenger = BinaryMessenger()
        // The reply list makes the Dart side refuse the message, which is then logged as "error:
        // refused" under the JavaScriptChannel tag.
        val got = listen(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", listOf("error", "refused", null))
        val channel = WebViewChannel(WebViewApi(Registrar(messenger)))
        post(channel, "hi", 9)
        assertEquals(listOf(listOf(channel, "hi")), got)
        assertEquals("error: refused", ShadowLog.getLogsForTag("JavaScriptChannel").single().throwable.message)
    }

    @Test fun kind10() {
        val a = MediaTimeline(listOf(Period("a")))
        val b = MediaTimeline(listOf(Period("b", 500_000)))
        val holders = listOf(PeriodHolder(), PeriodHolder())
        // With two pending operations, the first update only counts one down. The second brings
        // the count to zero and publishes, keeping the first update's discontinuity true and
        // reason 3. The published position is 2_500_000, the 2_000_000 start plus the 500_000
        // given to period b, and the holders then take timelines a and b in order.
        val player = PlayerController(state(a, "a", 0), holders).apply { pendingOperations = 2 }
        val next = state(CompositeTimeline(arrayOf(a, b)), "b", 2_000_000)
        post(player, PlaybackUpdate(next, 1, true, 3), 10)
        assertTrue(player.lastUpdate.isEmpty())
        post(player, PlaybackUpdate(next, 1, false, 0), 10)
        assertEquals(listOf(next, 1, true, 3, 2_500_000L, -1, false), player.lastUpdate)
        assertEquals(listOf(a, b, false), holders.map { it.timeline } + player.hasPendingPositionChange)
    }

    @Test fun kind10PositionRules() {
        val at = state(CompositeTimeline(arrayOf(MediaTimeline(listOf(Period("a", 9))))), "a", 7)
        // [positionChanged, positionUs, maskingWindowIndex]
        fun update(from: PlaybackState, to: PlaybackState, discontinuity: Boolean = true) = PlayerController(from, listOf(PeriodHolder()))
            .run { post(this, PlaybackUpdate(to, 0, discontinuity, 1), 10); listOf(lastUpdate[2], lastUpdate[4], maskingWindowIndex) }
        // This value is what the update reports as the position when it finds no position change.
        val none = Long.MIN_VALUE + 1
        assertEquals(listOf(false, none, 0), update(at, at))
        // Moving to another period without a discontinuity counts as no position change.
        assertEquals(listOf(false, none, 0), update(state(at.timeline, "b", 0), at, false))
        // The same position with ad index 0 counts as a change, and position 7 is reported.
        assertEquals(listOf(true, 7L, 0), update(at, state(at.timeline, "a", 7, 0)))
        // An empty timeline sets the masking window index to -1 and reports the new position, 3.
        assertEquals(listOf(true, 3L, -1), update(at, state(MediaTimeline(emptyList()), null, 3)))
    }

    @Test fun kind11ProcessedEvenWhenTargetThrows() {
        var got: Any? = null
        val message = QueuedMessage({ type, payload -> got = type to payload }, 5, "p")
        post(PlaybackWorker(), message, 11)
        assertTrue(got == (5 to "p") && message.processed)
        val failing = QueuedMessage({ _, _ -> throw PlayerFailure("boom") }, 1, null)
        // The task is run directly rather than posted, so that its exception reaches assertThrows
        // wrapped in a RuntimeException. The message is marked processed even so.
        val e = assertThrows(RuntimeException::class.java) { TaskRunnable(PlaybackWorker(), failing, 11).run() }
        assertTrue(e.cause is PlayerFailure && failing.processed)
    }

    @Test fun kinds12And13() {
        val listener = Recorder(PlayerController(state(MediaTimeline(emptyList()), null, 0)))
        post(AudioEvents(null, listener), "decoder", 12)
        val (time, type, callback) = listener.player.analytics.sent.single()
        // Kind 12 sends one analytics event of type 1012 whose callback carries the sent time, the
        // decoder name and 29.
        assertEquals(listOf(1012, EventCallback(time, "decoder", 29)), listOf(type, callback))
        val event = Event(1)
        post(Box(Host(AudioEvents(main, listener))), event, 13)
        post(Box(Host(AudioEvents(null, listener))), Event(2), 13)
        // Only the event posted through AudioEvents with a handler reaches the listener; the one
        // with a null handler is dropped.
        assertEquals(listOf(event), listener)
    }

    @Test fun kinds20And21() {
        val messenger = BinaryMessenger()
        val got = listen(messenger, "r")
        val notifier = MethodNotifier(MethodChannel(messenger, "r"))
        post(notifier, ChannelEvent("c", "e", "u", "d"), 20)
        val error = IllegalStateException("lost")
        post(Subscription(notifier), error, 21)
        // Kind 20 sends the channel event's four fields as onEvent, and kind 21 sends
        // onSubscriptionError with the message and the error itself.
        assertEquals("[[onEvent, {channelName=c, eventName=e, userId=u, data=d}], [onSubscriptionError, {message=lost, error=$error}]]", "$got")
    }

    @Test fun kind23() {
        val out = ByteArrayOutputStream()
        // The frame's bytes are written unchanged to the socket's output stream.
        post(Socket(out), Frame("ab".toByteArray()), 23)
        assertEquals("ab", "$out")
    }

    @Test fun kind24() {
        val socket = WebSocket()
        val cause = Exception("x")
        post(socket, cause, 24)
        // The socket's failure wraps the given cause under a fixed message.
        assertEquals(listOf("An exception was thrown by the websocket", cause), socket.failure!!.let { listOf(it.message, it.cause) })
    }

    @Test fun kind27() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        post(service, JobParameters(null, null, 3, null, null, null, 0, false, false, false, null, null, null), 27)
        // The job is finished with no reschedule requested.
        assertTrue(shadowOf(service).isJobFinished && !shadowOf(service).isRescheduleNeeded)
    }
}
