/*
 * Holds player state (current payload, timeline and period index) next to an AnalyticsCollector
 * that is built with the player as its owner. HostActivity exposes its player's collector, and
 * PresenterBridge wraps a collector.
 */
package player

import analytics.AnalyticsCollector
import android.app.Activity
import request.Payload

// The uids of a timeline's periods, in order.
class Timeline(val periodUids: List<Any>)

class PlayerCore {
    val collector = AnalyticsCollector(this)
    var currentPayload: Payload? = null
    var currentTimeline = Timeline(emptyList())
    var currentPeriodIndex = 0

    fun timeline() = currentTimeline
}

class Response

class PresenterBridge(val collector: AnalyticsCollector)

class HostActivity : Activity() {
    val player = PlayerCore()
    val collector = player.collector
}
