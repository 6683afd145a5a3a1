/*
 * Runs TaskRunnable kinds for camera surfaces, DRM sessions, playlist loading, profile writing and
 * providers. Each test posts tasks to the main looper and idles it before checking state. executor
 * also posts to that looper, so work a task hands to it finishes within the same idle.
 */
package app.task

import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.N_2
import androidx.profileinstaller.ProfileInstallerInitializer
import app.callbacks.SurfaceCallback
import app.camera.CaptureSignal
import app.camera.Releasable
import app.camera.RequestedSurface
import app.camera.SurfaceEvent
import app.camera.SurfaceHandler
import app.core.EventConsumer
import app.drm.DrmManager
import app.drm.Registration
import app.hls.LoaderOwner
import app.hls.PlaylistSource
import app.hls.PlaylistTracker
import app.hls.Request
import app.hls.StreamLoader
import app.inject.LazyProvider
import app.inject.OnceProvider
import app.media.TrackFormat
import app.playlist.Tracker
import app.preview.EglManager
import app.preview.FrameListener
import app.preview.PreviewProcessor
import app.preview.SurfaceSession
import app.profile.ProfileRunnable
import app.provider.Supplier
import com.google.android.gms.internal.measurement.F1_2
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraAndLoaderTasksTest {
    private val main = Handler(Looper.getMainLooper())
    private val looper = main.looper
    /**
     * Posting instead of running inline queues executor work after the current task on the same
     * thread.
     */
    private val executor = Executor { main.post(it) }

    private fun post(vararg tasks: Runnable) {
        tasks.forEach { main.post(it) }
        shadowOf(looper).idle()
    }

    /**
     * A Surface over a texture starts out valid, so isValid afterwards shows whether it was
     * released.
     */
    private fun surface() = Surface(SurfaceTexture(0))

    /**
     * Kinds 5 and 7 pass the payload object itself to the consumer, in posting order.
     */
    @Test fun eventAndSignalReachConsumer() {
        val got = ArrayList<Any>()
        val consumer = N_2 { got.add(it) }
        val event = F1_2()
        val signal = CaptureSignal()
        post(TaskRunnable(event, consumer, 5), TaskRunnable(signal, consumer, 7))
        assertEquals(listOf(event, signal), got)
    }

    /**
     * Kind 6 releases the target's surface and, when the payload is non-null, the payload's
     * surface too. The three Releasables cover both cases.
     */
    @Test fun releasablesAreReleased() {
        val all = List(3) { Releasable(surface()) }
        post(TaskRunnable(all[0], all[1], 6), TaskRunnable(all[2], null, 6))
        all.forEach { assertFalse(it.surface.isValid) }
    }

    /**
     * Kind 8 gives the request a valid surface and a FrameListener, and counts one input on the
     * processor.
     */
    @Test fun requestedSurfaceIsFedByProcessor() {
        val processor = PreviewProcessor(executor, main)
        val request = RequestedSurface(Size(640, 480))
        post(TaskRunnable(SurfaceHandler(processor), request, 8))
        assertTrue(request.surface!!.isValid)
        assertTrue(request.listener is FrameListener)
        assertEquals(1, processor.inputCount)
    }

    /**
     * Kind 17 registers a session's surface with the placeholder only when the renderer lacks it,
     * so kept keeps its entry. outputs maps the attached sessions to their surfaces, and kept
     * receives the executor and a SurfaceCallback.
     */
    @Test fun outputSurfaceRegisteredOnce() {
        val processor = PreviewProcessor(executor, main)
        val kept = SurfaceSession(surface())
        val fresh = SurfaceSession(surface())
        val closing = SurfaceSession(surface())
        val entry = Any()
        processor.renderer.surfaces[kept.surface] = entry
        closing.refresh()
        post(TaskRunnable(processor, kept, 17), TaskRunnable(processor, fresh, 17), TaskRunnable(processor, closing, 17))
        assertSame(entry, processor.renderer.surfaces[kept.surface])
        assertSame(EglManager.PLACEHOLDER, processor.renderer.surfaces[fresh.surface])
        assertEquals(mapOf(kept to kept.surface, fresh to fresh.surface), processor.outputs)
        assertSame(executor, kept.executor)
        assertTrue(kept.callback is SurfaceCallback)
        // A refresh asked for before attaching runs once attached, dropping that output.
        assertFalse(processor.renderer.surfaces.containsKey(closing.surface))
    }

    /**
     * Kind 19 hands the consumer held in the AtomicReference an event carrying the session.
     */
    @Test fun sessionEventReachesConsumer() {
        val session = SurfaceSession(surface())
        val got = ArrayList<SurfaceEvent>()
        post(TaskRunnable(session, AtomicReference(EventConsumer { got.add(it) }), 19))
        assertSame(session, got.single().session)
    }

    /**
     * With prepareCount 1, kind 14 acquires a session for the format and adds the registration to
     * the manager.
     */
    @Test fun preparedManagerAcquiresSession() {
        val manager = DrmManager(looper)
        manager.prepareCount = 1
        val registration = Registration(manager, null)
        val format = TrackFormat()
        post(TaskRunnable(registration, format, 14))
        assertSame(format, registration.session!!.format)
        assertEquals(setOf(registration), manager.registrations)
    }

    /**
     * A prepare count of 0, or a released registration, leaves both the session and the manager's
     * registrations empty.
     */
    @Test fun nothingAcquiredUnlessPreparedAndLive() {
        val unprepared = Registration(DrmManager(looper), null)
        val released = Registration(DrmManager(looper).apply { prepareCount = 1 }, null)
        released.released = true
        post(TaskRunnable(unprepared, TrackFormat(), 14), TaskRunnable(released, TrackFormat(), 14))
        listOf(unprepared, released).forEach {
            assertNull(it.session)
            assertTrue(it.manager.registrations.isEmpty())
        }
    }

    /**
     * tracker, whose load is pending, reads the file into its playlist and clears the flag.
     * cancelled, the bundle stored under the same uri, ends with a cancelled loading and no
     * playlist after the kind 15 request.
     */
    @Test fun trackerLoadsAndCancels() {
        val file = File.createTempFile("media", ".m3u8").apply { deleteOnExit(); writeText("#EXTM3U\n") }
        val uri = Uri.fromFile(file)
        val tracker = Tracker(executor).apply { loadPending = true }
        val cancelled = Tracker(executor)
        val source = PlaylistSource(PlaylistTracker().apply { bundles[uri] = cancelled })
        post(
            TaskRunnable(tracker, uri, 16),
            TaskRunnable(cancelled, uri, 16),
            TaskRunnable(StreamLoader(LoaderOwner(source)), Request(uri), 15)
        )
        assertFalse(tracker.loadPending)
        assertEquals(file.readText(), tracker.playlist)
        assertTrue(cancelled.loading!!.isCancelled)
        assertNull(cancelled.playlist)
    }

    /**
     * Kind 22 delays the profile write: after 4999 ms no marker exists, and after 5999 ms the
     * marker holds the package's lastUpdateTime.
     */
    @Test fun profileWrittenFiveToSixSecondsLater() {
        val context = RuntimeEnvironment.getApplication()
        val marker = File(context.filesDir, ProfileRunnable.MARKER)
        post(TaskRunnable(ProfileInstallerInitializer(), context, 22))
        shadowOf(looper).idleFor(Duration.ofMillis(4999))
        assertFalse(marker.exists())
        shadowOf(looper).idleFor(Duration.ofMillis(1000))
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        assertEquals(info.lastUpdateTime.toString(), marker.readText())
    }

    /**
     * Kind 28 stores the first supplier, hands it to the callback and leaves handler null. A
     * second supplier throws IllegalStateException.
     */
    @Test fun providerSetOnlyOnce() {
        var handed: Supplier<*>? = null
        val holder = OnceProvider { provider: Supplier<*> -> handed = provider }
        val first = Supplier { 1 }
        post(TaskRunnable(holder, first, 28))
        assertSame(first, holder.provider)
        assertSame(first, handed)
        assertNull(holder.handler)
        assertThrows(IllegalStateException::class.java) { TaskRunnable(holder, Supplier { 2 }, 28).run() }
    }

    /**
     * While values is null, kind 29 queues the supplier in providers. Once values exists, kind 30
     * adds the supplier's result to it directly.
     */
    @Test fun lazyProviderQueuesSupplierUntilValuesExist() {
        val holder = LazyProvider()
        val queued = Supplier { "a" }
        post(TaskRunnable(holder, queued, 29))
        assertEquals(setOf(queued), holder.providers)
        holder.values = HashSet()
        post(TaskRunnable(holder, Supplier { "b" }, 30))
        assertEquals(setOf("b"), holder.values)
    }
}
