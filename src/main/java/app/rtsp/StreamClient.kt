/*
 * Speaks the client side of RTSP over one socket. Sender builds each request's headers in a Box,
 * with Authorization added once credentials and a parsed challenge exist. It stores the request in
 * pending under its CSeq and hands the lines to SocketWriter, which posts the CRLF-joined bytes to
 * the handler's thread. RtspMessages, SdpParser, Range and RtpInfo turn server text into methods,
 * credentials, session ids, challenges, SDP trees, npt ranges and RTP-Info entries, throwing
 * MalformedDataException where the text does not fit. Headers gives read-only, case-insensitive
 * access to a built Box.
 */
package app.rtsp

import android.net.Uri
import android.os.Handler
import android.util.Base64
import android.util.Log
import app.base.Guard
import app.common.Box
import app.failure.Failure
import app.lists.ArrayFrozenList
import app.lists.FrozenList
import app.lists.FrozenListBuilder
import app.lists.FrozenMultimap
import app.media.MalformedDataException
import app.task.TaskRunnable
import app.text.LineJoiner
import java.io.OutputStream
import java.math.BigInteger
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Optional
import java.util.regex.Pattern

// The client side of one RTSP connection. state: -1 not started, 0 init, 1 ready, 2 playing.
class StreamClient(var uri: Uri, val userAgent: String, private val socket: Socket, handler: Handler, var credentials: Credentials? = null) {
    var state = -1
    var sessionId: String? = null
    var authAttempted = false
    /**
     * Set from a parsed challenge; Sender checks isInitialized before reading it.
     */
    lateinit var authInfo: AuthInfo
    val listener = SessionListener()
    val writer = SocketWriter(this, socket.getOutputStream(), handler)
    val channel = Sender(this)
    /**
     * Requests sent, keyed by CSeq, so a reply's CSeq finds its method and headers; reached from
     * outside through pendingRequests.
     */
    private val pending = HashMap<Int, RtspRequest>()

    val closed get() = socket.isClosed

    // Sends requests, numbering them from `number` (CSeq), and keeps each pending under its CSeq.
    class Sender(val payload: StreamClient) {
        var number = 0
        private var last: (() -> Unit)? = null

        fun send(method: Int, uri: Uri, sessionId: String?) {
            // Records this exact call so retry can repeat it; the repeat runs through here again,
            // so it gets a fresh CSeq and is recorded anew.
            last = { send(method, uri, sessionId) }
            val client = payload
            // Post-increment: the first request carries CSeq 0 and the next carries 1.
            val seq = number++
            val box = Box(seq, client.userAgent, sessionId)
            val credentials = client.credentials
            // Both are needed: until a challenge is parsed no Authorization goes out, so a first
            // request to a protected uri carries none.
            if (credentials != null && client::authInfo.isInitialized) {
                box.add("Authorization", authorization(client.authInfo, credentials, method, uri))
            }
            client.pending[seq] = RtspRequest(method, box.build())
            val lines = FrozenListBuilder().add("${RtspMessages.methodName(method)} $uri RTSP/1.0")
            box.fields.forEach { (name, values) -> values.forEach { lines.add("$name: $it") } }
            // The two empty entries make the join end in CRLF CRLF. For example, [line, "CSeq: 0",
            // "", ""] joins to line CRLF "CSeq: 0" CRLF CRLF, the blank line that ends an RTSP
            // header block.
            client.writer.send(lines.add("").add("").build())
        }

        // Sends the last request again under a new CSeq.
        fun retry() {
            last?.invoke()
        }

        // Starts anew against uri with an OPTIONS request.
        fun restart(uri: Uri, sessionId: String?) = send(4, uri, sessionId)

        // RFC 2617: Basic sends user:password; Digest (without qop) sends
        // MD5(MD5(user:realm:password):nonce:MD5(method:uri)).
        private fun authorization(a: AuthInfo, c: Credentials, method: Int, uri: Uri): String {
            val user = c.username
            // NO_WRAP keeps the encoded text free of line breaks, so the header stays on one line.
            if (a.scheme == 1) return "Basic " + Base64.encodeToString("$user:${c.password}".toByteArray(), Base64.NO_WRAP)
            // Any scheme other than 1 is treated as Digest; the uri in the hash is the same string
            // put in the uri field below.
            val hash = md5(md5("$user:${a.realm}:${c.password}") + ":${a.nonce}:" + md5("${RtspMessages.methodName(method)}:$uri"))
            val opaque = if (a.opaque == null) "" else ", opaque=\"${a.opaque}\""
            return "Digest username=\"$user\", realm=\"${a.realm}\", nonce=\"${a.nonce}\", uri=\"$uri\", response=\"$hash\"$opaque"
        }

        /**
         * Signum 1 reads the digest as unsigned. toString(16) drops leading zeros, so padStart
         * restores all 32 hex digits: a digest starting 0x0a gives "0a…" rather than "a…".
         */
        private fun md5(text: String) =
            BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())).toString(16).padStart(32, '0')
    }

    companion object {
        fun logMessage(client: StreamClient, lines: List<*>) = Log.d("StreamClient", LineJoiner("\n").join(lines))

        fun pendingRequests(client: StreamClient) = client.pending

        fun fail(client: StreamClient, error: Throwable) = client.listener.onSessionFailure(error.message ?: "", error)

        fun sender(client: StreamClient) = client.channel

        fun sessionUri(client: StreamClient) = client.uri
    }
}

// Keeps the failure that ended the session.
class SessionListener {
    var message: String? = null
    var cause: Throwable? = null

    fun onSessionFailure(message: String, cause: Throwable?) {
        this.message = message
        this.cause = cause
    }
}

// Writes each message to the socket as kind 26 of TaskRunnable on the handler's thread.
class SocketWriter(val owner: StreamClient, val output: OutputStream, private val handler: Handler) {
    fun send(lines: ArrayFrozenList) {
        // The bytes are built here on the caller's thread and then posted; the lines go along with
        // them.
        handler.post(TaskRunnable(this, LineJoiner(RtspMessages.LINE_SEPARATOR).join(lines).toByteArray(), lines))
    }
}

class RtspRequest(val method: Int, val headers: Headers)

class Headers(box: Box) {
    /**
     * Each value list is copied into a FrozenList, so adds to the Box after build do not change
     * these Headers.
     */
    private val map = FrozenMultimap(box.fields.mapValues { FrozenList.copyOf(it.value) })

    // The first value, or null. Optional keeps it a platform type, which the RTSP tasks' callers need.
    fun value(name: String) = Optional.ofNullable(values(name).firstOrNull() as String?).orElse(null)

    fun values(name: String): FrozenList {
        // Names compare without case, as in Box, so value("cseq") finds "CSeq"; an absent name
        // gives an empty list, and value gives null.
        val key = map.keys().firstOrNull { (it as String).equals(name, true) } ?: return FrozenList.empty()
        return map.valuesFor(key as String)
    }

    fun asMultimap() = map
}

class UnsupportedTransportException(message: String) : Failure(message)

class Credentials(val username: String, val password: String)

// A WWW-Authenticate challenge: scheme 1 is Basic, 2 is Digest.
class AuthInfo(val scheme: Int, val realm: String, val nonce: String, val opaque: String?)

class SessionInfo(val id: String, val timeoutMs: Long)

object RtspMessages {
    val STATUS_LINE: Pattern = Pattern.compile("RTSP/1\\.0 (\\d{3}) (.*)")
    val REQUEST_LINE: Pattern = Pattern.compile("([A-Z_]+) (\\S+) RTSP/1\\.0")
    const val LINE_SEPARATOR = "\r\n"

    // RFC 2326's methods in alphabetical order, numbered from 1.
    private val METHODS = listOf(
        "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
        "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"
    )
    // session-id is 1*(ALPHA | DIGIT | safe); the timeout is in seconds, 60 when absent.
    private val SESSION = Regex("([\\w$\\-.+]+)(?:;\\s?timeout=(\\d+))?")
    private val AUTH_PARAM = Regex("(\\w+)=\"([^\"]*)\"")

    /**
     * Numbering starts at 1: method 1 is ANNOUNCE and 4 is OPTIONS; 0 or a number above 12 throws
     * IndexOutOfBoundsException.
     */
    fun methodName(method: Int) = METHODS[method - 1]

    fun parseMethod(name: String): Int {
        val index = METHODS.indexOf(name)
        Guard.checkArgument(index >= 0)
        return index + 1
    }

    /**
     * Keeps the authority after the last '@', e.g. "u:p@host:554" becomes "host:554".
     */
    fun removeUserInfo(uri: Uri): Uri =
        if (uri.userInfo == null) uri else uri.buildUpon().encodedAuthority(uri.encodedAuthority!!.substringAfterLast('@')).build()

    fun parseUserInfo(uri: Uri): Credentials? {
        val info = uri.userInfo ?: return null
        return Credentials(info.substringBefore(':'), info.substringAfter(':', ""))
    }

    fun parseAuthHeader(header: String): AuthInfo {
        // The scheme is the first word, in any case; anything other than Basic or Digest throws.
        val scheme = when (header.substringBefore(' ').lowercase()) {
            "basic" -> 1
            "digest" -> 2
            else -> throw MalformedDataException.of("Invalid WWW-Authenticate header $header", null)
        }
        // Only quoted name="value" pairs are read, with names lowercased; a missing realm or nonce
        // becomes empty.
        val params = AUTH_PARAM.findAll(header).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        return AuthInfo(scheme, params["realm"] ?: "", params["nonce"] ?: "", params["opaque"])
    }

    fun parsePublicHeader(header: String?): FrozenList =
        if (header == null) FrozenList.empty() else FrozenList.copyOf(header.split(",").map { parseMethod(it.trim()) })

    fun parseSessionHeader(header: String): SessionInfo {
        // For example, "ab12;timeout=30" gives 30000 ms. Without a timeout the group is empty, so
        // toLongOrNull falls back to 60 s, as it also does for digits too long for a Long.
        val (id, timeout) = SESSION.matchEntire(header)?.destructured ?: throw MalformedDataException.of("Invalid Session header $header", null)
        return SessionInfo(id, (timeout.toLongOrNull() ?: 60) * 1000)
    }
}

// An SDP description (RFC 4566) with its "a=name[:value]" attributes; each "m=" line (kept in
// `line`) opens a media description that owns the lines up to the next one.
class SessionDescription(val line: String) {
    val attributes = LinkedHashMap<String, String>()
    val media = ArrayList<SessionDescription>()
}

object SdpParser {
    private val FIELD = Regex("([a-z])=(.*)")

    fun parse(text: String): SessionDescription {
        val session = SessionDescription("")
        var current = session
        for (line in text.lines()) {
            if (line.isEmpty()) continue
            val (type, value) = FIELD.matchEntire(line)?.destructured ?: throw MalformedDataException.of("Malformed SDP line: $line", null)
            // Only m= and a= lines are kept; other fields are checked for form and dropped.
            // Attributes before the first m= go to the session.
            when (type) {
                "m" -> current = SessionDescription(value).also { session.media.add(it) }
                "a" -> current.attributes[value.substringBefore(':')] = value.substringAfter(':', "")
            }
        }
        return session
    }
}

// A Range header in normal play time (RFC 2326 3.6); an open end is -1.
class Range(val startMs: Long, val endMs: Long) {
    companion object {
        val DEFAULT = Range(0, -1)
        private val NPT = Regex("npt=([^-]*)-(.*)")

        /**
         * For example, "npt=10-20.5" gives 10000 to 20500 ms, and "npt=now-" gives 0 to the open
         * end, -1. "0:01:12.5" folds as (0*60+1)*60+12.5 = 72.5 s.
         */
        fun parse(header: String): Range {
            val (start, end) = NPT.matchEntire(header)?.destructured ?: throw MalformedDataException.of("Unsupported range $header", null)
            return Range(toMs(start), if (end.isEmpty()) -1 else toMs(end))
        }

        // "now", seconds ("12.5") or hours:minutes:seconds ("0:01:12.5").
        private fun toMs(time: String): Long =
            if (time.isEmpty() || time == "now") 0 else (time.split(':').fold(0.0) { sum, part -> sum * 60 + part.toDouble() } * 1000).toLong()
    }
}

// One entry of an RTP-Info header (RFC 2326 12.33); seq and rtptime are -1 when absent.
class RtpInfo(val uri: Uri, val sequence: Int, val rtpTime: Long) {
    companion object {
        // Comma-separated "url=...;seq=...;rtptime=..." entries; a relative url is resolved against base.
        fun parse(base: Uri, header: String): FrozenList {
            // Bad numbers from toInt or toLong and bad urls from URI.create are
            // IllegalArgumentExceptions, rethrown as MalformedDataException with the header as
            // message.
            try {
                return FrozenList.copyOf(header.split(",").map { entry ->
                    val params = entry.split(";").associate { it.substringBefore('=').trim() to it.substringAfter('=') }
                    val url = params["url"] ?: throw MalformedDataException.of("RTP-Info without url: $entry", null)
                    val uri = Uri.parse(URI.create(base.toString()).resolve(url).toString())
                    RtpInfo(uri, params["seq"]?.toInt() ?: -1, params["rtptime"]?.toLong() ?: -1)
                })
            } catch (e: IllegalArgumentException) {
                throw MalformedDataException.of(header, e)
            }
        }
    }
}
