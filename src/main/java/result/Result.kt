/*
 * An empty result value passed through media dispatch callbacks.
 */
package result

class Result
