package app.camera

import android.util.Size
import android.view.Surface
import app.preview.PreviewProcessor
import app.preview.SurfaceSession
import app.task.TaskRunnable
import java.util.concurrent.Executor

class CaptureSignal

// Holds a surface and releases it.
class Releasable(val surface: Surface) {
    fun release() = surface.release()
}

class SurfaceEvent(val session: SurfaceSession)

// A request for an input surface of a given size; the listener runs once the surface is no longer used.
class RequestedSurface(val size: Size) {
    var surface: Surface? = null
    var executor: Executor? = null
    var listener: Runnable? = null

    fun supply(surface: Surface, executor: Executor, listener: Runnable) {
        this.surface = surface
        this.executor = executor
        this.listener = listener
    }
}

// Hands each requested input surface to the processor, on the processor's executor.
class SurfaceHandler(val processor: PreviewProcessor) {
    fun handle(request: RequestedSurface) = processor.executor.execute(TaskRunnable(processor, request, 18))
}
