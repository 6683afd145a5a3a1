/*
 * Receives a task's outcome as either a result value or an exception.
 */
package tasks

interface ResultCallback {
    fun setResult(result: Any?)
    fun setException(e: Exception)
}
