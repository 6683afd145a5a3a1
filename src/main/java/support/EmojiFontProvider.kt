package support

import android.content.Context
import android.content.Intent
import emoji.FontLoader
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

class EmojiFontProvider(val loader: FontLoader) {
    companion object {
        // Null when no installed provider answers the load-emoji-font action.
        @JvmStatic fun create(context: Context): EmojiFontProvider? {
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            val info = context.packageManager.queryIntentContentProviders(intent, 0).firstOrNull()?.providerInfo ?: return null
            return EmojiFontProvider(FontLoader(context, info.authority))
        }
    }
}

interface InitCallback {
    fun onLoaded(font: ByteArray)
    fun onFailed(error: Throwable)
}

object Unwrapper {
    // Waits for the result; a failure is rethrown as itself, not wrapped.
    @JvmStatic fun await(result: Future<*>): Any? =
        try { result.get() } catch (e: ExecutionException) { throw e.cause ?: e }
}
