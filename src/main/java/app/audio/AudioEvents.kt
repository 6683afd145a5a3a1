package app.audio

import android.os.Handler
import app.player.PlayerController

// Delivers audio events to the listener on the handler's thread; without a handler they are dropped.
class AudioEvents(val handler: Handler?, val listener: AudioListener)

interface AudioListener {
    val player: PlayerController

    fun onEvent(event: Event)
}

class Event(val payload: Any?)

class EventRunnable(private val events: AudioEvents, private val event: Event, kind: Int) : Runnable {
    override fun run() = events.listener.onEvent(event)
}

class Host(val audioEvents: AudioEvents)
