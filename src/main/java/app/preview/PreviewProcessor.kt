package app.preview

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import app.base.Guard
import app.core.EventConsumer
import app.task.TaskRunnable
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

// Feeds camera frames from its input surfaces to its output surfaces.
class PreviewProcessor(val executor: Executor, val handler: Handler, val renderer: GlRenderer = GlRenderer()) :
    SurfaceTexture.OnFrameAvailableListener {
    val outputs = HashMap<SurfaceSession, Surface>()
    var inputCount = 0

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) = surfaceTexture.updateTexImage()
}

// Stand-in for the GL renderer (no EGL here): it keeps its texture name and the registered output surfaces.
class GlRenderer(val textureId: Int = 1) {
    val surfaces = HashMap<Surface, Any>()
    private var active = false

    fun activate(active: Boolean) {
        this.active = active
    }

    fun validate() = Guard.checkState(active)
}

object EglManager {
    // Stands for an output surface whose EGL surface is not made yet.
    @JvmField val PLACEHOLDER = Any()
}

// An output surface; a refresh requested before the executor and callback are set waits in invalidated.
class SurfaceSession(val surface: Surface) {
    val lock = Any()
    var executor: Executor? = null
    var callback: EventConsumer? = null
    var invalidated = false

    // The callback runs on the executor, outside the lock.
    fun refresh() {
        var target: Executor? = null
        val ref = AtomicReference<EventConsumer>()
        synchronized(lock) {
            invalidated = executor == null || callback == null
            if (!invalidated) {
                target = executor
                ref.set(callback)
            }
        }
        target?.execute(TaskRunnable(this, ref, 19))
    }
}

// Once the camera no longer uses an input surface, it and its texture are released.
class FrameListener(val owner: PreviewProcessor, val texture: SurfaceTexture, val surface: Surface) : Runnable {
    override fun run() {
        texture.setOnFrameAvailableListener(null)
        texture.release()
        surface.release()
        owner.inputCount--
    }
}
