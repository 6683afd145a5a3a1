/*
 * Feeds response lines to a StreamClient by running TaskRunnable kind 25 on the main looper, then
 * checks how the client and its Session react. pend stores a request under a CSeq as if it had
 * been sent, so a reply with that CSeq can find its method. reply builds the status line, the
 * CSeq, any headers and two closing empty lines. A loopback socket pair lets tests read what the
 * client writes.
 */
package app.rtsp

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.common.Box
import app.common.Session
import app.failure.Failure
import app.lists.FrozenList
import app.lists.FrozenListBuilder
import app.media.MalformedDataException
import app.task.TaskRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class RtspTaskTest {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Port 0 picks a free port. Field order matters here: the socket connects before accept is
     * called, because accept made first would block the test thread.
     */
    private val server = ServerSocket(0)
    private val socket = Socket("127.0.0.1", server.localPort)
    private val peer = DataInputStream(server.accept().getInputStream())
    private val client = StreamClient(Uri.parse("rtsp://host/s"), "ua", socket, main)
    private val session = Session(client)
    private val pending = StreamClient.pendingRequests(client)

    private fun run(task: Runnable) {
        main.post(task)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun receive(vararg lines: String) = run(TaskRunnable(session, FrozenList.copyOf(lines.toList()), 25))

    /**
     * An empty line inside rest begins a body, as in the reply to CSeq 2 in
     * okRepliesReachTheSession; the two trailing empty lines end the message.
     */
    private fun reply(status: String, seq: Int, vararg rest: String) = receive("RTSP/1.0 $status", "CSeq: $seq", *rest, "", "")

    private fun pend(seq: Int, method: Int, transport: String = "RTP/AVP") {
        pending[seq] = RtspRequest(method, Box(seq, "ua", null).add("Transport", transport).build())
    }

    /**
     * readFully blocks until exactly size bytes arrive, so size has to match what the client
     * wrote.
     */
    private fun read(size: Int) = ByteArray(size).also { peer.readFully(it) }.decodeToString()

    @Test fun okRepliesReachTheSession() {
        for (seq in 1..6) pend(seq, intArrayOf(4, 2, 10, 6, 6, 5)[seq - 1])
        reply("200 OK", 1, "Public: OPTIONS, DESCRIBE, PLAY")
        reply("200 OK", 2, "", "v=0", "m=video 0 RTP/AVP 96", "a=control:track1")
        reply("200 OK", 3, "Session: ab12;timeout=30", "Transport: RTP/AVP/TCP")
        reply("200 OK", 4, "Range: npt=1.5-0:01:10", "RTP-Info: url=track1;seq=5;rtptime=9")
        assertEquals(listOf(4, 2, 6), session.methods)
        assertEquals("track1", session.description!!.media[0].attributes["control"])
        assertEquals("ab12", client.sessionId)
        assertEquals(30000L, session.timeoutMs)
        assertEquals(70000L, session.range!!.endMs)
        val info = session.tracks!![0] as RtpInfo
        assertEquals(listOf("rtsp://host/track1", 5, 9L), listOf(info.uri.toString(), info.sequence, info.rtpTime))
        assertEquals(2, client.state)
        // No Range gives DEFAULT and a malformed RTP-Info an empty list.
        reply("200 OK", 5, "RTP-Info: seq=x")
        assertTrue(session.range === Range.DEFAULT && session.tracks!!.isEmpty())
        // The plain reply to CSeq 6 (method 5) moves the state from 2 to 1, and it answers the
        // last pending request.
        reply("200 OK", 6)
        assertEquals(1, client.state)
        assertTrue(pending.isEmpty())
    }

    /**
     * Of the three challenges the Digest one is chosen (scheme 2), and the retry is stored under
     * CSeq 1. A second 401 fails with DESCRIBE 401. Once the attempt flag is cleared, a 401 with
     * no challenge fails with a MalformedDataException cause.
     */
    @Test fun unauthorizedRetriesOnceWithCredentials() {
        client.credentials = Credentials("u", "p")
        StreamClient.sender(client).send(2, client.uri, null)
        val digest = "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\""
        reply("401 Unauthorized", 0, "WWW-Authenticate: Basic realm=\"r\"", digest, "WWW-Authenticate: Basic realm=\"s\"")
        assertEquals(2, client.authInfo.scheme)
        assertTrue(pending[1]!!.headers.value("Authorization").startsWith("Digest username=\"u\""))
        reply("401 Unauthorized", 1, digest)
        assertEquals("DESCRIBE 401", client.listener.message)
        client.authAttempted = false
        pend(7, 2)
        reply("401 Unauthorized", 7)
        assertTrue(client.listener.cause!!.cause is MalformedDataException)
    }

    /**
     * A 461 gives UnsupportedTransportException only for method 10 when its Transport lacks TCP.
     * With RTP/AVP/TCP the cause is a plain Failure.
     */
    @Test fun unsupportedTransportOnlyForSetupWithoutTcp() {
        pend(1, 10)
        reply("461 Unsupported Transport", 1)
        assertTrue(client.listener.cause is UnsupportedTransportException)
        assertEquals("SETUP 461", client.listener.message)
        pend(2, 10, "RTP/AVP/TCP")
        reply("461 Unsupported Transport", 2)
        assertEquals(Failure::class.java, client.listener.cause!!.javaClass)
    }

    /**
     * A 302 with a Location takes the new uri without its user info but keeps the password, resets
     * the state to 0 and stores a method 4 request at CSeq 0. Without a Location only the listener
     * is told, and the state stays -1.
     */
    @Test fun redirectMovesTheClient() {
        client.state = 1
        pend(1, 2)
        reply("302 Moved", 1, "Location: rtsp://a:b@other/x")
        assertEquals("rtsp://other/x", client.uri.toString())
        assertEquals("b", client.credentials!!.password)
        assertEquals(0, client.state)
        assertEquals(4, pending[0]!!.method)
        client.state = -1
        pend(2, 2)
        reply("301 Moved", 2)
        assertEquals("Redirection without new location.", client.listener.message)
        assertEquals(-1, client.state)
    }

    /**
     * A reply to CSeq 9 matches no pending request and is ignored, while the reply to CSeq 1 fails
     * as DESCRIBE 404.
     */
    @Test fun otherStatusFailsAndUnknownCseqIsDropped() {
        pend(1, 2)
        reply("404 Not Found", 9)
        assertNull(client.listener.message)
        reply("404 Not Found", 1)
        assertEquals("DESCRIBE 404", client.listener.message)
    }

    /**
     * A request from the server is answered 405 with its own CSeq, and the channel counter moves
     * past that CSeq only upward: 7 takes 3 to 8, while 2 leaves it at 8.
     */
    @Test fun serverRequestGets405() {
        StreamClient.sender(client).number = 3
        receive("OPTIONS rtsp://host/s RTSP/1.0", "CSeq: 7", "", "")
        val reply = "RTSP/1.0 405 Method Not Allowed\r\nCSeq: 7\r\nUser-Agent: ua\r\n\r\n"
        assertEquals(reply, read(reply.length))
        assertEquals(8, client.channel.number)
        receive("OPTIONS rtsp://host/s RTSP/1.0", "CSeq: 2", "", "")
        assertEquals(8, client.channel.number)
    }

    /**
     * Bytes reach the peer. After the output is shut down, the write's IOException reaches the
     * listener. Once the socket is closed, the write leaves the listener's cause null.
     */
    @Test fun writeReachesSocketAndFailureReachesListenerWhileOpen() {
        val lines = FrozenListBuilder().add("abc").build()
        run(TaskRunnable(client.writer, "abc".toByteArray(), lines))
        assertEquals("abc", read(3))
        socket.shutdownOutput()
        run(TaskRunnable(client.writer, "abc".toByteArray(), lines))
        assertTrue(client.listener.cause is IOException)
        client.listener.cause = null
        socket.close()
        run(TaskRunnable(client.writer, "abc".toByteArray(), lines))
        assertNull(client.listener.cause)
    }
}
