/*
 * Runs each playlist load as a FutureTask on the executor and keeps that future so cancelLoad can
 * stop it. The playlist text is written from the executor's thread.
 */
package app.playlist

import android.net.Uri
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

// Loads one playlist on the executor and keeps the text read.
class Tracker(private val executor: Executor) {
    var loadPending = false
    var playlist: String? = null
    var loading: Future<*>? = null

    fun load(uri: Uri) {
        val task = FutureTask { playlist = URL(uri.toString()).readText() }
        // A new load replaces the stored future, so cancelLoad reaches only the latest load.
        loading = task
        executor.execute(task)
    }

    fun cancelLoad(interrupt: Boolean) {
        loading?.cancel(interrupt)
    }
}
