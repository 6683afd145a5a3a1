package app.profile

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

object AsyncHandlers {
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}

// The profile work: the host has no runtime to compile with, so it records the install the profile was
// written for (its last update time) in a marker file.
class ProfileRunnable(val context: Context, kind: Int) : Runnable {
    override fun run() {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        File(context.filesDir, MARKER).writeText(info.lastUpdateTime.toString())
    }

    companion object {
        const val MARKER = "profile_written"
    }
}
