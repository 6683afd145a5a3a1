package app.media

// A timeline of periods, each found by its uid.
open class MediaTimeline(val periods: List<Period>) {
    fun isEmpty() = periods.isEmpty()

    // Copies the period with this uid into the given one.
    fun getPeriodByUid(uid: Any?, period: Period): Period {
        val found = periods.first { it.uid == uid }
        period.uid = found.uid
        period.offsetUs = found.offsetUs
        return period
    }

    class Period(var uid: Any? = null, var offsetUs: Long = 0)
}
