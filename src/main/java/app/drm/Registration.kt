package app.drm

import android.os.Looper
import app.media.TrackFormat

// A request for a DRM session that is made ahead of playback.
class Registration(val manager: DrmManager, val eventDispatcher: Any?) {
    var released = false
    var session: DrmSession? = null
}

class DrmSession(val format: TrackFormat, val looper: Looper, val eventDispatcher: Any?)

// Keeps one session a format; prepareCount counts the prepare calls not yet released.
class DrmManager(val playbackLooper: Looper) {
    var prepareCount = 0
    val registrations = HashSet<Registration>()
    private val sessions = HashMap<TrackFormat, DrmSession>()

    fun acquire(looper: Looper, eventDispatcher: Any?, format: TrackFormat, retry: Boolean): DrmSession =
        sessions.getOrPut(format) { DrmSession(format, looper, eventDispatcher) }
}
