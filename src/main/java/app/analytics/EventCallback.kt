package app.analytics

// An analytics event: a decoder released at eventTime.
data class EventCallback(val eventTime: Long, val decoderName: String, val kind: Int)
