/*
 * Holds the Android context that the emoji font dispatch kind is given.
 */
package compat

import android.content.Context

class EmojiLoader(val context: Context)
