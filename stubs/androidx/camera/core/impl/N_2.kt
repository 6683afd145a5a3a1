// Stand-in for the camera library's consumer of camera events and capture signals: it receives each one.
package androidx.camera.core.impl

fun interface N_2 {
    fun d(value: Any)
}
