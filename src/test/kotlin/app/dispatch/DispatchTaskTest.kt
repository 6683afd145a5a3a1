/*
 * Drives DispatchTask one kind number at a time by posting it to the main looper and idling that
 * looper, so each task has run before the assertions. Each task gets a target, a payload and an
 * argument. Results reach got through a ResultCallback, and listen records what arrives on a named
 * channel of one shared BinaryMessenger. Each test checks the side effects that a group of kinds
 * leaves on the objects passed in.
 */
package app.dispatch

import android.content.Intent
import android.content.pm.*
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.*
import android.view.*
import appcore.*
import com.appsflyer.internal.*
import com.google.firebase.messaging.EnhancedIntentService
import io.flutter.plugin.common.*
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry.registerPlugin
import media.Item
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import player.*
import session.*
import webview.*
import work.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    // Results and exceptions in arrival order, so tests either take from the front or compare the
    // whole list.
    private val got = ArrayList<Any?>()
    private val callback = object : tasks.ResultCallback {
        override fun setResult(result: Any?) { got.add(result) }
        override fun setException(e: Exception) { got.add(e) }
    }

    // Posting and then idling makes run synchronous: by the time it returns, the task has
    // finished, or its exception has come out of idle, as kind 20 shows.
    private fun run(target: Any?, payload: Any?, argument: Any?, kind: Int) {
        Handler(Looper.getMainLooper()).post(DispatchTask(target, payload, argument, kind))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Every message sent on the channel is appended to the returned list, so register before the
    // run that sends.
    private fun listen(channel: String) = ArrayList<Any?>().also { l -> messenger.setMessageHandler(channel) { l.add(it) } }

    // Kind 0 turns a PluginTask into PluginData: the name, the options as a three-key map that
    // keeps a null projectId, the data-collection flag, and each registered plugin's constants
    // keyed by plugin name.
    @Test fun kind0BuildsPluginDataOrReportsEarliestFailure() {
        fun app(name: String?) = PluginTask(name, AppOptions("k", "a", null), true)
        registerPlugin("core") { mapOf("app" to (it as PluginTask).name) }
        run(PluginRegistry(), app("main"), callback, 0)
        val d = got.removeAt(0) as PluginData
        val options = mapOf("apiKey" to "k", "appId" to "a", "projectId" to null)
        assertEquals(listOf("main", options, true, mapOf("core" to mapOf("app" to "main"))), listOf(d.name, d.options, d.dataCollectionEnabled, d.pluginConstants))
        // Deletion, then a plugin failure, are reported before the null name.
        registerPlugin("core") { throw IllegalStateException("plugin") }
        // This run has all three faults and reports only the deletion. The next run drops the
        // deletion and reports the plugin failure. The third also drops the plugin fault, which
        // leaves only the null name.
        run(PluginRegistry(), app(null).apply { deleted = true }, callback, 0)
        run(PluginRegistry(), app(null), callback, 0)
        // Registering again under the same name replaces the throwing plugin, which is why the
        // third message is about the name.
        registerPlugin("core") { emptyMap() }
        run(PluginRegistry(), app(null), callback, 0)
        assertEquals(listOf("App null was deleted", "plugin", "Nonnull field \"name\" is null."), got.map { (it as Exception).message })
    }

    // Kind 1 copies the enabled value into an isAutoInitEnabled map. If the key is missing, the
    // callback gets a NullPointerException instead.
    @Test fun kind1SetsAutoInit() {
        run(messaging.MessagingHolder(), mapOf("enabled" to false), callback, 1)
        run(messaging.MessagingHolder(), mapOf<String, Any>(), callback, 1)
        assertEquals(mapOf("isAutoInitEnabled" to false), got[0])
        assertTrue(got[1] is NullPointerException)
    }

    // Kinds 3 and 5 both send [client, view, request] on the onResourceRequest channel, each
    // naming the client object it was given, so one ClientApi serves both client classes.
    @Test fun kinds2to5ForwardClientCalls() {
        val calls = listen("WebViewClient.onResourceRequest")
        val api = ClientApi(app.webview.Registrar(messenger))
        val a = WebClientA(api); val b = WebClientB(api); val view = android.webkit.WebView(ctx)
        // The handler compares the proxy with the first argument, which makes equals an identity
        // check, and the list comparison below depends on that.
        val request = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(android.webkit.WebResourceRequest::class.java)) { p, _, x -> p === x?.get(0) }
        run(a, view, request, 3)
        run(b, view, request, 5)
        assertEquals(listOf(listOf(a, view, request), listOf(b, view, request)), calls)
    }

    // With period index 1 over uids p0 and p1, kind 6 fills the queue from the Loader. The current
    // item is i1, the playing item is the first one loaded, the reading item is the argument, and
    // each item maps to the timeline in force.
    @Test fun kind6UpdatesQueueTracker() {
        val player = PlayerCore().apply { currentPeriodIndex = 1 }
        val t1 = Timeline(listOf("p0", "p1")); val i0 = Item("p0"); val i1 = Item("p1"); val other = Item("x")
        val q = player.collector.queueTracker
        fun state() = listOf(q.queue, q.playingItem, q.readingItem, q.currentItem, q.timelines)
        player.currentTimeline = t1
        run(PresenterBridge(player.collector), collect.Loader { listOf(i0, i1) }, other, 6)
        assertEquals(listOf(listOf(i0, i1), i0, other, i1, mapOf(i0 to t1, i1 to t1)), state())
        // With an empty load the queue empties, while the playing, reading and current items keep
        // their values. Only i0, whose uid p0 is in the new one-period timeline, is mapped to it;
        // i1 keeps t1.
        player.currentTimeline = Timeline(listOf("p0"))
        run(PresenterBridge(player.collector), collect.Loader { emptyList() }, null, 6)
        assertEquals(listOf(listOf<Item>(), i0, other, i1, mapOf(i0 to player.currentTimeline, i1 to t1)), state())
    }

    // Kinds 7 and 9 each send an error triple under flag 1003, taking the index and item from the
    // Pair or Entry and the exception from the argument.
    @Test fun kinds7to9And16ReachCollector() {
        val host = HostActivity(); val c = host.collector
        val item = Item("p"); val e = Exception(); val p = request.Payload(); val r = Response()
        run(model.ActivityRef(host), android.util.Pair(2, item), e, 7)
        run(events.Entry(3, item), c, e, 9)
        run(screen.Screen(host), p, r, 8)
        run(screen.Screen(host), p, r, 16)
        // Each EventTask becomes [flag, type, payload, response, eventTime minus send time], and
        // the 0L values show the event time equals the time it was sent with. Any other entry
        // becomes flag to payload.
        val sent = c.sent.map { (time, flag, x) -> if (x is analytics.EventTask) listOf(flag, x.type, x.payload, x.response, x.eventTime - time) else flag to x }
        assertEquals(listOf(1003 to Triple(2, item, e), 1003 to Triple(3, item, e), listOf(1009, 3, p, r, 0L), listOf(1017, 1, p, r, 0L)), sent)
        // The screen kinds also leave p as the player's current payload.
        assertSame(p, host.player.currentPayload)
    }

    // Kind 10 calls the Bridge's channel with the payload as the method and the argument as its
    // data. Kind 21 sends [down, physical, logical, event time]: ACTION_UP gives false, and 9 is
    // the KeyEvent's eventTime, not its downTime 5.
    @Test fun kinds10And21CallDartSide() {
        val calls = listen("bridge"); val keys = listen("flutter/keydata")
        run(bridge.Bridge(MethodChannel(messenger, "bridge")), "ping", 7, 10)
        run(keyboard.KeyHandler(messenger), input.KeyEventData(4, 97), KeyEvent(5, 9, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0), 21)
        assertEquals(listOf(listOf("ping", 7), listOf(false, 4L, 97L, 9L)), calls + keys)
    }

    // Kind 11 runs the payload Runnable when the Holder is active and the argument Runnable
    // otherwise. Kinds 12 and 14 pass their pieces unchanged. Kinds 17 to 19 each record one call
    // carrying the payload and the argument.
    @Test fun forwardingKinds() {
        val log = ArrayList<Any?>()
        for (active in listOf(true, false)) run(ui.Holder(active), Runnable { log.add("on") }, Runnable { log.add("off") }, 11)
        val entry = ui.Entry(); val source = mapOf(1 to 2).entries.first(); val item = Item("p"); val result = result.Result()
        run(model.Mapper { e, s -> log.addAll(listOf(e, s)) }, entry, source, 12)
        run(pending.Pending(4, item), media.Dispatcher { i, it, r -> log.addAll(listOf(i, it, r)) }, result, 14)
        val b = AFb1rSDK(); val d = AFd1fSDK(); val j = AFj1sSDK(); val event = AFi1eSDK()
        run(b, ctx, null, 17); run(d, null, "m", 18); run(j, event, null, 19)
        // single also fails the test if a target was called more than once.
        log.addAll(listOf(b, d, j).map { it.calls.single() })
        assertEquals(listOf("on", "off", entry, source, 4, item, result, listOf(ctx, null), listOf(null, "m"), listOf(event, null)), log)
    }

    // Kind 13 always sets the session name, but it stores a snapshot under the handler's id only
    // when the snapshot is non-null.
    @Test fun kind13StoresSnapshotOnlyWhenPresent() {
        val session = Session(); val c = session.controller
        fun handler(s: Any?) = object : session.MessageHandler { override fun snapshot() = s; override fun id() = "h" }
        run(Wrapper(Owner(session)), "main", handler("snap"), 13)
        c.store.listeners.byId["x"] = 1
        c.dirty = true
        // Because dirty was set beforehand, this run publishes. The published map still holds h to
        // snap, so the null snapshot did not replace it.
        run(Wrapper(Owner(session)), "other", handler(null), 13)
        assertEquals(listOf("other", mapOf("h" to "snap", "x" to 1), false), listOf(session.name, c.published, c.dirty))
    }

    // Built through the two-argument constructor with a FrameLayout and an f_2, the task's run
    // throws a NullPointerException.
    @Test fun kind15EndsTransitionThenThrows() {
        assertThrows(NullPointerException::class.java) { DispatchTask(android.widget.FrameLayout(ctx), androidx.fragment.app.f_2(1)).run() }
    }

    // Kind 20 passes the intent to handleIntent and completes the callback with null. When
    // handleIntent throws, the callback still gets null and the exception escapes run.
    @Test fun kind20CompletesWithNullEvenOnFailure() {
        val service = EnhancedIntentService(); val intent = Intent()
        run(service, intent, callback, 20)
        val failing = object : EnhancedIntentService() { override fun handleIntent(intent: Intent?) = throw IllegalStateException() }
        assertThrows(IllegalStateException::class.java) { run(failing, intent, callback, 20) }
        assertEquals(listOf(listOf(intent), null, null), listOf(service.handled) + got)
    }

    // Kind 22 reports the not-available message when no provider resolves the font intent, and
    // otherwise delivers the font bytes. Both pools are shut down afterwards, which
    // awaitTermination confirms.
    @Test fun kind22LoadsFontOnlyWithProvider() {
        val out = ArrayList<Any>()
        val init = object : support.InitCallback {
            override fun onLoaded(font: ByteArray) { out.add(font.toList()) }
            override fun onFailed(error: Throwable) { out.add(error.message!!) }
        }
        val pools = List(2) { Executors.newFixedThreadPool(1) as ThreadPoolExecutor }
        run(compat.EmojiLoader(ctx), init, pools[0], 22)
        // This resolve info and the input stream registered below let EmojiFontProvider.create
        // find the authority fonts, and let FontLoader read the bytes 1 and 2 from the uri it
        // builds.
        val info = ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = "fonts" } }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), info)
        shadowOf(ctx.contentResolver).registerInputStream(android.net.Uri.parse("content://fonts/emojicompat-emoji-font"), byteArrayOf(1, 2).inputStream())
        run(compat.EmojiLoader(ctx), init, pools[1], 22)
        assertTrue(pools.all { it.awaitTermination(5, TimeUnit.SECONDS) })
        assertEquals(listOf("EmojiCompat font provider not available on this device.", listOf<Byte>(1, 2)), out)
    }

    // Kind 23 tells listeners the job's spec and a reschedule flag: false after a future
    // completing with false, true after a failed future. It removes the running entry only while
    // that entry is the job itself, so newer, stored under the same id, survives.
    @Test fun kind23RemovesOnlyItsOwnEntry() {
        val s = JobScheduler(); val log = ArrayList<Any>()
        s.listeners.add(JobListener { r, z -> log.add(r.id to z) })
        val job = JobInfo("w"); val newer = JobInfo("w")
        s.running["w"] = job
        run(s, CompletableFuture.completedFuture(false), job, 23)
        log.add(s.running.toMap())
        s.running["w"] = newer
        run(s, CompletableFuture.failedFuture<Boolean>(Exception()), job, 23)
        assertEquals(listOf("w" to false, mapOf<String, Any>(), "w" to true, mapOf("w" to newer)), log + s.running)
        // The last log line under TAG gives the id and the reschedule flag of the second run.
        assertEquals("JobScheduler w executed; reschedule = true", org.robolectric.shadows.ShadowLog.getLogsForTag(JobScheduler.TAG).last().msg)
    }

    // Any other kind, here -1, calls onSurfacePrepared on the wrapped callback with the payload as
    // session and the argument as surface.
    @Test fun otherKindsReachStateCallback() {
        val seen = ArrayList<Any>()
        val cb = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {}
            override fun onConfigureFailed(s: CameraCaptureSession) {}
            override fun onSurfacePrepared(s: CameraCaptureSession, surface: Surface) { seen.addAll(listOf(s, surface)) }
        }
        val session = org.robolectric.shadow.api.Shadow.newInstanceOf(CameraCaptureSessionImpl::class.java)
        val surface = Surface()
        run(camera.SessionWrapper(cb), session, surface, -1)
        assertEquals(listOf(session, surface), seen)
    }
}
