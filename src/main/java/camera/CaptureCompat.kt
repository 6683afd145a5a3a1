/*
 * Relays a capture session's surface-prepared event to a state callback that is wrapped by
 * SessionWrapper. A null session or surface throws at the non-null assertion before the callback
 * runs.
 */
package camera

import android.hardware.camera2.CameraCaptureSession
import android.view.Surface

class SessionWrapper(val callback: CameraCaptureSession.StateCallback)

object CaptureCompat {
    // The platform callback takes both arguments as non-null.
    @JvmStatic fun onSurfacePrepared(callback: CameraCaptureSession.StateCallback, session: CameraCaptureSession?, surface: Surface?) =
        callback.onSurfacePrepared(session!!, surface!!)
}
