package app.common

import app.lists.FrozenList
import app.rtsp.Headers
import app.rtsp.Range
import app.rtsp.SessionDescription
import app.rtsp.SessionInfo
import app.rtsp.StreamClient
import app.task.Tagged

// What a streaming session learned from the server's replies; the client's state follows them.
class Session(val client: StreamClient) {
    var methods: FrozenList? = null
    var description: SessionDescription? = null
    var timeoutMs = 0L
    var range: Range? = null
    var tracks: FrozenList? = null

    fun onOptions(box: Box) {
        methods = box.value as FrozenList
    }

    fun onDescribe(reply: Tuple) {
        description = reply.second as SessionDescription
    }

    fun onSetup(reply: Tagged) {
        val info = reply.value as SessionInfo
        client.sessionId = info.id
        timeoutMs = info.timeoutMs
        client.state = 1
    }

    fun onPlay(reply: Tuple) {
        range = reply.first as Range
        tracks = reply.second as FrozenList
        client.state = 2
    }

    fun onPause() {
        client.state = 1
    }
}

class Tuple(val first: Any?, val second: Any?, val tag: Int = 0)

// Holds a value, or collects header fields for Headers. Names compare without case (RFC 2326
// follows HTTP), so a repeated name adds to the spelling seen first.
class Box(val value: Any?, capacity: Int = 16) {
    val fields = LinkedHashMap<String, MutableList<String>>(capacity)

    constructor(capacity: Int) : this(null, capacity)

    // The client's headers for a message with this CSeq.
    constructor(seq: Int, userAgent: String, sessionId: String?) : this(null) {
        add("CSeq", seq.toString())
        add("User-Agent", userAgent)
        if (sessionId != null) add("Session", sessionId)
    }

    fun add(name: String, value: String): Box {
        val key = fields.keys.firstOrNull { it.equals(name, true) } ?: name
        fields.getOrPut(key) { ArrayList() }.add(value)
        return this
    }

    // Each line is "Name: value".
    fun addLines(lines: List<*>): Box {
        for (line in lines) {
            val text = line as String
            add(text.substringBefore(':').trim(), text.substringAfter(':', "").trim())
        }
        return this
    }

    fun build() = Headers(this)
}
