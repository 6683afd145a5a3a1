package analytics

import android.os.SystemClock
import app.lists.FrozenList
import media.Item
import player.PlayerCore
import player.Response
import player.Timeline
import request.Payload
import request.ResourceKey

class AnalyticsCollector(val player: PlayerCore) : events.Listener {
    val queueTracker = MediaQueue()
    val sent = ArrayList<Triple<Long, Int, Any>>()

    fun eventTime(): Long = SystemClock.elapsedRealtime()

    fun send(eventTime: Long, flag: Int, event: Any) {
        sent.add(Triple(eventTime, flag, event))
    }

    // A load error goes out as event 1003 carrying (index, item, error).
    override fun reportError(index: Int, item: Item?, error: Exception?) = send(eventTime(), 1003, Triple(index, item, error))
}

class EventTask(val eventTime: Long, val payload: Payload?, val response: Response?, val type: Int)

class MediaQueue {
    var queue: FrozenList = FrozenList.empty()
    var playingItem: Item? = null
    var readingItem: Item? = null
    var currentItem: Item? = null
    var period = ResourceKey()
    var timelines: Map<Item, Timeline> = emptyMap()

    // Each tracked item gets the new timeline when that holds its period, else keeps the one it had.
    fun update(timeline: Timeline) {
        val next = HashMap<Item, Timeline>()
        for (item in queue + listOf(playingItem, readingItem, currentItem)) {
            if (item !is Item) continue
            (if (item.periodUid in timeline.periodUids) timeline else timelines[item])?.let { next[item] = it }
        }
        timelines = next
    }

    companion object {
        // The queue item on the player's current period; with an empty queue, the playing item if it is.
        @JvmStatic fun findCurrentItem(player: PlayerCore, queue: FrozenList?, playing: Item?, period: ResourceKey?): Item? {
            val uid = player.timeline().periodUids.getOrNull(player.currentPeriodIndex)
            period?.uid = uid
            if (queue.isNullOrEmpty()) return playing?.takeIf { it.periodUid == uid }
            return queue.firstOrNull { (it as Item).periodUid == uid } as Item?
        }
    }
}
