/*
 * An immutable realtime event whose four string fields may each be null.
 */
package app.events

class ChannelEvent(private val channel: String?, private val event: String?, private val user: String?, private val payload: String?) {
    fun channelName() = channel

    fun eventName() = event

    fun userId() = user

    fun data() = payload
}
