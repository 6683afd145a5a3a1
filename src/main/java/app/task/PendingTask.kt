package app.task

import app.futures.SettableResult

// A computation whose own result may be cancelled before it runs.
class PendingTask(val holder: SettableResult, val computer: Computer)

fun interface Computer {
    fun compute(): Any?
}
