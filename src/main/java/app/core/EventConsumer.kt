/*
 * Receives surface events; SurfaceCallback implements it to drop a session's output.
 */
package app.core

import app.camera.SurfaceEvent

fun interface EventConsumer {
    fun accept(event: SurfaceEvent)
}
