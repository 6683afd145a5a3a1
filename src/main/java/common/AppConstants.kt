package common

import android.os.Build

object AppConstants {
    @JvmField val level = Build.VERSION.SDK_INT
}
