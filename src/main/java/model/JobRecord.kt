/*
 * A job record keyed by its id, an activity holder, and a mapper taking an entry and a source
 * pair.
 */
package model

import android.app.Activity

class JobRecord(val id: String)

class ActivityRef(val activity: Activity)

fun interface Mapper {
    fun handle(entry: ui.Entry?, source: Map.Entry<*, *>?)
}
