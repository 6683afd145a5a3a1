/*
 * Signals that a unit of work was stopped before it finished.
 */
package app.work

class StoppedException : RuntimeException("Work was stopped")
