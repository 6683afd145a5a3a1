package app.task

// A value with the tag that says what it is.
class Tagged(val value: Any?, val tag: Int)
