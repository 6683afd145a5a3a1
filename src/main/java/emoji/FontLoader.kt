package emoji

import android.content.Context
import android.net.Uri
import support.InitCallback
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

// Reads the emoji font from its provider on the executor and hands the bytes to the callback.
class FontLoader(private val context: Context, private val authority: String) {
    val lock = Any()
    var executor: Executor? = null

    fun load(callback: InitCallback) {
        synchronized(lock) { executor!! }.execute {
            try {
                val uri = Uri.parse("content://$authority/emojicompat-emoji-font")
                callback.onLoaded(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
            } catch (e: Throwable) {
                callback.onFailed(e)
            }
        }
    }
}

// Passes the outcome on, then shuts the loading executor down.
class LoadCallback(private val callback: InitCallback, private val executor: ThreadPoolExecutor) : InitCallback {
    override fun onLoaded(font: ByteArray) = try { callback.onLoaded(font) } finally { executor.shutdown() }

    override fun onFailed(error: Throwable) = try { callback.onFailed(error) } finally { executor.shutdown() }
}
