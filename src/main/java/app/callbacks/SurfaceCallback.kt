package app.callbacks

import app.camera.SurfaceEvent
import app.core.EventConsumer
import app.preview.PreviewProcessor
import app.preview.SurfaceSession

// On an event of its session, the output is dropped from the processor and its surface unregistered.
class SurfaceCallback(val owner: PreviewProcessor, val session: SurfaceSession, kind: Int) : EventConsumer {
    override fun accept(event: SurfaceEvent) {
        owner.renderer.surfaces.remove(owner.outputs.remove(session))
    }
}
