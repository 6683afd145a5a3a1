/*
 * Writes each frame's bytes to the stream and flushes at once.
 */
package app.socket

import java.io.OutputStream

class Socket(private val output: OutputStream) {
    fun send(frame: Frame) {
        output.write(frame.bytes)
        output.flush()
    }
}

class Frame(val bytes: ByteArray)
