package keyboard

import app.common.BasicChannel
import app.messaging.ChannelMessenger

// Sends key events to the Dart side as [down, physical key, logical key, event time].
class KeyHandler(messenger: ChannelMessenger) {
    private val channel = BasicChannel(messenger, "flutter/keydata", null, null)

    fun sendKey(down: Boolean, physicalKey: Long, logicalKey: Long, eventTime: Long) =
        channel.send(listOf(down, physicalKey, logicalKey, eventTime), null)
}
