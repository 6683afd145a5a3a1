/*
 * Builds a JobRecord whose id is exactly the given spec string.
 */
package util

import model.JobRecord

object JobKeyFactory {
    @JvmStatic fun keyOf(spec: String) = JobRecord(spec)
}
