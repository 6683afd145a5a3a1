/*
 * Holds the player's playback state and the types it is built from. updatePlaybackInfo swaps in a
 * new PlaybackState and records all seven of its arguments, in parameter order, in lastUpdate. The
 * pending and masking fields are kept alongside for callers to read and write. CompositeTimeline
 * lists its child timelines' periods in order, PeriodId tells an ad from content, and
 * QueuedMessage carries a typed payload to a MessageTarget.
 */
package app.player

import analytics.AnalyticsCollector
import app.media.MediaTimeline
import player.PlayerCore

class PlayerController(
    var playbackInfo: PlaybackState,
    val periodHolders: List<PeriodHolder> = emptyList(),
    val analytics: AnalyticsCollector = PlayerCore().collector
) {
    var pendingOperations = 0
    var pendingPositionUs = 0
    var hasPendingPositionChange = false
    var maskingWindowIndex = 0
    var maskingWindowPositionMs = 0L
    /**
     * A reusable Period that MediaTimeline.getPeriodByUid can fill in place.
     */
    val period = MediaTimeline.Period()
    var lastUpdate: List<Any?> = emptyList()

    fun updatePlaybackInfo(
        state: PlaybackState,
        timelineChangeReason: Int,
        positionChanged: Boolean,
        discontinuityReason: Int,
        positionUs: Long,
        oldMaskingIndex: Int,
        repeatCurrent: Boolean
    ) {
        playbackInfo = state
        // Readers index this list by position, e.g. index 4 is positionUs and index 6 is
        // repeatCurrent.
        lastUpdate = listOf(state, timelineChangeReason, positionChanged, discontinuityReason, positionUs, oldMaskingIndex, repeatCurrent)
    }
}

class PlaybackUpdate(val state: PlaybackState, val operationAcks: Int, val hasDiscontinuity: Boolean, val discontinuityReason: Int)

class PlaybackState(val timeline: MediaTimeline, val periodId: PeriodId, val startPositionUs: Long, val positionUs: Long)

// An ad group index of -1 means the period plays content.
data class PeriodId(val periodUid: Any?, val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}

// A timeline joined from child timelines, whose periods it lists in order.
class CompositeTimeline(val timelines: Array<MediaTimeline>) : MediaTimeline(timelines.flatMap { it.periods })

class PeriodHolder(var timeline: MediaTimeline? = null)

class PlaybackWorker

fun interface MessageTarget {
    fun handleMessage(type: Int, payload: Any?)
}

class QueuedMessage(val target: MessageTarget, val type: Int, val payload: Any?) {
    var processed = false
        private set

    /**
     * Synchronized, so the flag is written under this message's monitor.
     */
    @Synchronized fun markProcessed(processed: Boolean) {
        this.processed = processed
    }
}

class PlayerFailure(message: String) : Exception(message)
